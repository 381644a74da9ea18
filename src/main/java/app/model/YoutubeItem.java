/*
 * Parcelable base for a trailer, whose two fields Gson fills from "name" and "youtube_trailer".
 * writeToParcel writes only these two fields, and CREATOR builds this class. Any subclass sent
 * through a Parcel therefore comes back as a plain YoutubeItem carrying just the title and video
 * id.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A trailer the player opens on YouTube: a title and the YouTube video id. MovieInfo is one.
 */
public class YoutubeItem implements ListItem, Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("youtube_trailer")
    public String youtubeTrailer;

    public YoutubeItem() {
    }

    public String getName() {
        return name;
    }

    /**
     * The video id is read straight from youtubeTrailer. It is null when the JSON had no
     * youtube_trailer key.
     */
    public String getVideoId() {
        return youtubeTrailer;
    }

    /**
     * Reads name and then the video id, the same order writeToParcel writes them.
     */
    protected YoutubeItem(Parcel in) {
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

    /**
     * Public static CREATOR that Android requires to rebuild YoutubeItem objects and arrays from a
     * Parcel.
     */
    public static final Creator<YoutubeItem> CREATOR = new Creator<YoutubeItem>() {
        @Override
        public YoutubeItem createFromParcel(Parcel in) {
            return new YoutubeItem(in);
        }

        @Override
        public YoutubeItem[] newArray(int size) {
            return new YoutubeItem[size];
        }
    };
}
