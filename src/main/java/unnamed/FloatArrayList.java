/*
 * Wraps a float array as a List<Float> without copying it, so later writes to the array show
 * through. Each get boxes the value, and an out-of-range index throws from the array access.
 */
package unnamed;

import java.util.AbstractList;

/** A read-only List view of a float array. */
public final class FloatArrayList extends AbstractList<Float> {
    private final float[] values;

    public FloatArrayList(float[] values) {
        this.values = values;
    }

    @Override
    public Float get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
