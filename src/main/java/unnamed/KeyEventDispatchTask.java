/*
 * Captures a key event, its pending-event record and a down time. When run, it calls dispatch with
 * false, the pending event's id, that down time and the key event's own event time.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventDispatchTask implements Runnable {
    public final KeyEvent keyEvent;
    public final KeyDispatcher dispatcher;
    public final KeyEventBridge.PendingEvent pendingEvent;
    public final long downTime;

    public KeyEventDispatchTask(KeyDispatcher dispatcher, KeyEventBridge.PendingEvent pendingEvent, long downTime, KeyEvent keyEvent) {
        super();
        this.dispatcher = dispatcher;
        this.pendingEvent = pendingEvent;
        this.downTime = downTime;
        this.keyEvent = keyEvent;
    }

    @Override
    public final void run() {
        dispatcher.dispatch(false, pendingEvent.id, downTime, keyEvent.getEventTime());
    }
}
