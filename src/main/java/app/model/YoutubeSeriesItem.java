/*
 * Holds a trailer's title and YouTube video id, filled by Gson from the "name" and
 * "youtube_trailer" keys and passed between Android components as a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A trailer the player opens on YouTube: a title and the YouTube video id. SeriesInfo is one.
 */
public class YoutubeSeriesItem implements ListItem, Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("youtube_trailer")
    public String youtubeTrailer;

    public YoutubeSeriesItem() {
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the youtube_trailer value, so that JSON field must hold the bare video id.
     */
    public String getVideoId() {
        return youtubeTrailer;
    }

    protected YoutubeSeriesItem(Parcel in) {
        // Reads the fields in the order writeToParcel writes them; changing one order without the
        // other swaps name and id.
        name = in.readString();
        youtubeTrailer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(youtubeTrailer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<YoutubeSeriesItem> CREATOR = new Creator<YoutubeSeriesItem>() {
        @Override
        public YoutubeSeriesItem createFromParcel(Parcel in) {
            return new YoutubeSeriesItem(in);
        }

        @Override
        public YoutubeSeriesItem[] newArray(int size) {
            return new YoutubeSeriesItem[size];
        }
    };
}
