/*
 * Returns a TagWrapper of the tag after calling PigeonUtils.unmodifiableCopy on the map and
 * ignoring that result.
 */
package unnamed;

import java.util.HashMap;

public final class TagDescriptors {
    private TagDescriptors() {}

    /** Like PigeonCallbackHandler.newUnmodifiableWrapper: the frozen copy is discarded, the tag wrapped. */
    public static TagWrapper freezeAndTag(HashMap map, int tag) {
        PigeonUtils.unmodifiableCopy(map);
        return new TagWrapper(tag);
    }
}
