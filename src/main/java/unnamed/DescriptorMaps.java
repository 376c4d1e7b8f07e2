/*
 * Builds a new mutable HashMap holding one class key mapped to a TagWrapper; the caller may add
 * more entries.
 */
package unnamed;

import java.util.HashMap;

public final class DescriptorMaps {
    private DescriptorMaps() {}

    /** A map of the one entry. */
    public static HashMap<Class<?>, Object> of(Class<?> key, TagWrapper value) {
        HashMap<Class<?>, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
