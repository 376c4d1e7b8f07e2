package unnamed;

public final class ClientCallbacks {
    private ClientCallbacks() {}

    public static final class ChannelDefaults {
        /** Read through a null reference by the reply handlers, so it is static. */
        public static int defaultValue;
    }
}
