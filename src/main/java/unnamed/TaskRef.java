package unnamed;

/**
 * Interface with no methods, handed through ResultTransformer.
 */
public interface TaskRef {
}
