/*
 * Pairs one Channel with its list of EpgEvent entries and passes both through a Parcel, nesting
 * the channel as a Parcelable and the guide as a typed list. Both public constructors leave
 * epgList as an empty list rather than null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live channel together with its guide entries, as the live, EPG and catch-up lists show it.
 */
public class ChannelWithEpg implements ListItem, Parcelable {
    public Channel channel;
    public List<EpgEvent> epgList = new ArrayList<>();

    public ChannelWithEpg() {
    }

    public ChannelWithEpg(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public Channel getLiveChannel() {
        return channel;
    }

    public List<EpgEvent> getEpgList() {
        return epgList;
    }

    /**
     * The channel's favourite setting, as a name/value pair.
     */
    public Map.Entry<String, Boolean> getSettings() {
        // Reports false when there is no channel, so callers need no null check.
        return new AbstractMap.SimpleEntry<>("favourite", channel != null && channel.isFavourite());
    }

    protected ChannelWithEpg(Parcel in) {
        channel = in.readParcelable(Channel.class.getClassLoader());
        // Read in the same order as writeToParcel; createTypedArrayList returns null when a null
        // list was written, replacing the empty default.
        epgList = in.createTypedArrayList(EpgEvent.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(channel, flags);
        dest.writeTypedList(epgList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChannelWithEpg> CREATOR = new Creator<ChannelWithEpg>() {
        @Override
        public ChannelWithEpg createFromParcel(Parcel in) {
            return new ChannelWithEpg(in);
        }

        @Override
        public ChannelWithEpg[] newArray(int size) {
            return new ChannelWithEpg[size];
        }
    };
}
