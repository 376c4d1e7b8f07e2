/*
 * Captures an int and a target, and when run passes the value to target.onValue.
 */
package unnamed;

public final class IntCallbackTask implements Runnable {
    public final int value;
    public final IntCallbackTarget target;

    public IntCallbackTask(IntCallbackTarget target, int value) {
        super();
        this.value = value;
        this.target = target;
    }

    @Override
    public final void run() {
        target.onValue(value);
    }
}
