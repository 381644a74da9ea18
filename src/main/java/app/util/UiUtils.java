/*
 * Static helpers that keep no state. The log helpers write at the error, debug and info levels.
 * The message and success toasts end in a short toast, and the error toasts end in a long one. The
 * remaining helpers convert sizes, screen bounds, dates and build fields.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging, toasts, sizes and small text helpers shared by the screens.
 */
public class UiUtils {

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.e(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logValue(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showSuccess(Context context, String message) {
        showToast(context, message);
    }

    public static void showSuccessMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showError(Context context, String message) {
        // Errors stay on screen with LENGTH_LONG, while the other messages use the short duration
        // from showToast.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorMessage(Context context, String message) {
        showError(context, message);
    }

    public static void showErrorToast(Context context, String message) {
        showError(context, message);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If there is no input manager or no view, the keyboard is left as it is.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by density and rounds to the nearest pixel. For example, 10 dp at density 1.5
        // gives 15 px, and at 2.625 gives 26.25, which rounds to 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The view's bounds in screen coordinates. */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom are the left and top plus the size. A 50×30 view at (100, 200) gives
        // Rect(100, 200, 150, 230).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** A day label for a time in milliseconds. */
    public static String formatDate(long timeMillis) {
        // Uses the default locale and the device's default time zone, because no time zone is set
        // on the format.
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date(timeMillis));
    }

    /** Re-formats a date string; an unparseable one is returned unchanged. */
    public static String convertDateFormat(String date, String inputFormat, String outputFormat) {
        try {
            // Both patterns use Locale.US, so month and day names are parsed and printed in
            // English whatever the device language is.
            Date parsed = new SimpleDateFormat(inputFormat, Locale.US).parse(date);
            return new SimpleDateFormat(outputFormat, Locale.US).format(parsed);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return date;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** True when the build fields are those of an emulator image. */
    public static boolean isEmulator(Context context) {
        // Any one match is enough. The brand and device test counts only when both start with
        // "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /** The ad tag URL to request; the tags are used as the config gives them. */
    public static String buildAdTagUrl(Context context, String adTagUrl) {
        // Returns the given URL unchanged.
        return adTagUrl;
    }
}
