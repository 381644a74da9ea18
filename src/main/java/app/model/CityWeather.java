/*
 * Holds one city's search result and its weather reading, with getters whose names differ from the
 * fields they read: getCity reads name, getLatitude and getLongitude read lat and lon, and getIcon
 * reads weatherIcon.
 */
package app.model;

import java.util.Date;

/**
 * A city found by the weather search, with its current weather.
 */
public class CityWeather {
    public String id;
    public String name;
    public String country;
    public String description;
    public double lat;
    public double lon;
    public String weatherIcon;
    /**
     * The temperature is a string, so any unit or rounding is already applied by whoever sets it.
     */
    public String temperature;
    /**
     * startTime and endTime have getters but no setters, so they are only set through the fields
     * and are otherwise null.
     */
    public Date startTime;
    public Date endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLongitude() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
