package app.model;

/**
 * Common type of the rows the lists show: channels, movies, series, episodes and trailers.
 */
public interface ListItem {
}
