/*
 * Supplier that builds a new main-looper Handler on every get; a HandlerHolder around it would
 * make only one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Makes a Handler on the main looper. */
public final class MainHandlerFactory implements java.util.function.Supplier<Handler> {
    @Override
    public Handler get() {
        return new Handler(Looper.getMainLooper());
    }
}
