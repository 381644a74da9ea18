/*
 * Stores one guide programme both as a Room row and as a Parcelable, keeping the start and stop
 * timestamps as strings of seconds next to the start and end text. getStartTime and getEndTime
 * convert those strings to milliseconds through toMillis, the same unit as
 * System.currentTimeMillis. Room builds rows through the no-argument constructor, and the Parcel
 * constructor is marked @Ignore so Room does not use it.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One programme of a channel's guide, as listed by get_simple_data_table. Timestamps are the
 * server's Unix seconds; getStartTime and getEndTime give them in milliseconds. The stored guide
 * (table epg_events) holds these rows per account and stream id, titles already decoded.
 */
@Entity(tableName = "epg_events", indices = {@Index({"accountId", "streamId"})})
public class EpgEvent implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    public long uid;
    // accountId and streamId together form the table's index.
    public int accountId;
    public String id;
    public String epgId;
    public String title;
    public String lang;
    public String description;
    public String channelId;
    // nowPlaying and hasArchive are stored as the ints they are set to; no method here reads them.
    public int nowPlaying;
    public int hasArchive;
    public String start;
    public String end;
    public String startTimestamp;
    public String stopTimestamp;
    public String streamId;

    public EpgEvent() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEpgId(String epgId) {
        this.epgId = epgId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setNowPlaying(int nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public void setHasArchive(int hasArchive) {
        this.hasArchive = hasArchive;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(String stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public long getStartTime() {
        // A null or empty startTimestamp reads as 0 ms rather than throwing.
        return toMillis(startTimestamp);
    }

    public long getEndTime() {
        return toMillis(stopTimestamp);
    }

    // Example: "90" gives 90000. Null or empty gives 0, while any other text that is not a whole
    // number, such as a decimal or a value with spaces, throws NumberFormatException. Above about
    // 9.2e15 seconds the multiplication overflows without an error.
    private static long toMillis(String seconds) {
        if (seconds == null || seconds.isEmpty()) {
            return 0;
        }
        return Long.parseLong(seconds) * 1000L;
    }

    @Ignore
    protected EpgEvent(Parcel in) {
        id = in.readString();
        epgId = in.readString();
        title = in.readString();
        lang = in.readString();
        description = in.readString();
        channelId = in.readString();
        nowPlaying = in.readInt();
        hasArchive = in.readInt();
        start = in.readString();
        end = in.readString();
        startTimestamp = in.readString();
        stopTimestamp = in.readString();
        streamId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(epgId);
        dest.writeString(title);
        dest.writeString(lang);
        dest.writeString(description);
        dest.writeString(channelId);
        dest.writeInt(nowPlaying);
        dest.writeInt(hasArchive);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeString(startTimestamp);
        dest.writeString(stopTimestamp);
        dest.writeString(streamId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcel finds the rebuilder through this public static field, which must be named CREATOR.
    public static final Creator<EpgEvent> CREATOR = new Creator<EpgEvent>() {
        @Override
        public EpgEvent createFromParcel(Parcel in) {
            return new EpgEvent(in);
        }

        @Override
        public EpgEvent[] newArray(int size) {
            return new EpgEvent[size];
        }
    };
}
