package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.model.Account;

/**
 * Restart, stream URLs and the clock texts.
 */
public class AppRestarter {

    public static Context context;
    public static Date now = new Date();

    /** Restarts the app at its launcher screen. */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * The panel's playback URL: {account url}/{type}/{user}/{password}/{streamId}.{ext}, where type
     * is "live", "movie" or "series" and ext the stream format or container extension without a
     * dot.
     */
    public static String buildStreamUrl(Context context, Account account, String type, String streamId, String extension) {
        return account.getServerUrl() + "/" + type + "/" + account.getUsername() + "/" + account.getPassword()
                + "/" + streamId + "." + extension;
    }

    /** Takes the current time for the next getTime and getDate. */
    public static void init(Context context) {
        AppRestarter.context = context;
        now = new Date();
    }

    public static String getTime() {
        return createDateFormat(context).format(now);
    }

    public static String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        format.setTimeZone(getTimeZone());
        return format.format(now);
    }

    /** The clock format chosen in settings (12 or 24 hour) in the chosen time zone. */
    public static SimpleDateFormat createDateFormat(Context context) {
        String chosen = MyApplication.getInstance().getSettings().getTimeFormat();
        String pattern = chosen.equalsIgnoreCase(context.getString(R.string._12_hour)) ? "hh:mm a" : "HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(getTimeZone());
        return format;
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZone());
    }

    /** A panel date given in Unix seconds, as a day; other text is returned unchanged. */
    public static String formatDate(String unixSeconds) {
        try {
            long millis = Long.parseLong(unixSeconds.trim()) * 1000L;
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(millis));
        } catch (NumberFormatException | NullPointerException e) {
            return unixSeconds;
        }
    }
}
