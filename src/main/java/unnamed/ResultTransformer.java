package unnamed;

/**
 * Single-method interface turning one TaskRef into another.
 */
public interface ResultTransformer {
    TaskRef transform(TaskRef task);
}
