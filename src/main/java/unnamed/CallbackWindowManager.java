/*
 * Passes a WindowManager and a ChannelCallback straight to the WindowManagerDelegate constructor,
 * adding nothing.
 */
package unnamed;

import android.view.WindowManager;

public final class CallbackWindowManager extends WindowManagerDelegate {

    public CallbackWindowManager(WindowManager windowManager, ChannelCallback callback) {
        super(windowManager, callback);
    }
}
