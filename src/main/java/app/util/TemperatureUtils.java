package app.util;

import android.content.SharedPreferences;

/**
 * The weather API is asked for imperial units, so temperatures arrive in °F.
 */
public class TemperatureUtils {

    /** Converts to the unit chosen in prefs "unit" (°C unless set to °F). */
    public static float convertTemperature(float fahrenheit, SharedPreferences prefs) {
        if (prefs.getString("unit", "°C").equals("°F")) {
            return fahrenheit;
        }
        return (fahrenheit - 32f) * 5f / 9f;
    }
}
