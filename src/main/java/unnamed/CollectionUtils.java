/*
 * Turns an array into a set that keeps first-seen order and drops later duplicates, so {b, a, b}
 * gives [b, a].
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** A set of the given elements, in their order. */
    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
