package unnamed;

/**
 * Callback taking a holder object and a result, both untyped.
 */
public interface IChannel {
    void handle(Object holder, Object result);
}
