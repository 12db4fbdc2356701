/*
 * Both methods trim the text, parse it and turn any exception into 0, so a caller cannot tell a
 * parsed zero from a failure.
 */
package ir.oblenix.clubico.helper;

/**
 * Lenient number parsing: null, empty or malformed text gives 0.
 */
public class HelperNumber {

    public static long getLong(String value) {
        try {
            // " 42 " gives 42; null fails at trim and gives 0, and so does text beyond the range
            // of long.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDouble(String value) {
        try {
            // "2.5" gives 2.5; null or "abc" gives 0.0.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
