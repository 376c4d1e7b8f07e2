/*
 * Singleton empty list. size is always zero and every get throws. AbstractList's defaults reject
 * add, set and remove, so the list can never gain elements.
 */
package unnamed;

import java.util.AbstractList;

/** The shared empty, read-only list. */
public final class EmptyReadOnlyList extends AbstractList<Object> {
    public static final EmptyReadOnlyList INSTANCE = new EmptyReadOnlyList();

    private EmptyReadOnlyList() {}

    @Override
    public Object get(int index) {
        // Even index 0 throws, since there is never an element.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
