/*
 * Logs a FlutterError at error level under the tag FlutterError, formatted as code, message, then
 * details.
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {}

    /** Writes the error's code, message and details to the log. */
    public static void report(FlutterError error) {
        Log.e("FlutterError", error.code + ": " + error.getMessage() + " (" + error.details + ")");
    }
}
