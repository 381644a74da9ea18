package app.util;

import java.util.Calendar;
import java.util.Date;

import app.model.CityWeather;

public class AvailabilityChecker {

    public static boolean isDaytime(CityWeather city, Calendar calendar) {
        Date startTime = city.getStartTime();
        Date endTime = city.getEndTime();

        // Check if start and end times are null, and if so, apply the default rule
        if (startTime == null || endTime == null) {
            // Use default availability hours (from 7 AM up to 8 PM)
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours 7 through 19 of the passed calendar count as available. From 20:00 until 07:00
            // does not.
            return currentHour >= 7 && currentHour < 20;
        } else {
            // Create a Date object with the passed time and compare with start and end times of the city
            Date now = calendar.getTime();
            // Uses the passed calendar's time with both bounds exclusive, so exactly at the start
            // or end counts as unavailable.
            return now.after(city.getStartTime()) && now.before(city.getEndTime());
        }
    }
}
