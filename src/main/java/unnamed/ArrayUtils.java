/*
 * Bounds check for array copies. Only an end index beyond the size throws, so an end equal to the
 * size passes, and start indexes are never checked here.
 */
package unnamed;

public final class ArrayUtils {
    private ArrayUtils() {}

    /** Throws when a copy would end past the array's size. */
    public static void checkCopyRangeEnd(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}
