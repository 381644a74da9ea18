/*
 * Checks AvailabilityChecker.isDaytime for a CityWeather whose times are not set.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

import app.model.CityWeather;

public class AvailabilityCheckerTest {

    /**
     * Only the hour is set, so minutes and seconds stay those of now.
     */
    private static Calendar at(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar;
    }

    @Test
    public void withoutTimesHoursSevenToNineteenCount() {
        CityWeather city = new CityWeather();
        // 6 and 20 are out and 7 and 19 are in, so both ends of the range count as day.
        assertEquals(false, AvailabilityChecker.isDaytime(city, at(6)));
        assertEquals(true, AvailabilityChecker.isDaytime(city, at(7)));
        assertEquals(true, AvailabilityChecker.isDaytime(city, at(19)));
        assertEquals(false, AvailabilityChecker.isDaytime(city, at(20)));
    }
}
