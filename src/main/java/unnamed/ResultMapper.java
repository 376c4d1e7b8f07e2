package unnamed;

/**
 * Single-method interface mapping one untyped result to another.
 */
public interface ResultMapper {
    Object map(Object result);
}
