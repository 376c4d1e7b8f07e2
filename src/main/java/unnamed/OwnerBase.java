/*
 * Base class that stores a ChannelOwner in a public final field.
 */
package unnamed;

/** Keeps the owner that it is given. */
public class OwnerBase {
    public final ChannelOwner owner;

    public OwnerBase(ChannelOwner owner) {
        this.owner = owner;
    }
}
