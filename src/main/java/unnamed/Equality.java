/*
 * Delegates to Checks.areEqual, so two nulls count as equal.
 */
package unnamed;

public final class Equality {
    private Equality() {}

    public static boolean equal(Object first, Object second) {
        return Checks.areEqual(first, second);
    }
}
