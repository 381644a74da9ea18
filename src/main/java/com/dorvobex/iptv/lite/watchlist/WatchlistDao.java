/*
 * Room data-access interface for the app's single local database: plain queries per table, default
 * methods that alias or combine them, and table-wide wipes for logout. Most lists, category rows,
 * searches and flag updates filter by accountId; a few lookups (channel by stream id or name,
 * series by id, episode favourites, watch history), the series favourite update and the wipes span
 * all accounts. Each alias only forwards to one annotated method, so changing that query changes
 * every alias of it.
 */
package com.dorvobex.iptv.lite.watchlist;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RoomWarnings;
import androidx.room.Transaction;

import java.util.List;

import app.model.Account;
import app.model.Channel;
import app.model.EpgEvent;
import app.model.FavoriteEntity;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.model.WatchHistory;
import app.tv.dao.FavoriteDao;

/**
 * The app's one DAO: accounts, live channels and their programme guide, movies, series, watched
 * episodes and watch history.
 * The current account is the stored account row with the highest id, that is, the last login.
 * Category rows are computed from the stream rows (grouped by categoryId); the category id and
 * name also land in a row's id and name.
 */
@Dao
public interface WatchlistDao extends FavoriteDao {

    // ---- accounts ----

    @Query("SELECT * FROM accounts ORDER BY id DESC LIMIT 1")
    Account getCurrentAccount();

    /**
     * Alias of getCurrentAccount; like it, it gives null when no account row exists.
     */
    default Account getAccount() {
        return getCurrentAccount();
    }

    default Account getActiveAccount() {
        return getCurrentAccount();
    }

    default Account getCurrentConnection() {
        return getCurrentAccount();
    }

    /**
     * REPLACE: a row whose key already exists is deleted and re-inserted, so saving a known
     * account overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAccount(Account account);

    /**
     * No row changes if the id is unknown, and the call does not report it.
     */
    @Query("UPDATE accounts SET lastUpdated = :time WHERE id = :accountId")
    void setLastUpdated(long time, int accountId);

    /**
     * This and updateLastDownloadTime both write lastUpdated; movies and series have their own
     * columns.
     */
    default void updateTimestamp(long time, int accountId) {
        setLastUpdated(time, accountId);
    }

    default void updateLastDownloadTime(long time, int accountId) {
        setLastUpdated(time, accountId);
    }

    @Query("UPDATE accounts SET moviesUpdated = :time WHERE id = :accountId")
    void setMoviesUpdated(long time, int accountId);

    @Query("UPDATE accounts SET seriesUpdated = :time WHERE id = :accountId")
    void setSeriesUpdated(long time, int accountId);

    // ---- live channels ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertChannels(List<Channel> channels);

    /**
     * Only this account's channels go; rows of other accounts stay.
     */
    @Query("DELETE FROM channels WHERE accountId = :accountId")
    void deleteChannelsOf(int accountId);

    /**
     * Not filtered by account, and with no ORDER BY the row chosen among several matches is not
     * fixed; getChannelOfAccount narrows it to one account.
     */
    @Query("SELECT * FROM channels WHERE streamId = :streamId LIMIT 1")
    Channel getChannelByStreamId(String streamId);

    /**
     * Exact, case-sensitive name match across all accounts.
     */
    @Query("SELECT * FROM channels WHERE name = :name LIMIT 1")
    Channel getChannelByName(String name);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND streamType = :streamType ORDER BY num")
    List<Channel> getLiveStreams(int accountId, String streamType);

