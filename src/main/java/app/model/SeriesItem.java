/*
 * Room entity for series rows. The indexes match listing an account's series by category and
 * finding one by seriesId. Unlike MovieItem2 it does not implement Parcelable, so it cannot be put
 * into an Intent as a Parcelable. Several setter pairs write a single field: setFavorite and
 * setFavourite, setPinned and setCategoryFavourite, setCategoryIndex and setDefaultCategoryIndex,
 * setAccountId and setConnectionId. getImageUrl and getStreamId read cover and seriesId under the
 * names other list items use.
 */
package app.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A series of an account, as stored in the series table. FavoritesStore also hands out SeriesItem
 * objects as series category rows: then id and categoryId hold the category id, name and
 * categoryName the category name, and count the number of series in it.
 */
@Entity(tableName = "series", indices = {@Index({"accountId", "categoryId"}), @Index({"accountId", "seriesId"})})
public class SeriesItem implements ListItem {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    // A column apart from seriesId. On category rows it holds the category id.
    public String id;
    public int accountId;
    public long num;
    public String name;
    public String seriesId;
    public String cover;
    public String plot;
    public String cast;
    public String director;
    public String genre;
    public String releaseDate;
    // rating is an int, while rating5Based keeps the server's String as given, so the two are not
    // converted into each other here.
    public int rating;
    public String rating5Based;
    public String episodeRunTime;
    public String youtubeTrailer;
    // A single String column, unlike the list form of backdrop_path in SeriesInfo. Room stores it
    // as one text value.
    public String backdropPath;
    public String categoryId;
    public String categoryName;
    public int categoryIndex;
    // The flag isFavorite reads. setFavorite and setFavourite both write it.
    public boolean favourite;
    // Written by both setPinned and setCategoryFavourite. No getter in this class reads it.
    public boolean pinned;
    public boolean locked;
    // Set only on category rows, where it is the number of series in that category. It is 0
    // otherwise.
    public int count;

    public SeriesItem() {
    }

    public String getId() {
        return id;
    }

    // The owning account under its two names.
    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getConnectionId() {
        return accountId;
    }

    public void setConnectionId(int accountId) {
        this.accountId = accountId;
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

    // The series id is also the id its streams are requested by.
    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getStreamId() {
        return seriesId;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    // The cover doubles as the image URL, because there is no separate image column.
    public String getImageUrl() {
        return cover;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRating5Based(String rating5Based) {
        this.rating5Based = rating5Based;
    }

    public void setEpisodeRunTime(String episodeRunTime) {
        this.episodeRunTime = episodeRunTime;
    }

    public void setYoutubeTrailer(String youtubeTrailer) {
        this.youtubeTrailer = youtubeTrailer;
    }

    public void setBackdropPath(String backdropPath) {
        this.backdropPath = backdropPath;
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

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    // Same field as setCategoryIndex, so whichever setter runs last wins.
    public void setDefaultCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public boolean isFavorite() {
        return favourite;
    }

    public void setFavorite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    // In MovieItem2 the matching alias is setFavouriteInCategory. Both write pinned.
    public void setCategoryFavourite(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
