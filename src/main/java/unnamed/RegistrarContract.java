package unnamed;

/**
 * Callback taking a loader and a registry, both untyped.
 */
public interface RegistrarContract {
    void register(Object loader, Object registry);
}
