package app.util;

public class ParseUtils {

    /** A rating as whole-number text; anything unparseable gives "0". */
    public static String parseRating(String value) {
        try {
            return String.valueOf(Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return "0";
        }
    }
}
