package unnamed;

/**
 * Interface with no methods; OwnerBase stores one as its owner.
 */
public interface ChannelOwner {
}
