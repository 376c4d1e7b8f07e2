/*
 * Immutable int holder; ProviderFactory stores one as a map value.
 */
package unnamed;

/** A wrapped int tag. */
public final class InstanceCreator {
    public final int value;

    public InstanceCreator(int value) {
        this.value = value;
    }
}
