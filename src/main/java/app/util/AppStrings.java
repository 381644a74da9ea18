/*
 * Resolves display strings and the default time zone id once, on first use of the class, through
 * the application context, which must already exist then; later locale or time zone changes do not
 * update these values.
 */
package app.util;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.util.TimeZone;

public class AppStrings {
    public static String clockFormat24 = MyApplication.getAppContext().getString(R.string._24_hour);
    public static final String refreshMovies = MyApplication.getAppContext().getString(R.string.refres_movie);
    public static final String refreshSeries = MyApplication.getAppContext().getString(R.string.refres_series);
    public static final String refreshLiveTv = MyApplication.getAppContext().getString(R.string.refres_livetv);
    public static final String refreshEpg = MyApplication.getAppContext().getString(R.string.refres_epg);
    public static final String refreshAll = MyApplication.getAppContext().getString(R.string.refres_all);

    public static final String defaultTimeZoneId = TimeZone.getDefault().getID();
}
