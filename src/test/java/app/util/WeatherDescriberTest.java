/*
 * Checks that WeatherDescriber maps condition ids to the labels of their groups, comparing against
 * the app's own string resources so the test holds in any locale.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvobex.night.lite.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherDescriberTest {

    @Test
    public void conditionIdsMapToTheirGroupsLabels() {
        WeatherDescriber describer = new WeatherDescriber(RuntimeEnvironment.getApplication());
        android.content.Context c = RuntimeEnvironment.getApplication();
        // 211 lies in the 2xx range yet gets lightning, while 200 gets the group's thunderstorm.
        assertEquals(c.getString(R.string.weather_lightning), describer.getWeatherDescription(211, true));
        assertEquals(c.getString(R.string.weather_thunderstorm), describer.getWeatherDescription(200, true));
        // 500 and 501 share a hundred but get different labels.
        assertEquals(c.getString(R.string.weather_sprinkle), describer.getWeatherDescription(500, true));
        assertEquals(c.getString(R.string.weather_rain), describer.getWeatherDescription(501, true));
        assertEquals(c.getString(R.string.weather_fog), describer.getWeatherDescription(741, true));
        // 800 is the one id here whose label depends on the day flag.
        assertEquals(c.getString(R.string.weather_day_sunny), describer.getWeatherDescription(800, true));
        assertEquals(c.getString(R.string.weather_night_clear), describer.getWeatherDescription(800, false));
        // An id outside every mapped group gives an empty string, not an exception.
        assertEquals("", describer.getWeatherDescription(450, true));
    }
}
