/*
 * Turns a numeric weather condition code into a localized description string. The code is first
 * grouped by its hundreds digit; within a group, listed codes pick their own string and all others
 * take the group's default. Only codes 800 to 802 depend on whether it is day or night. Codes
 * outside groups 2, 3, 5, 6, 7, 8 and 9 give an empty string.
 */
package app.util;

import android.content.Context;

import com.dorvobex.night.lite.R;

public class WeatherDescriber {

    /**
     * Used for every string lookup, so it must stay valid for as long as descriptions are
     * requested.
     */
    public Context context;

    public WeatherDescriber(Context context) {
        this.context = context;
    }

    public String getWeatherDescription(int weatherId, boolean isDay) {
        // Integer division keeps the hundreds digit, so 521 gives 5 and 803 gives 8; codes from 0
        // to 199, codes in the 400s, codes from 1000 up and negative codes all reach the default
        // branch and give an empty string.
        int group = weatherId / 100;

        switch (group) {
            case 2: // Thunderstorm group
                switch (weatherId) {
                    // Only these four codes get the lightning text; 200, 201, 230 and every other
                    // 2xx code get the thunderstorm text.
                    case 210: case 211: case 212: case 221:
                        return context.getString(R.string.weather_lightning);
                    default:
                        return context.getString(R.string.weather_thunderstorm);
                }
            case 3: // Drizzle group
                switch (weatherId) {
                    // Codes 300, 301 and any other 3xx code not listed here fall through to the
                    // sprinkle text at the default.
                    case 302:
                        return context.getString(R.string.weather_rain);
                    case 310:
                        return context.getString(R.string.weather_rain_mix);
                    case 311: case 312: case 314:
                        return context.getString(R.string.weather_rain);
                    case 313:
                        return context.getString(R.string.weather_showers);
                    default:
                        return context.getString(R.string.weather_sprinkle);
                }
            case 5: // Rain group
                switch (weatherId) {
                    // Code 500 reuses the sprinkle text, while 501 to 504 and any other 5xx code
                    // not listed here get the plain rain text.
                    case 500:
                        return context.getString(R.string.weather_sprinkle);
                    case 511:
                        return context.getString(R.string.weather_rain_mix);
                    case 531:
                        return context.getString(R.string.weather_storm_showers);
                    case 520: case 521: case 522:
                        return context.getString(R.string.weather_showers);
                    default:
                        return context.getString(R.string.weather_rain);
                }
            case 6: // Snow group
                switch (weatherId) {
                    // Code 611 alone maps to sleet; the codes listed next share the rain-mix text,
                    // and 600, 601, 602, 621 and any other 6xx code get snow.
                    case 611:
                        return context.getString(R.string.weather_sleet);
                    case 612: case 613: case 615: case 616: case 620:
                        return context.getString(R.string.weather_rain_mix);
                    default:
                        return context.getString(R.string.weather_snow);
                }
            case 7: // Atmosphere group
                switch (weatherId) {
                    case 721:
                        return context.getString(R.string.weather_day_haze);
                    case 731: case 761: case 762:
                        return context.getString(R.string.weather_dust);
                    case 751:
                        return context.getString(R.string.weather_sandstorm);
                    case 711:
                        return context.getString(R.string.weather_smoke);
                    case 771:
                        return context.getString(R.string.weather_cloudy_gusts);
                    case 781:
                        return context.getString(R.string.weather_tornado);
                    default:
                        // Codes 701, 741 and any other 7xx code not listed above get the fog text.
                        return context.getString(R.string.weather_fog);
                }
            case 8: // Clear and Clouds groups
                switch (weatherId) {
                    case 800:
                        // isDay matters only here and in the next case; for example, 800 with
                        // isDay false gives the night-clear text.
                        return isDay ? context.getString(R.string.weather_day_sunny) : context.getString(R.string.weather_night_clear);
                    case 801: case 802:
                        return isDay ? context.getString(R.string.weather_day_cloudy) : context.getString(R.string.weather_night_alt_cloudy);
                    // Codes 803, 804 and any other 8xx code get the cloudy text whatever isDay is.
                    default:
                        return context.getString(R.string.weather_cloudy);
                }
            case 9: // Extreme group
                switch (weatherId) {
                    case 900:
                        return context.getString(R.string.weather_tornado);
                    case 901:
                        return context.getString(R.string.weather_storm_showers);
                    case 902:
                        return context.getString(R.string.weather_hurricane);
                    case 903:
                        return context.getString(R.string.weather_snowflake_cold);
                    case 904:
                        return context.getString(R.string.weather_hot);
                    case 905:
                        return context.getString(R.string.weather_windy);
                    case 906:
                        return context.getString(R.string.weather_hail);
                    default:
                        // Codes from 907 up, and any other 9xx code not listed above, get the
                        // strong-wind text.
                        return context.getString(R.string.weather_strong_wind);
                }
            default:
                return "";
        }
    }


}
