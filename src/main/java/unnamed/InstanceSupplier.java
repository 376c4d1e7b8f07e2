package unnamed;

/**
 * Single-method interface whose d returns an untyped Object.
 */
public interface InstanceSupplier {
    Object d();
}
