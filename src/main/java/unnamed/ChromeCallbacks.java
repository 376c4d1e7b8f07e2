package unnamed;

public final class ChromeCallbacks {
    private ChromeCallbacks() {}

    public static final class ChannelTemplate {
        /** Read through a null reference by the reply handlers, so it is static. */
        public static int fallback;
    }
}
