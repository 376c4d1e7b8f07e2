/*
 * Holds a singleton. Its static initializer builds field-annotation maps nested three levels deep,
 * tagged 1, 2 and 3 by freezeAndTag, and discards the result. register throws a
 * NullPointerException.
 */
package unnamed;

public final class DoubleNestedRegistry implements RegistrarContract {
    public static final DoubleNestedRegistry INSTANCE = new DoubleNestedRegistry();

    static {
        // Builds the tagged field descriptors; the resulting map is not kept.
        PigeonUtils.unmodifiableCopy(DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                        DescriptorMaps.of(FieldAnnotation.class, new TagWrapper(1)), 2)), 3)));
    }

    @Override
    public void register(Object loader, Object registry) {
        throw null;
    }
}
