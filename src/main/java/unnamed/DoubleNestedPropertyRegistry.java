/*
 * Holds a singleton. Its static initializer builds property-annotation maps nested three levels
 * deep, tagged 1, 2 and 3, and then discards them. register throws a NullPointerException through
 * throw null.
 */
package unnamed;

public final class DoubleNestedPropertyRegistry implements RegistrarContract {
    public static final DoubleNestedPropertyRegistry INSTANCE = new DoubleNestedPropertyRegistry();

    static {
        // Builds the tagged property descriptors; the resulting map is not kept.
        PigeonUtils.unmodifiableCopy(PropertyMaps.of(PropertyAnnotation.class, PigeonCallbackHandler.newUnmodifiableWrapper(
                PropertyMaps.of(PropertyAnnotation.class, PigeonCallbackHandler.newUnmodifiableWrapper(
                        PropertyMaps.of(PropertyAnnotation.class, new IntWrapper(1)), 2)), 3)));
    }

    @Override
    public void register(Object loader, Object registry) {
        throw null;
    }
}
