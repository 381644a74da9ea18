package com.dorvobex.iptv.lite.database;

import android.content.Context;

import com.dorvobex.night.lite.R;

import j.u.h_2;
import j.u.i_2;

import com.dorvobex.iptv.lite.dao.CategoryDao;
import com.dorvobex.iptv.lite.dao.ChannelDao;
import com.dorvobex.iptv.lite.dao.EpgDao;
import com.dorvobex.iptv.lite.dao.PlaylistDao;
import com.dorvobex.iptv.lite.dao.SettingsDao;
import com.dorvobex.iptv.lite.dao.UserDao;
import com.dorvobex.iptv.lite.watchlist.WatchlistDao;

public abstract class AppDatabase extends i_2 {
    public static AppDatabase sInstance;


    public static AppDatabase sDatabase;

    /**
     * Synchronized lazy singleton. The database file name comes from the app_name string resource.
     */
    public static synchronized AppDatabase getInstance(Context context) {

        if (sInstance == null) {
            sInstance = h_2
                    .a(
                            context.getApplicationContext(), AppDatabase.class,
                            context.getString(R.string.app_name))
                    .b()
                    .a();


        }
        return sInstance;
    }

    /**
     * Keeps its own field and is not synchronized. It therefore returns a different object from
     * getInstance, even though both open the same named database.
     */
    public static AppDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            sDatabase = h_2
                    .a(
                            context.getApplicationContext(), AppDatabase.class,
                            context.getString(R.string.app_name))
                    .b()
                    .a();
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


}
