package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "info" object of get_vod_info, read with Gson. Its name and youtube_trailer make it the
 * trailer item the player opens; parcelled, it arrives there as a YoutubeItem.
 */
public class MovieInfo extends YoutubeItem {
    @SerializedName("movie_image")
    public String movieImage;
    @SerializedName("backdrop_path")
    public List<String> backdropPath;
    @SerializedName("cast")
    public String cast;
    @SerializedName("genre")
    public String genre;
    @SerializedName("plot")
    public String plot;
    @SerializedName("releasedate")
    public String releaseDate;
    @SerializedName("director")
    public String director;
    @SerializedName("duration")
    public String duration;
    @SerializedName("duration_secs")
    public long durationSecs;

    public String getMovieImage() {
        return movieImage;
    }

    public List<String> getBackdropPath() {
        return backdropPath;
    }

    public String getCast() {
        return cast;
    }

    public String getGenre() {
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

    public String getDuration() {
        return duration;
    }

    public long getDurationSecs() {
        return durationSecs;
    }
}
