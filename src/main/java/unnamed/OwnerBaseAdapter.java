/*
 * Hands the given ChannelOwner to the OwnerBase constructor and adds no behaviour.
 */
package unnamed;

public final class OwnerBaseAdapter extends OwnerBase {

    public OwnerBaseAdapter(ChannelOwner channelOwner) {
        super(channelOwner);
    }
}
