package unnamed;

/**
 * Callback that receives a single int value.
 */
public interface IntCallbackTarget {
    void onValue(int value);
}
