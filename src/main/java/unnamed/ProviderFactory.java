/*
 * Builds a new mutable one-entry HashMap from a class key to an InstanceCreator; the caller may
 * add entries.
 */
package unnamed;

import java.util.HashMap;

public final class ProviderFactory {
    private ProviderFactory() {}

    /** A map of the one entry. */
    public static HashMap<Class<?>, Object> provide(Class<?> key, InstanceCreator value) {
        HashMap<Class<?>, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
