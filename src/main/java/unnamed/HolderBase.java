package unnamed;

/**
 * Concrete empty base class with a public no-argument constructor and no state.
 */
public class HolderBase {
    public HolderBase() {}
}
