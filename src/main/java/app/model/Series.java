/*
 * Episode model that Gson fills from server JSON and that moves between components as a
 * Parcelable. The six annotated fields take the server's snake_case keys. favorite and watched
 * have no annotation, so Gson only fills them from keys spelled the same way and otherwise leaves
 * them false for the app to set. The parcel constructor and writeToParcel carry all eight fields
 * in one order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One episode of a series, read with Gson from get_series_info's "episodes". The episode id is
 * also the stream id its video is requested by.
 */
public class Series implements ListItem, Parcelable {
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("season")
    public String season;
    @SerializedName("container_extension")
    public String containerExtension;
    @SerializedName("series_id")
    public String seriesId;
    @SerializedName("image")
    public String image;
    /**
     * Local state rather than server data. Both flags are written through their setters and
     * parcelled as one byte each.
     */
    public boolean favorite;
    public boolean watched;

    public Series() {
    }

    /**
     * getId and getStreamId return the same field, so an episode can be played like any stream
     * keyed by stream id.
     */
    public String getId() {
        return id;
    }

    public String getStreamId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The same title as getTitle, under the getName name that other list items use.
     */
    public String getName() {
        return title;
    }

    public String getSeason() {
        return season;
    }

    /**
     * Returns containerExtension under the name MovieItem2 also uses.
     */
    public String getExtension() {
        return containerExtension;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getPosterUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    /**
     * Must read in exactly the order writeToParcel writes. A mismatch shifts every following
     * value, for example title landing in season.
     */
    protected Series(Parcel in) {
        id = in.readString();
        title = in.readString();
        season = in.readString();
        containerExtension = in.readString();
        seriesId = in.readString();
        image = in.readString();
        // A nonzero byte reads back as true, matching the 1 or 0 writeToParcel stores.
        favorite = in.readByte() != 0;
        watched = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(season);
        dest.writeString(containerExtension);
        dest.writeString(seriesId);
        dest.writeString(image);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeByte((byte) (watched ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Public static CREATOR that Android needs to rebuild Series objects and arrays from a Parcel.
     */
    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel in) {
            return new Series(in);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
