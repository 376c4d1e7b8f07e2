/*
 * Main-thread runnable chosen by kind. Only kind 3 acts, pushing a visualizer's previous levels to
 * its event sink.
 */
package unnamed;

/** Runnable posted to the main thread; kind 3 sends an AudioVisualizer's levels to its listener. */
public final class PostAction implements Runnable {
    public final int kind;
    public final Object target;

    public PostAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        if (kind == 3) {
            AudioVisualizer visualizer = (AudioVisualizer) target;
            EventChannel.RequestHandler.EventSink sink = visualizer.eventSink;
            // With no listener attached, the sink is null and the levels are dropped.
            if (sink != null) {
                sink.success(visualizer.previousLevels);
            }
        }
    }
}
