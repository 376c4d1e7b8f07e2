package unnamed;

/**
 * Interface with no methods, serving only as a type.
 */
public interface ResultSink {
}