    /**
     * One row per categoryId: channelCount counts its channels, categoryIndex is the smallest
     * index, and locked is MIN over 0/1 values, so the category reads as locked only if every
     * channel in it is. E.g. channels locked 1, 0, 1 give locked 0 and channelCount 3. Name and
     * account come from a row of the group, the remaining columns are constants, and
     * CURSOR_MISMATCH is silenced because the result columns do not match the entity's fields one
     * to one.
     */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT categoryId AS id, categoryId, categoryName AS name, categoryName, MIN(categoryIndex) AS categoryIndex,"
            + " COUNT(*) AS channelCount, MIN(locked) AS locked, accountId, 0 AS uid, 0 AS num,"
            + " 0 AS favourite, 0 AS pinned, 0 AS hidden, 0 AS recordable FROM channels"
            + " WHERE accountId = :accountId AND streamType = :streamType GROUP BY categoryId"
            + " ORDER BY MIN(categoryIndex), categoryName")
    List<Channel> getLiveCategories(int accountId, String streamType);

    @Query("SELECT COUNT(*) FROM channels WHERE accountId = :accountId AND streamType = :streamType AND favourite = 1")
    int countFavouriteChannels(int accountId, String streamType);

    @Query("SELECT * FROM channels WHERE accountId = :accountId ORDER BY num")
    List<Channel> getAllChannels(int accountId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND favourite = 1 ORDER BY num")
    List<Channel> getFavouriteChannels(int accountId);

    /**
     * An empty categoryId turns the category filter off and returns pinned channels of every
     * category.
     */
    @Query("SELECT * FROM channels WHERE accountId = :accountId AND pinned = 1"
            + " AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY num")
    List<Channel> getPinnedChannels(int accountId, String categoryId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND categoryName = :categoryName ORDER BY num")
    List<Channel> getChannelsByCategoryName(int accountId, String categoryName);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND categoryId = :categoryId ORDER BY num")
    List<Channel> getChannelsByCategoryId(int accountId, String categoryId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND categoryId = :categoryId ORDER BY num LIMIT 1")
    Channel getFirstChannelOfCategory(int accountId, String categoryId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND streamId = :streamId LIMIT 1")
    Channel getChannelOfAccount(int accountId, String streamId);

    @Query("UPDATE channels SET locked = :locked WHERE accountId = :accountId AND streamId = :streamId")
    void setChannelLocked(int accountId, String streamId, boolean locked);

    /**
     * Same aggregation as getLiveCategories, but over archive-enabled channels of any stream type;
     * tvArchive is compared as the text '1'.
     */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT categoryId AS id, categoryId, categoryName AS name, categoryName, MIN(categoryIndex) AS categoryIndex,"
            + " COUNT(*) AS channelCount, MIN(locked) AS locked, accountId, 0 AS uid, 0 AS num,"
            + " 0 AS favourite, 0 AS pinned, 0 AS hidden, 0 AS recordable FROM channels"
            + " WHERE accountId = :accountId AND tvArchive = '1' GROUP BY categoryId"
            + " ORDER BY MIN(categoryIndex), categoryName")
    List<Channel> getArchiveCategories(int accountId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND tvArchive = '1' ORDER BY num")
    List<Channel> getArchiveChannels(int accountId);

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND tvArchive = '1' AND categoryName = :categoryName ORDER BY num")
    List<Channel> getArchiveChannelsByCategoryName(int accountId, String categoryName);

    /**
     * Substring match: the query is wrapped in %, so a % or _ typed by the user acts as a
     * wildcard; SQLite LIKE ignores ASCII case by default.
     */
    @Query("SELECT * FROM channels WHERE accountId = :accountId AND name LIKE '%' || :query || '%' ORDER BY num")
    List<Channel> searchChannels(int accountId, String query);

    // ---- programme guide ----

    @Insert
    void insertEpgEvents(List<EpgEvent> events);

    @Query("DELETE FROM epg_events WHERE accountId = :accountId")
    void deleteEpgOf(int accountId);

    /**
     * The cast sorts numerically even when timestamps are stored as text: '900' comes before
     * '1000', which plain text order would reverse.
     */
    @Query("SELECT * FROM epg_events WHERE accountId = :accountId AND streamId = :streamId"
            + " ORDER BY CAST(startTimestamp AS INTEGER)")
    List<EpgEvent> getEpgEvents(int accountId, String streamId);

    /**
     * The account's guide is replaced as a whole.
     */
    @Transaction
    default void replaceEpg(int accountId, List<EpgEvent> events) {
        // Delete runs first so only the new events remain; inside the transaction a failing insert
        // rolls the delete back too, and the old guide stays.
        deleteEpgOf(accountId);
        insertEpgEvents(events);
    }

    // ---- movies ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMovies(List<MovieItem2> movies);

    @Query("SELECT * FROM movies WHERE accountId = :accountId ORDER BY num")
    List<MovieItem2> getAllMovies(int accountId);

    /**
     * Built like the channel categories, but the count lands in count and rating is zeroed.
     */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT categoryId AS id, categoryId, categoryName AS name, categoryName, MIN(categoryIndex) AS categoryIndex,"
            + " COUNT(*) AS count, MIN(locked) AS locked, accountId, 0 AS uid, 0 AS num,"
            + " 0 AS rating, 0 AS favourite, 0 AS pinned FROM movies"
            + " WHERE accountId = :accountId GROUP BY categoryId ORDER BY MIN(categoryIndex), categoryName")
    List<MovieItem2> getMovieCategories(int accountId);

    @Query("SELECT * FROM movies WHERE accountId = :accountId AND categoryId = :categoryId ORDER BY num")
    List<MovieItem2> getMoviesByCategory(int accountId, String categoryId);

    /**
     * An empty categoryId lists favourites of all categories.
     */
    @Query("SELECT * FROM movies WHERE accountId = :accountId AND favourite = 1"
            + " AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY num")
    List<MovieItem2> getFavouriteMovies(int accountId, String categoryId);

    @Query("SELECT * FROM movies WHERE accountId = :accountId AND pinned = 1"
            + " AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY num")
    List<MovieItem2> getPinnedMovies(int accountId, String categoryId);

    @Query("SELECT * FROM movies WHERE accountId = :accountId AND streamId = :streamId LIMIT 1")
    MovieItem2 getMovie(int accountId, String streamId);

    /**
     * Room binds the boolean as 1 or 0, matching the = 1 filters above.
     */
    @Query("UPDATE movies SET favourite = :favourite WHERE accountId = :accountId AND streamId = :streamId")
    void setMovieFavourite(int accountId, String streamId, boolean favourite);

    @Query("UPDATE movies SET locked = :locked WHERE accountId = :accountId AND streamId = :streamId")
    void setMovieLocked(int accountId, String streamId, boolean locked);

    @Query("SELECT * FROM movies WHERE accountId = :accountId AND name LIKE '%' || :query || '%' ORDER BY num")
    List<MovieItem2> searchMovies(int accountId, String query);

    // ---- series ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSeries(List<SeriesItem> series);

    @Query("SELECT * FROM series WHERE accountId = :accountId ORDER BY num")
    List<SeriesItem> getAllSeries(int accountId);

    /**
     * Same shape as getMovieCategories, over the series table.
     */
    @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
    @Query("SELECT categoryId AS id, categoryId, categoryName AS name, categoryName, MIN(categoryIndex) AS categoryIndex,"
            + " COUNT(*) AS count, MIN(locked) AS locked, accountId, 0 AS uid, 0 AS num,"
            + " 0 AS rating, 0 AS favourite, 0 AS pinned FROM series"
            + " WHERE accountId = :accountId GROUP BY categoryId ORDER BY MIN(categoryIndex), categoryName")
    List<SeriesItem> getSeriesCategories(int accountId);

    @Query("SELECT * FROM series WHERE accountId = :accountId AND categoryId = :categoryId ORDER BY num")
    List<SeriesItem> getSeriesByCategory(int accountId, String categoryId);

    @Query("SELECT * FROM series WHERE accountId = :accountId AND favourite = 1"
            + " AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY num")
    List<SeriesItem> getFavouriteSeries(int accountId, String categoryId);

    @Query("SELECT * FROM series WHERE accountId = :accountId AND pinned = 1"
            + " AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY num")
    List<SeriesItem> getPinnedSeries(int accountId, String categoryId);

    /**
     * Any account's series with this id; getSeriesOfAccount restricts it to one account.
     */
    @Query("SELECT * FROM series WHERE seriesId = :seriesId LIMIT 1")
    SeriesItem getSeries(String seriesId);

    @Query("SELECT * FROM series WHERE accountId = :accountId AND seriesId = :seriesId LIMIT 1")
    SeriesItem getSeriesOfAccount(int accountId, String seriesId);

    /**
     * Changes the flag on every row with this seriesId, whichever account it belongs to.
     */
    @Query("UPDATE series SET favourite = :favourite WHERE seriesId = :seriesId")
    void updateFavorite(boolean favourite, String seriesId);

    /**
     * Alias of updateFavorite with the same argument order.
     */
    default void updateWatchlist(boolean favourite, String seriesId) {
        updateFavorite(favourite, seriesId);
    }

    @Query("UPDATE series SET locked = :locked WHERE accountId = :accountId AND seriesId = :seriesId")
    void setSeriesLocked(int accountId, String seriesId, boolean locked);

    @Query("SELECT * FROM series WHERE accountId = :accountId AND name LIKE '%' || :query || '%' ORDER BY num")
    List<SeriesItem> searchSeries(int accountId, String query);

    // ---- watched episodes ----

    @Query("SELECT * FROM favorites WHERE episodeId = :episodeId LIMIT 1")
    FavoriteEntity getByEpisodeId(String episodeId);

    /**
     * Alias; null when no favourites row has that episode id.
     */
    default FavoriteEntity getFavorite(String episodeId) {
        return getByEpisodeId(episodeId);
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FavoriteEntity favorite);

    /**
     * Every row of the favourites table, unfiltered.
     */
    @Query("SELECT * FROM favorites")
    List<FavoriteEntity> preloadFavorites();

    // ---- watch history ----

    @Query("SELECT * FROM watch_history WHERE streamId = :streamId LIMIT 1")
    WatchHistory getWatchHistory(String streamId);

    /**
     * REPLACE overwrites a row whose key is already stored instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertWatchHistory(WatchHistory history);

    // ---- wipes (logout) ----

    @Query("DELETE FROM accounts")
    void clearAccounts();

    /**
     * The clear methods empty whole tables for every account, not just the current one.
     */
    @Query("DELETE FROM channels")
    void clearChannels();

    @Query("DELETE FROM movies")
    void clearVod();

    @Query("DELETE FROM series")
    void clearSeries();

    @Query("DELETE FROM watch_history")
    void clearHistory();

    @Query("DELETE FROM favorites")
    void clearFavorites();

    /**
     * The delete defaults below are aliases of the clear methods.
     */
    default void deleteAccounts() {
        clearAccounts();
    }

    default void deleteFavorites() {
        clearFavorites();
    }

    default void deleteHistory() {
        clearHistory();
    }

    default void deleteChannels() {
        clearChannels();
    }

    /**
     * Recently played items are the watch history rows.
     */
    default void deleteRecents() {
        clearHistory();
    }

    /**
     * VOD and series categories live in the movie and series rows, so both go.
     */
    @Transaction
    default void deleteCategories() {
        // Removes every movie and series row of every account, not only category data; the
        // transaction makes both deletes land together.
        clearVod();
        clearSeries();
    }
}
