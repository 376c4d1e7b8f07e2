package unnamed;

/**
 * Singleton registrar whose class initialisation wraps a base tag-1 descriptor map in one tag
 * level, numbered 2.
 */
public final class NestedRegistry implements RegistrarContract {
    public static final NestedRegistry INSTANCE = new NestedRegistry();

    static {
        // Builds the tagged field descriptors; the resulting map is not kept.
        PigeonUtils.unmodifiableCopy(DescriptorMaps.of(FieldAnnotation.class, TagDescriptors.freezeAndTag(
                DescriptorMaps.of(FieldAnnotation.class, new TagWrapper(1)), 2)));
    }

    @Override
    public void register(Object loader, Object registry) {
        throw null;
    }
}
