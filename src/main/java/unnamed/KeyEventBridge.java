/*
 * Non-instantiable holder for PendingEvent, which records a boxed event id that may be null.
 */
package unnamed;

public final class KeyEventBridge {
    private KeyEventBridge() {}

    /** A key event waiting for its reply. */
    public static final class PendingEvent {
        public final Long id;

        public PendingEvent(Long id) {
            this.id = id;
        }
    }
}
