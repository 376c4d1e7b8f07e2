/*
 * Lazily built, cached value. get is synchronized, so concurrent first calls run the factory once
 * between them.
 */
package unnamed;

import java.util.function.Supplier;

/** Makes its value from the factory on first use and keeps it. */
public final class HandlerHolder<T> {
    private final Supplier<T> factory;
    private T value;

    public HandlerHolder(Supplier<T> factory) {
        this.factory = factory;
    }

    public synchronized T get() {
        // A factory that returns null leaves value null, so the next get calls the factory again.
        if (value == null) {
            value = factory.get();
        }
        return value;
    }
}
