/*
 * Integer range helpers: an inclusive span builder and a clamp.
 */
package unnamed;

public final class RangeUtils {
    private RangeUtils() {}

    /** a to b inclusive. */
    public static IntSpan rangeTo(int a, int b) {
        return new IntSpan(a, b);
    }

    public static int clamp(int value, int min, int max) {
        // Values below min give min, and others are capped at max, so clamp(12, 0, 10) gives 10.
        // If min exceeds max, anything below min returns min.
        return value < min ? min : Math.min(value, max);
    }
}
