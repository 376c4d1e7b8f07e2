/*
 * Arithmetic progression whose stored last is snapped to the final value the step actually
 * reaches. An empty span keeps the given last.
 */
package unnamed;

/** The ints from first toward last by step; last is the last value that the progression reaches. */
public class SteppedIntSpan {
    public final int first;
    public final int last;
    public final int step;

    public SteppedIntSpan(int first, int last, int step) {
        this.first = first;
        this.step = step;
        this.last = lastReached(first, last, step);
    }

    /** For example 0 to 9 by 2 reaches 8, and 9 down to 0 by -2 reaches 1. */
    private static int lastReached(int first, int last, int step) {
        if (step > 0) {
            // Long arithmetic keeps last - first from overflowing near the int limits. For
            // example, 1 to 10 by 3 has remainder 0 and keeps 10, while first >= last returns last
            // unchanged.
            return first >= last ? last : last - Math.floorMod((long) last - first, step);
        }
        // A step of zero reaches this branch and makes floorMod divide by zero, which throws
        // ArithmeticException.
        return first <= last ? last : last + Math.floorMod((long) first - last, -step);
    }
}
