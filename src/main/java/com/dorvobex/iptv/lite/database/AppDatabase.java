/*
 * Room database holding accounts, channels, movies, series, favourites, watch history and EPG
 * events at schema version 1, with its file named after the app_name string resource. getInstance
 * and getDatabase each lazily build a database that allows main-thread queries and cache it in
 * their own static field. getAppDatabase delegates to getInstance. The four extra DAO accessors
 * all return the favourite DAO.
 */
package com.dorvobex.iptv.lite.database;

import android.content.Context;

import com.dorvobex.night.lite.R;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dorvobex.iptv.lite.dao.CategoryDao;
import com.dorvobex.iptv.lite.dao.ChannelDao;
import com.dorvobex.iptv.lite.dao.EpgDao;
import com.dorvobex.iptv.lite.dao.PlaylistDao;
import com.dorvobex.iptv.lite.dao.SettingsDao;
import com.dorvobex.iptv.lite.dao.UserDao;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;

import app.model.Account;
import app.model.Channel;
import app.model.EpgEvent;
import app.model.FavoriteEntity;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.model.WatchHistory;

@Database(entities = {Account.class, Channel.class, MovieItem2.class, SeriesItem.class, FavoriteEntity.class,
        WatchHistory.class, EpgEvent.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public static AppDatabase sInstance;


    public static AppDatabase sDatabase;

    // Synchronized, so concurrent first calls build only one instance for this field. Building
    // from the application context keeps the database from holding an Activity.
    public static synchronized AppDatabase getInstance(Context context) {

        if (sInstance == null) {
            sInstance = Room
                    .databaseBuilder(
                            context.getApplicationContext(), AppDatabase.class,
                            context.getString(R.string.app_name))
                    .allowMainThreadQueries()
                    .build();


        }
        return sInstance;
    }

    // Caches into sDatabase rather than sInstance, so its result is not the object that
    // getInstance returns. This method is not synchronized.
    public static AppDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            sDatabase = Room
                    .databaseBuilder(
                            context.getApplicationContext(), AppDatabase.class,
                            context.getString(R.string.app_name))
                    .allowMainThreadQueries()
                    .build();
        }

        return sDatabase;
    }

    public abstract PlaylistDao getPlaylistDao();

    public abstract ChannelDao getChannelDao();

    public abstract EpgDao getEpgDao();


    public abstract WatchlistDao getFavoriteDao();

    public abstract CategoryDao getCategoryDao();

    public abstract SettingsDao getSettingsDao();

    public abstract UserDao getUserDao();

    // This method and the three below it each return getFavoriteDao(), whatever their names
    // suggest.
    public WatchlistDao watchlistDao() {
        return getFavoriteDao();
    }

    public WatchlistDao accountDao() {
        return getFavoriteDao();
    }

    public WatchlistDao appDao() {
        return getFavoriteDao();
    }

    public WatchlistDao connectionInfoDao() {
        return getFavoriteDao();
    }

    public static AppDatabase getAppDatabase(Context context) {
        return getInstance(context);
    }


}
