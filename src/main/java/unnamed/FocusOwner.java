package unnamed;

/**
 * Callback receiving an integer focus change code.
 */
public interface FocusOwner {
    void handleFocusChange(int focusChange);
}
