package unnamed;

/** Stand-in for the Flutter engine's event channel: a named stream of events to the Dart side. */
public final class EventChannel {

    /** Starts and stops the stream when the Dart side listens and cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventListener listener);

        void onCancel(Object arguments);
    }

    /** What the Dart side listens with. */
    public interface EventListener {
    }

    public interface RequestHandler {
        /** The listener that onListen receives: each event goes to the Dart side. */
        interface EventSink extends EventListener {
            void success(Object event);
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }
}
