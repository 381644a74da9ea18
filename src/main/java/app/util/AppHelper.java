package app.util;

import android.content.Context;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import app.model.Series;
import n.g.a.a.o0;
import n.g.a.a.q2.b0;
import n.g.a.a.q2.m0.q_2;
import n.g.a.a.q2.m0.r_2;
import n.g.a.a.q2.o_2;
import n.g.a.a.q2.v;
import n.g.a.a.q2.w;
import n.g.a.a.r2.p0;
import n.g.a.a.u1;

public class AppHelper {
    public static String vodStreamIdKey = "VOD_MODEL_STREAM_ID";
    public static String vodPositionKey = "VOD_POSITION";
    public static String seriesPositionKey = "SERIES_POSITION";
    public static String seriesCategoriesIdKey = "SERIES_CATEGORIES_ID";
    public static String seriesStreamIdKey = "SERIES_STREAM_ID";

    public static ArrayList<Series> items;
    public static String currentQuery = "";
    public static String currentUrl = "";
    public static boolean autoPlay = true;
    public static boolean showLogos = true;
    public static boolean enabled;
    public static String appPackage = "com.dorvobex.iptv.lite";

    public static File downloadDir;
    public static n.g.a.a.d2.b databaseProvider;
    public static r_2 downloadCache;
    public static o_2.a dataSourceFactory;
    public static b0.b httpFactory;

    /**
     * Builds a new factory on every call. getDataSourceFactory keeps the shared one.
     */
    public static n.g.a.a.q2.m0.d.c createCacheDataSource(
            o_2.a upstreamFactory, n.g.a.a.q2.m0.b downloadCache) {
        n.g.a.a.q2.m0.d.c factory = new n.g.a.a.q2.m0.d.c();
        factory.d(downloadCache);
        factory.g(upstreamFactory);
        factory.e(null);
        factory.f(2);
        return factory;
    }

    public static u1 createPlayer(Context context, boolean preferExtensionDecoders) {
        o0 player = new o0(context.getApplicationContext());
        player.i(2);
        return player;
    }

    public static boolean isPremiumUser(Context context) {
        return MyApplication.getInstance().getSettings().isPremiumUser();
    }

    /**
     * Builds one shared factory on the first call. Later calls return it and ignore their
     * arguments. The application context is used so that no activity is retained.
     */
    public static synchronized o_2.a getDataSourceFactory(Context context, String appName) {
        if (dataSourceFactory == null) {
            context = context.getApplicationContext();
            dataSourceFactory =
                    createCacheDataSource(
                            new v(context, getHttpFactory(context, appName)),
                            getDownloadCache(context));
        }
        return dataSourceFactory;
    }


    public static synchronized n.g.a.a.d2.b getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new n.g.a.a.d2.c(context);
        }
        return databaseProvider;
    }

    public static synchronized n.g.a.a.q2.m0.b getDownloadCache(Context context) {
        if (downloadCache == null) {
            // Cache files sit in a "downloads" subfolder of the directory chosen by
            // getDownloadDirectory.
            File downloadContentDirectory = new File(getDownloadDirectory(context), "downloads");
            downloadCache = new r_2(downloadContentDirectory, new q_2(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static synchronized File getDownloadDirectory(Context context) {
        if (downloadDir == null) {
            downloadDir = context.getExternalFilesDir(null);
            // External app storage can be unavailable, and then internal storage is used. The
            // choice stays fixed for the process once made.
            if (downloadDir == null) {
                downloadDir = context.getFilesDir();
            }
        }
        return downloadDir;
    }

    public static ArrayList<Series> getItems() {
        return items;
    }



    public static void setItems(ArrayList<Series> itemsx) {
        // The previous list is emptied in place, so a caller still holding it sees it become
        // empty.
        if (items != null && items.size() > 0) {
            items.clear();
        }
        items = itemsx;
    }

    public static synchronized b0.b getHttpFactory(Context context, String appName) {

        if (httpFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            // Replaces the process-wide default cookie handler for every connection that uses it.
            // This happens only on the first call.
            CookieHandler.setDefault(cookieManager);

            w.b httpFactory1 = new w.b();
            // A null appName falls back to the package name.
            httpFactory1.d(p0.j0(context,
                    appName == null ? context.getPackageName() : appName));
            httpFactory1.c(true);
            httpFactory = httpFactory1;
        }

        return httpFactory;
    }


    /**
     * Null and unsupported types give "".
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
            // Other Number types are truncated to int, so a Float of 2.7 gives "2".
            return Integer.valueOf(((Number) obj).intValue()).toString();
        } else {
            return obj instanceof String ? String.valueOf(obj) : "";
        }
    }

    public static String getAppName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }


    /**
     * For example, 125 gives "02m 05s", 3725 gives "01h 02m 05s" and 90061 gives "1 days
     * 01:01:01". The day count is not zero-padded.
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
