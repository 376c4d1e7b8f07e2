/*
 * Holds a singleton. Its static initializer builds field-annotation maps nested five levels deep,
 * each wrapped by freezeAndTag with tags 2 through 5 around an innermost wrapper of 1. The final
 * map is discarded. register throws a NullPointerException through throw null.
 */
package unnamed;

public final class QuadNestedRegistry implements RegistrarContract {
    public static final QuadNestedRegistry INSTANCE = new QuadNestedRegistry();

    static {
        // Builds the tagged field descriptors; the resulting map is not kept.
        PigeonUtils.unmodifiableCopy(DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                        DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                                DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                                        DescriptorMaps.of(FieldAnnotation.class, new TagWrapper(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public void register(Object loader, Object registry) {
        throw null;
    }
}
