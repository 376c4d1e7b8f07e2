/*
 * Exposes one shared IChannel instance. Its handle method casts its two arguments to
 * ChannelMessage and ResultSink and then raises a NullPointerException instead of replying.
 */
package unnamed;

public final class ChannelRegistrar implements IChannel {

    public static final ChannelRegistrar INSTANCE = new ChannelRegistrar();

    static {
        PigeonUtils.unmodifiableCopy(ProviderFactory.provide(MessageCodec.class, new InstanceCreator(1)));
    }

    // Not supported: always throws.
    @Override
    public final void handle(Object holder, Object result) {
        ChannelMessage message = (ChannelMessage) holder;
        ResultSink sink = (ResultSink) result;
        throw null;
    }
}
