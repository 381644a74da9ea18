package app.storage;

import android.content.Context;

import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;

import java.util.ArrayList;
import java.util.List;

import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;

/**
 * Reads and writes an account's live channels, movies and series in the app database.
 * <p>
 * Streams are stored one row each, carrying their category id, name and index. Categories are not
 * stored: a list asked for "grouped" (the boolean argument) comes back as category rows of the
 * stream type, built from the stream rows, with the count of streams in each. Such a list starts
 * with two rows of its own, "All" (every stream) and "Favourites" (the favourite streams), whose
 * category id and name are those words; the lookups by category id or name understand them.
 * Channels come out as ChannelWithEpg with the account's stored guide for their stream id.
 */
public class FavoritesStore {
    public static final String ALL = "All";
    public static final String FAVOURITES = "Favourites";
    public static final String LIVE = "live";

    private static FavoritesStore instance;

    private final WatchlistDao dao;
    /**
     * Name of the leading catch-up group, as last given to getChannelGroups.
     */
    private String archiveGroupName;

    private FavoritesStore(Context context) {
        dao = AppDatabase.getInstance(context).getFavoriteDao();
    }

    public static synchronized FavoritesStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesStore(context.getApplicationContext());
        }
        return instance;
    }

    public static FavoritesStore get(Context context) {
        return getInstance(context);
    }

    // ---- live ----

    /**
     * The account's live streams of the given type, or (grouped) its live categories.
     */
    public List<Channel> getChannels(int accountId, boolean grouped, String streamType) {
        if (!grouped) {
            return dao.getLiveStreams(accountId, streamType);
        }
        List<Channel> categories = new ArrayList<>();
        List<Channel> stored = dao.getLiveCategories(accountId, streamType);
        if (stored.isEmpty()) {
            return categories;
        }
        int total = 0;
        for (Channel category : stored) {
            total += category.getChannelCount();
        }
        categories.add(liveCategoryRow(accountId, ALL, total));
        categories.add(liveCategoryRow(accountId, FAVOURITES, dao.countFavouriteChannels(accountId, streamType)));
        categories.addAll(stored);
        return categories;
    }

    public List<Channel> getCategories(int accountId, boolean grouped, String streamType) {
        return getChannels(accountId, grouped, streamType);
    }

    public List<Channel> loadChannels(int accountId, boolean grouped, String streamType) {
        return getChannels(accountId, grouped, streamType);
    }

    public List<Channel> getLiveChannels(int accountId, boolean grouped, String streamType) {
        return getChannels(accountId, grouped, streamType);
    }

    private static Channel liveCategoryRow(int accountId, String name, int count) {
        Channel row = new Channel();
        row.id = name;
        row.setAccountId(accountId);
        row.setName(name);
        row.setCategoryId(name);
        row.setCategoryName(name);
        row.setChannelCount(count);
        return row;
    }

    /**
     * The first channel of a category of the account.
     */
    public Channel getChannel(Account account, String categoryId) {
        return dao.getFirstChannelOfCategory(account.getId(), categoryId);
    }

    /**
     * The live channels of the category with this name ("All" and "Favourites" included).
     */
    public List<ChannelWithEpg> getChannelsByCategory(int accountId, String categoryName) {
        List<Channel> channels;
        if (ALL.equals(categoryName)) {
            channels = dao.getLiveStreams(accountId, LIVE);
        } else if (FAVOURITES.equals(categoryName)) {
            channels = dao.getFavouriteChannels(accountId);
        } else {
            channels = dao.getChannelsByCategoryName(accountId, categoryName);
        }
        return withEpg(channels);
    }

    /**
     * The live channels of the category with this id ("All" and "Favourites" included).
     */
    public List<ChannelWithEpg> getEpgChannels(int accountId, String categoryId) {
        List<Channel> channels;
        if (ALL.equals(categoryId)) {
            channels = dao.getLiveStreams(accountId, LIVE);
        } else if (FAVOURITES.equals(categoryId)) {
            channels = dao.getFavouriteChannels(accountId);
        } else {
            channels = dao.getChannelsByCategoryId(accountId, categoryId);
        }
        return withEpg(channels);
    }

    public ChannelWithEpg getEpgChannel(int accountId, String streamId) {
        Channel channel = dao.getChannelOfAccount(accountId, streamId);
        return channel == null ? null : withEpg(channel);
    }

    /**
     * The categories holding channels with an archive, led by a group of that name holding all of
     * them.
     */
    public List<Channel> getChannelGroups(int accountId, String title) {
        archiveGroupName = title;
        List<Channel> groups = new ArrayList<>();
        List<Channel> stored = dao.getArchiveCategories(accountId);
        int total = 0;
        for (Channel group : stored) {
            total += group.getChannelCount();
        }
        groups.add(liveCategoryRow(accountId, title, total));
        groups.addAll(stored);
        return groups;
    }

    /**
     * The channels with an archive in the named group (the leading group: all of them).
     */
    public List<ChannelWithEpg> getChannelsWithEpg(int accountId, String groupName) {
        if (groupName != null && groupName.equals(archiveGroupName)) {
            return withEpg(dao.getArchiveChannels(accountId));
        }
        return withEpg(dao.getArchiveChannelsByCategoryName(accountId, groupName));
    }

    private List<ChannelWithEpg> withEpg(List<Channel> channels) {
        List<ChannelWithEpg> list = new ArrayList<>();
        for (Channel channel : channels) {
            list.add(withEpg(channel));
        }
        return list;
    }

    /**
     * The channel with its stored guide, ordered by start time.
     */
    private ChannelWithEpg withEpg(Channel channel) {
        ChannelWithEpg item = new ChannelWithEpg(channel);
        item.epgList = dao.getEpgEvents(channel.getAccountId(), channel.getStreamId());
        return item;
    }

    /**
     * Replaces the account's stored programme guide.
     */
    public void saveEpg(int accountId, List<EpgEvent> events) {
        dao.replaceEpg(accountId, events);
    }

    public void clearLiveTv(int accountId) {
        dao.deleteChannelsOf(accountId);
    }

    public void deleteChannels(int accountId) {
        clearLiveTv(accountId);
    }

    public void saveAll(List<Channel> channels) {
        dao.insertChannels(channels);
    }

    public void saveLiveTv(List<Channel> channels) {
        saveAll(channels);
    }

    public void insertChannels(List<Channel> channels) {
        saveAll(channels);
    }

    public void setFavourite(String streamId, boolean favourite) {
        dao.setFavourite(favourite, streamId);
    }

    public void setChannelLocked(int accountId, String streamId, boolean locked) {
        dao.setChannelLocked(accountId, streamId, locked);
    }

    // ---- movies ----

    /**
     * The account's movies, or (grouped) its movie categories.
     */
    public List<MovieItem2> getCategories(int accountId, boolean grouped) {
        if (!grouped) {
            return dao.getAllMovies(accountId);
        }
        List<MovieItem2> categories = new ArrayList<>();
        List<MovieItem2> stored = dao.getMovieCategories(accountId);
        if (stored.isEmpty()) {
            return categories;
        }
        int total = 0;
        for (MovieItem2 category : stored) {
            total += category.getCount();
        }
        categories.add(movieCategoryRow(accountId, ALL, total));
        categories.add(movieCategoryRow(accountId, FAVOURITES, dao.getFavouriteMovies(accountId, "").size()));
        categories.addAll(stored);
        return categories;
    }

    public List<MovieItem2> getMovies(int accountId, boolean grouped) {
        return getCategories(accountId, grouped);
    }

    private static MovieItem2 movieCategoryRow(int accountId, String name, int count) {
        MovieItem2 row = new MovieItem2();
        row.id = name;
        row.setAccountId(accountId);
        row.setName(name);
        row.setCategoryId(name);
        row.setCategoryName(name);
        row.setCount(count);
        return row;
    }

    /**
     * The movies of the category with this id ("All" and "Favourites" included).
     */
    public List<MovieItem2> getStreams(int accountId, String categoryId) {
        if (ALL.equals(categoryId)) {
            return dao.getAllMovies(accountId);
        }
        if (FAVOURITES.equals(categoryId)) {
            return dao.getFavouriteMovies(accountId, "");
        }
        return dao.getMoviesByCategory(accountId, categoryId);
    }

    public MovieItem2 getMovie(int accountId, String streamId) {
        return dao.getMovie(accountId, streamId);
    }

    public void clearMovies() {
        dao.clearVod();
    }

    public void clearStreams() {
        clearMovies();
    }

    /**
     * Stores the movies under the given account.
     */
    public void saveMovies(List<MovieItem2> movies, int accountId) {
        for (MovieItem2 movie : movies) {
            movie.setAccountId(accountId);
        }
        dao.insertMovies(movies);
    }

    public void insertStreams(List<MovieItem2> movies, int accountId) {
        saveMovies(movies, accountId);
    }

    public void saveMoviesDate(long time, int accountId) {
        dao.setMoviesUpdated(time, accountId);
    }

    public void setLastUpdateTime(long time, int accountId) {
        saveMoviesDate(time, accountId);
    }

    public void setFavorite(int accountId, String streamId, boolean favourite) {
        dao.setMovieFavourite(accountId, streamId, favourite);
    }

    public void updateFavorite(int accountId, String streamId, boolean favourite) {
        setFavorite(accountId, streamId, favourite);
    }

    public void setMovieLocked(int accountId, String streamId, boolean locked) {
        dao.setMovieLocked(accountId, streamId, locked);
    }

    // ---- series ----

    /**
     * The account's series, or (grouped) its series categories.
     */
    public List<SeriesItem> getSeriesCategories(int accountId, boolean grouped) {
        if (!grouped) {
            return dao.getAllSeries(accountId);
        }
        List<SeriesItem> categories = new ArrayList<>();
        List<SeriesItem> stored = dao.getSeriesCategories(accountId);
        if (stored.isEmpty()) {
            return categories;
        }
        int total = 0;
        for (SeriesItem category : stored) {
            total += category.getCount();
        }
        categories.add(seriesCategoryRow(accountId, ALL, total));
        categories.add(seriesCategoryRow(accountId, FAVOURITES, dao.getFavouriteSeries(accountId, "").size()));
        categories.addAll(stored);
        return categories;
    }

    public List<SeriesItem> getSeries(int accountId, boolean grouped) {
        return getSeriesCategories(accountId, grouped);
    }

    private static SeriesItem seriesCategoryRow(int accountId, String name, int count) {
        SeriesItem row = new SeriesItem();
        row.id = name;
        row.setAccountId(accountId);
        row.setName(name);
        row.setCategoryId(name);
        row.setCategoryName(name);
        row.setCount(count);
        return row;
    }

    /**
     * The series of the category with this id ("All" and "Favourites" included).
     */
    public List<SeriesItem> getSeriesByCategory(int accountId, String categoryId) {
        if (ALL.equals(categoryId)) {
            return dao.getAllSeries(accountId);
        }
        if (FAVOURITES.equals(categoryId)) {
            return dao.getFavouriteSeries(accountId, "");
        }
        return dao.getSeriesByCategory(accountId, categoryId);
    }

    public SeriesItem getSeries(String seriesId) {
        return dao.getSeries(seriesId);
    }

    public SeriesItem getSeriesForAccount(int accountId, String seriesId) {
        return dao.getSeriesOfAccount(accountId, seriesId);
    }

    public void clearSeries() {
        dao.clearSeries();
    }

    public void deleteAllSeries() {
        clearSeries();
    }

    public void saveSeries(List<SeriesItem> series) {
        dao.insertSeries(series);
    }

    public void insertSeries(List<SeriesItem> series) {
        saveSeries(series);
    }

    public void saveSeriesDate(long time, int accountId) {
        dao.setSeriesUpdated(time, accountId);
    }

    public void setSeriesUpdateTime(long time, int accountId) {
        saveSeriesDate(time, accountId);
    }

    public void setSeriesLocked(int accountId, String seriesId, boolean locked) {
        dao.setSeriesLocked(accountId, seriesId, locked);
    }

    // ---- across types ----

    /**
     * The account's favourite channels (as ChannelWithEpg), movies and series.
     */
    public List<ListItem> getFavourites(int accountId) {
        List<ListItem> items = new ArrayList<>(withEpg(dao.getFavouriteChannels(accountId)));
        items.addAll(dao.getFavouriteMovies(accountId, ""));
        items.addAll(dao.getFavouriteSeries(accountId, ""));
        return items;
    }

    /**
     * The account's favourite movies of a category ("" for every category).
     */
    public List<ListItem> getFavouritesInCategory(int accountId, String categoryId) {
        return new ArrayList<>(dao.getFavouriteMovies(accountId, categoryId));
    }

    public List<ListItem> getFavouriteSeries(int accountId) {
        return getFavouriteSeriesByCategory(accountId, "");
    }

    /**
     * The account's favourite series of a category ("" for every category).
     */
    public List<ListItem> getFavouriteSeriesByCategory(int accountId, String categoryId) {
        return new ArrayList<>(dao.getFavouriteSeries(accountId, categoryId));
    }

    /**
     * The account's pinned (recent) channels (as ChannelWithEpg), movies and series of a category ("" for
     * every category).
     */
    public List<ListItem> getRecentItems(int accountId, String categoryId) {
        List<ListItem> items = new ArrayList<>(withEpg(dao.getPinnedChannels(accountId, categoryId)));
        items.addAll(dao.getPinnedMovies(accountId, categoryId));
        items.addAll(dao.getPinnedSeries(accountId, categoryId));
        return items;
    }

    /**
     * Channels (as ChannelWithEpg), movies and series of the account whose name contains the query.
     */
    public List<ListItem> search(int accountId, String query) {
        List<ListItem> items = new ArrayList<>(withEpg(dao.searchChannels(accountId, query)));
        items.addAll(dao.searchMovies(accountId, query));
        items.addAll(dao.searchSeries(accountId, query));
        return items;
    }
}
