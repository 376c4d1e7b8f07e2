/*
 * Span stepping by one. isEmpty holds only when first exceeds last, so 3 to 3 holds one value.
 */
package unnamed;

/** The ints from first to last inclusive. */
public final class IntSpan extends SteppedIntSpan {
    public IntSpan(int first, int last) {
        super(first, last, 1);
    }

    public boolean isEmpty() {
        return first > last;
    }
}
