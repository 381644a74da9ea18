/*
 * Models a live stream as a Room row in table channels and as a Parcelable, with many alias
 * accessors over the same fields so that differently named calls all reach one value. The table is
 * indexed on accountId with categoryId and on accountId with streamId, which serves queries for a
 * category's streams and for one stream within an account. selected and playing are @Ignore, so
 * Room neither stores nor loads them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A live stream of an account, as stored in the channels table. FavoritesStore also hands out
 * Channel objects as live category rows: then id and categoryId hold the category id, name and
 * categoryName the category name, and channelCount the number of streams in it.
 */
@Entity(tableName = "channels", indices = {@Index({"accountId", "categoryId"}), @Index({"accountId", "streamId"})})
public class Channel implements ListItem, Parcelable {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    // id is a string and may stay null for a stream, in which case getId falls back to num.
    public String id;
    public int accountId;
    public long num;
    public String name;
    public String streamType;
    public String streamId;
    public String streamIcon;
    public String epgChannelId;
    public String added;
    public String categoryId;
    public String categoryName;
    public int categoryIndex;
    public String customSid;
    public String tvArchive;
    public String tvArchiveDuration;
    public String directSource;
    public String rating;
    // Starts as ts for new objects; a value loaded from Room or from a Parcel overwrites it, null
    // included.
    public String extension = "ts";
    public boolean favourite;
    public boolean pinned;
    public boolean locked;
    public boolean hidden;
    public boolean recordable;
    public int channelCount;
    @Ignore
    public boolean selected;
    @Ignore
    public boolean playing;

    public Channel() {
    }

    /**
     * A stream row's id is its number (set under either name), a category row's its category id.
     */
    public String getId() {
        // Example: id null and num 42 give "42"; a set id, even an empty one, is returned before
        // num is considered.
        return id != null ? id : String.valueOf(num);
    }

    public void setId(long id) {
        // Stores the number as its decimal string, so setId(42) and num 42 give the same getId
        // result.
        this.id = String.valueOf(id);
    }

    // The owning account under its three names.
    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    // setConnectionId and setPlaylistId write the same accountId field as setAccountId.
    public void setConnectionId(int accountId) {
        this.accountId = accountId;
    }

    public void setPlaylistId(int accountId) {
        this.accountId = accountId;
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String name) {
        this.name = name;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setStreamId(long streamId) {
        // Stores a numeric stream id as its decimal string, so both setter forms produce the same
        // stored value.
        this.streamId = String.valueOf(streamId);
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    // setIcon and setPosterUrl are aliases that write streamIcon.
    public void setIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    public void setPosterUrl(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    public void setEpgChannelId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public void setEpgId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    // Alias of setCategoryName; getGroupName reads the same field.
    public void setCategoryLabel(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getGroupName() {
        return categoryName;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    // Alias of setCategoryIndex; both write categoryIndex.
    public void setDefaultCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public void setCustomSid(String customSid) {
        this.customSid = customSid;
    }

    public void setTvArchive(String tvArchive) {
        this.tvArchive = tvArchive;
    }

    public void setTvArchiveDuration(String tvArchiveDuration) {
        this.tvArchiveDuration = tvArchiveDuration;
    }

    public void setArchiveDuration(String tvArchiveDuration) {
        this.tvArchiveDuration = tvArchiveDuration;
    }

    public String getDirectSource() {
        return directSource;
    }

    public void setDirectSource(String directSource) {
        this.directSource = directSource;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * Live streams carry no container extension; they are played as MPEG-TS.
     */
    public String getExtension() {
        return extension;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isFavorite() {
        return favourite;
    }

    public void setFavorite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    // setRecent writes pinned, the same flag that setPinned sets.
    public void setRecent(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isParentalLocked() {
        // isParentalLocked and isLocked read the same flag; the catch-up list shows its lock icon
        // from this one.
        return locked;
    }

    public void setParentalLocked(boolean locked) {
        this.locked = locked;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getCount() {
        // Alias of getChannelCount.
        return channelCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Ignore
    protected Channel(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them, with booleans as one
        // byte each where nonzero means true; a new field must go at the same position in both.
        uid = in.readInt();
        id = in.readString();
        accountId = in.readInt();
        num = in.readLong();
        name = in.readString();
        streamType = in.readString();
        streamId = in.readString();
        streamIcon = in.readString();
        epgChannelId = in.readString();
        added = in.readString();
        categoryId = in.readString();
        categoryName = in.readString();
        categoryIndex = in.readInt();
        customSid = in.readString();
        tvArchive = in.readString();
        tvArchiveDuration = in.readString();
        directSource = in.readString();
        rating = in.readString();
        // A null extension that was written comes back as null, not as the ts default.
        extension = in.readString();
        favourite = in.readByte() != 0;
        pinned = in.readByte() != 0;
        locked = in.readByte() != 0;
        hidden = in.readByte() != 0;
        recordable = in.readByte() != 0;
        channelCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(id);
        dest.writeInt(accountId);
        dest.writeLong(num);
        dest.writeString(name);
        dest.writeString(streamType);
        dest.writeString(streamId);
        dest.writeString(streamIcon);
        dest.writeString(epgChannelId);
        dest.writeString(added);
        dest.writeString(categoryId);
        dest.writeString(categoryName);
        dest.writeInt(categoryIndex);
        dest.writeString(customSid);
        dest.writeString(tvArchive);
        dest.writeString(tvArchiveDuration);
        dest.writeString(directSource);
        dest.writeString(rating);
        dest.writeString(extension);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (recordable ? 1 : 0));
        dest.writeInt(channelCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcel finds the rebuilder through this public static field, which must be named CREATOR.
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
