package unnamed;

/**
 * Callback reporting whether a key event was handled, with its id and times.
 */
public interface KeyDispatcher {
    void dispatch(boolean handled, Long eventId, long downTime, long eventTime);
}
