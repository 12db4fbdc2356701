package ir.oblenix.clubico.helper;

/**
 * Splits a count of minutes into hours and the remaining minutes.
 */
public class HelperDate {

    public static int getHourFromMinutes(int minutes) {
        // Rounds toward zero, e.g. 135 gives 2.
        return minutes / 60;
    }

    public static int getMinFromMinutes(int minutes) {
        // 135 gives 15. A negative count gives a negative remainder, e.g. -75 gives -15.
        return minutes % 60;
    }
}
