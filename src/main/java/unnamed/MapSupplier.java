package unnamed;

/**
 * Factory interface whose create returns an untyped Object.
 */
public interface MapSupplier {
    Object create();
}
