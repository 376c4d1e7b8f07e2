/*
 * Base class storing a WindowManager and a ChannelCallback in public final fields, as given, null
 * included.
 */
package unnamed;

import android.view.WindowManager;

/** Keeps the window manager and the callback that it is given. */
public class WindowManagerDelegate {
    public final WindowManager windowManager;
    public final ChannelCallback callback;

    public WindowManagerDelegate(WindowManager windowManager, ChannelCallback callback) {
        this.windowManager = windowManager;
        this.callback = callback;
    }
}
