/*
 * Writes an error log line reading Failed plus the reason, with the throwable's stack trace
 * attached.
 */
package unnamed;

import android.util.Log;

public final class ResultLogger {
    private ResultLogger() {}

    /** Logs a failed result under its source, with the reason as context. */
    public static void log(String source, Object reason, Throwable throwable) {
        Log.e(source, "Failed: " + reason, throwable);
    }
}
