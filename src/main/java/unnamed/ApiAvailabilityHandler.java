/*
 * Shows a platform notification when the availability check fails in a way the user can fix. When
 * message 1 arrives, it checks availability against the required version. For results 1, 2, 3 or
 * 9, it builds an error-resolution intent, wraps it in a PendingIntent and hands both to
 * notifyError. Any other message is logged and dropped, and any other result does nothing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

@SuppressLint({"HandlerLeak"})
public final class ApiAvailabilityHandler extends LooperHandler {
    public final ApiAvailabilityApi apiAvailability;
    public final Context appContext;

    public ApiAvailabilityHandler(ApiAvailabilityApi api, Context context) {
        // Uses the calling thread's looper, or the main looper when that thread has none, so the
        // constructor also works on a plain background thread.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.apiAvailability = api;
        // Stores the application context, not the one passed in, so the handler holds no
        // short-lived context.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        int what = msg.what;
        if (what != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
            return;
        }
        ApiAvailabilityApi api = this.apiAvailability;
        Context context = this.appContext;
        int result = api.checkAvailability(context, ApiAvailabilityCodes.playServicesVersion);
        switch (result) {
            case 1:
            case 2:
            case 3:
            case 9:
                Intent intent = api.getErrorResolutionIntent(context, result, "n");
                PendingIntent pending = null;
                // When no resolution intent exists, notifyError is still called, with a null
                // PendingIntent.
                if (intent != null) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing
                    // PendingIntent gets its extras replaced instead of a second one being made.
                    pending = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                api.notifyError(context, result, pending);
                return;
            default:
                return;
        }
    }
}
