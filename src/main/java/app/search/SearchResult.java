/*
 * Search outcomes: handleOutput stays quiet on OK and toasts the rest.
 */
package app.search;

public enum SearchResult {
    OK, CITY_NOT_FOUND, JSON_EXCEPTION
}
