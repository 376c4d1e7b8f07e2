package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger: it keeps each event channel's stream
 * handler by channel name, and the Dart side (an example or a test) listens and cancels through it.
 */
public class BinaryMessenger {
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** The Dart side starts listening on a channel; events reach the sink. */
    public void listen(String channel, Object arguments, EventChannel.RequestHandler.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    /** The Dart side stops listening on a channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
