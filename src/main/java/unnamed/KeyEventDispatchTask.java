package unnamed;

import android.view.KeyEvent;

/**
 * Runnable that dispatches a pending key event, using a down time fixed at construction.
 */
public final class KeyEventDispatchTask implements Runnable {
    public final KeyEvent keyEvent;
    public final KeyDispatcher dispatcher;
    public final KeyEventBridge.PendingEvent pendingEvent;
    public final long downTime;

    public KeyEventDispatchTask(KeyDispatcher dispatcher, KeyEventBridge.PendingEvent pendingEvent, long duration, KeyEvent keyEvent) {
        super();
        this.dispatcher = dispatcher;
        this.pendingEvent = pendingEvent;
        this.downTime = duration;
        this.keyEvent = keyEvent;
    }

    @Override
    public final void run() {
        Long eventId = pendingEvent.id;
        long start = downTime;
        long now = keyEvent.getEventTime();
        // The event time is read when the task runs, not when it is created.
        dispatcher.dispatch(false, eventId, start, now);
    }
}
