/*
 * Parcelable season model that setters fill one field at a time. The parcel constructor and
 * writeToParcel move all seven fields in one fixed order, so a Season can travel inside an Intent
 * or Bundle. getImageUrl returns cover, not coverBig.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A season of a series, from get_series_info's "seasons" (or built per episode group).
 */
public class Season implements Parcelable {
    /**
     * A numeric id, kept apart from seasonNumber, which is held as a String.
     */
    public int id;
    public String name;
    public String overview;
    public String seasonNumber;
    public String cover;
    public String coverBig;
    /**
     * Stays 0 unless setEpisodeCount is called. Nothing in this class counts episodes itself.
     */
    public int episodeCount;

    public Season() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(String seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getImageUrl() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverBig(String coverBig) {
        this.coverBig = coverBig;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    /**
     * Reads follow writeToParcel's order field for field. Any change to one method must be made at
     * the same position in the other, or later fields get shifted values.
     */
    protected Season(Parcel in) {
        id = in.readInt();
        name = in.readString();
        overview = in.readString();
        seasonNumber = in.readString();
        cover = in.readString();
        coverBig = in.readString();
        episodeCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(overview);
        dest.writeString(seasonNumber);
        dest.writeString(cover);
        dest.writeString(coverBig);
        dest.writeInt(episodeCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Public static CREATOR that Android requires to rebuild Season objects and arrays from a
     * Parcel.
     */
    public static final Creator<Season> CREATOR = new Creator<Season>() {
        @Override
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        @Override
        public Season[] newArray(int size) {
            return new Season[size];
        }
    };
}
