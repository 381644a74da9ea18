/*
 * Holds process-wide static state for playback and browsing: the current series list, UI flags,
 * key strings and lazily built media plumbing. The getters chain into one data source factory:
 * getDataSourceFactory wraps the HTTP factory, which also installs a default cookie handler, in a
 * DefaultDataSourceFactory and then in a cache reader over a SimpleCache kept under the download
 * directory and indexed by the database provider. Each piece is created on its first call under
 * the class lock and reused afterwards. It also offers small helpers for turning values into text
 * and formatting durations.
 */
package app.util;

import android.content.Context;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import app.model.Account;
import app.model.Series;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.RenderersFactory;

public class AppHelper {
    public static String vodStreamIdKey = "VOD_MODEL_STREAM_ID";
    public static String vodPositionKey = "VOD_POSITION";
    public static String seriesPositionKey = "SERIES_POSITION";
    public static String seriesCategoriesIdKey = "SERIES_CATEGORIES_ID";
    public static String seriesStreamIdKey = "SERIES_STREAM_ID";

    /**
     * Shared series list replaced through setItems; it is null until first set, and getItems and
     * getEpisodeList both return this same reference.
     */
    public static ArrayList<Series> items;
    public static String currentQuery = "";
    public static String currentSeriesId = "";
    public static boolean autoPlay = true;
    public static boolean showLogos = true;
    public static boolean enabled;
    public static String appPackage = "com.dorvobex.iptv.lite";

    /**
     * These five fields are filled lazily by the synchronized getters below; each getter builds
     * only when its field is null, so a value assigned here beforehand is returned as it is.
     */
    public static File downloadDir;
    public static com.google.android.exoplayer2.database.DatabaseProvider databaseProvider;
    public static SimpleCache downloadCache;
    public static DataSource.Factory dataSourceFactory;
    public static HttpDataSource.Factory httpFactory;

    public static com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory createCacheDataSource(
            DataSource.Factory upstreamFactory, com.google.android.exoplayer2.upstream.cache.Cache downloadCache) {
        // Builds a factory that serves reads from the given cache when the data is there and
        // otherwise reads from upstream.
        com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory factory = new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory();
        factory.setCache(downloadCache);
        factory.setUpstreamDataSourceFactory(upstreamFactory);
        // With no write sink, data fetched from upstream is not stored, so playback through this
        // factory only reads the cache and never adds entries to it.
        factory.setCacheWriteDataSinkFactory(null);
        // On a cache read error the request falls back to the upstream source instead of failing.
        factory.setFlags(com.google.android.exoplayer2.upstream.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return factory;
    }

    public static RenderersFactory createPlayer(Context context, boolean preferExtensionDecoders) {
        DefaultRenderersFactory player = new DefaultRenderersFactory(context.getApplicationContext());
        // Extension decoders, when the app includes them, are tried before the platform decoders.
        player.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        return player;
    }

    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionDecoders) {
        return createPlayer(context, preferExtensionDecoders);
    }

    public static DataSource.Factory buildDataSourceFactory(Context context, String appName) {
        return getDataSourceFactory(context, appName);
    }

    public static boolean isPremiumUser(Context context) {
        // The answer comes from the application's settings object.
        return MyApplication.getInstance().getSettings().isPremiumUser();
    }

    public static synchronized DataSource.Factory getDataSourceFactory(Context context, String appName) {
        if (dataSourceFactory == null) {
            // Switching to the application context keeps the cached factory from holding the
            // caller's activity; only the first call's context and appName take effect, because
            // later calls return the stored factory.
            context = context.getApplicationContext();
            dataSourceFactory =
                    createCacheDataSource(
                            new DefaultDataSourceFactory(context, getHttpFactory(context, appName)),
                            getDownloadCache(context));
        }
        return dataSourceFactory;
    }


    public static synchronized com.google.android.exoplayer2.database.DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new com.google.android.exoplayer2.database.ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    public static synchronized com.google.android.exoplayer2.upstream.cache.Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(context), "downloads");
            // SimpleCache allows one instance per directory, so it is created once and reused; the
            // no-op evictor means nothing is ever removed to make room.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static synchronized File getDownloadDirectory(Context context) {
        if (downloadDir == null) {
            // getExternalFilesDir returns null when external storage is unavailable, and internal
            // storage is used instead.
            downloadDir = context.getExternalFilesDir(null);
            if (downloadDir == null) {
                downloadDir = context.getFilesDir();
            }
        }
        return downloadDir;
    }

    public static ArrayList<Series> getItems() {
        return items;
    }

    /** The episode list of the series being watched, as set by setItems. */
    public static ArrayList<Series> getEpisodeList() {
        return items;
    }

    /** Records that the account's live lists were just refreshed. */
    public static void saveAccount(Context context, Account account) {
        AccountStateUpdater.update(context, account);
    }



    public static void setItems(ArrayList<Series> itemsx) {
        // The previous list is emptied in place, so a caller still holding it sees it become
        // empty.
        // The same list passed back is kept as it is.
        if (items != null && items != itemsx && items.size() > 0) {
            items.clear();
        }
        items = itemsx;
    }

    public static synchronized HttpDataSource.Factory getHttpFactory(Context context, String appName) {

        if (httpFactory == null) {
            // Installed as the default handler for the whole process, so it affects every
            // HttpURLConnection, not only player requests; cookies are accepted only from the
            // server that was contacted.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);

            DefaultHttpDataSource.Factory httpFactory1 = new DefaultHttpDataSource.Factory();
            httpFactory1.setUserAgent(Util.getUserAgent(context,
                    appName == null ? context.getPackageName() : appName));
            // Allows redirects between http and https, which the library's HTTP source refuses by
            // default.
            httpFactory1.setAllowCrossProtocolRedirects(true);
            httpFactory = httpFactory1;
        }

        return httpFactory;
    }


    /**
     * Converts a boxed value to text; for example, Double 2.0 gives 2.0, Integer 7 gives 7, a
     * Float 2.7 goes through intValue and gives 2, and null or any value that is neither a number
     * nor a String, such as a Boolean, gives an empty string.
     */
    public static String valueToString(Object obj) {
        if (obj == null) {
            return "";
        } else if (obj instanceof Double) {
            return String.valueOf(((Double) obj).doubleValue());
        } else if (obj instanceof Integer) {
            return ((Integer) obj).toString();
        } else if (obj instanceof Long) {
            return Long.toString(((Long) obj).longValue());
        } else if (obj instanceof Number) {
            return Integer.valueOf(((Number) obj).intValue()).toString();
        } else {
            return obj instanceof String ? String.valueOf(obj) : "";
        }
    }

    public static String getAppName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }


    /**
     * Splits seconds into minutes, hours and days; for example, 59 gives 00m 59s, 3725 gives 01h
     * 02m 05s, and 90061, which is 25 hours, 1 minute and 1 second, gives 1 days 01:01:01.
     */
    public static String formatDuration(final int durationSec) {
        final int sec = durationSec % 60;
        final int durationMin = durationSec / 60;
        if (durationMin >= 60) {
            final int hours = durationMin / 60;
            final int min = durationMin % 60;
            if (hours >= 24) {
                return String.format("%d days %02d:%02d:%02d", hours / 24, hours % 24, min, sec);
            }
            return String.format("%02dh %02dm %02ds", hours, min, sec);
        }
        return String.format("%02dm %02ds", durationMin, sec);

    }

}
