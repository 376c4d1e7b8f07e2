package unnamed;

/** Stand-in for Flutter's message channel. */
public final class MessageChannel {
    private MessageChannel() {}

    /** Receives the Dart side's reply to one message. */
    public interface ReplyHandler {
        void reply(Object reply);
    }
}
