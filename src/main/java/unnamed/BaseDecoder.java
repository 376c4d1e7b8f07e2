package unnamed;

/**
 * Generic interface with no methods; only its type parameter distinguishes uses.
 */
public interface BaseDecoder<T> {
}
