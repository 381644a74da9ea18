package app.model;

/**
 * The "main" block of an OpenWeather response, read with Gson.
 */
public class WeatherMain {
    public float temp;

    public float getTemp() {
        return temp;
    }
}
