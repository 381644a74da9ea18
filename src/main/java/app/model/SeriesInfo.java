package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "info" object of get_series_info, read with Gson. Its name and youtube_trailer make it the
 * trailer item the player opens; parcelled, it arrives there as a YoutubeSeriesItem.
 */
public class SeriesInfo extends YoutubeSeriesItem {
    @SerializedName("cover")
    public String cover;
    @SerializedName("backdrop_path")
    public List<String> backdropPath;
    @SerializedName("cast")
    public String cast;
    @SerializedName("genre")
    public String genre;
    @SerializedName("plot")
    public String plot;
    @SerializedName("releaseDate")
    public String releaseDate;
    @SerializedName("director")
    public String director;

    public String getCover() {
        return cover;
    }

    public List<String> getBackdropList() {
        return backdropPath;
    }

    public String getCast() {
        return cast;
    }

    /**
     * The series' genre, shown as its category.
     */
    public String getCategory() {
        return genre;
    }

    public String getPlot() {
        return plot;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getDirector() {
        return director;
    }
}
