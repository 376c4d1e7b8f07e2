/*
 * Builds a new mutable HashMap with one class key mapped to an IntWrapper.
 */
package unnamed;

import java.util.HashMap;

public final class PropertyMaps {
    private PropertyMaps() {}

    /** A map of the one entry. */
    public static HashMap<Class<?>, Object> of(Class<?> key, IntWrapper value) {
        HashMap<Class<?>, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
