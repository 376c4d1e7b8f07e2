/*
 * Holds static helpers for reading an inset, joining strings and throwing exceptions, plus an
 * instance that supplies maps and handles replies. Replies are handled for the
 * WebViewClient.doUpdateVisitedHistory channel. A list with more than one element is reported as
 * an error built from its first three items. A shorter list counts as success. Anything else is
 * reported as a channel error.
 */
package unnamed;

import android.graphics.Insets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Result;
import kotlin.Unit;

public final class PigeonUtils implements MapSupplier, MessageChannel.ReplyHandler {
    public static int getInsetTop(Insets insets) {
        return insets.top;
    }

    public static String concat3(String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(middle).append(suffix).toString();
    }

    public static void throwArgumentError(Object value, Object detail) {
        // The leading "" forces string joining, so null parts appear as "null".
        throw new IllegalArgumentException("" + value + detail);
    }

    public static void throwIllegalState(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwRuntimeWithCause(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    /**
     * Builds an unmodifiable copy and drops it; the passed map itself is left as is.
     */
    public static void unmodifiableCopy(HashMap map) {
        Collections.unmodifiableMap(new HashMap(map));
    }

    @Override
    public Object create() {
        // Returns a new map on each call, so no two callers share one.
        return new ConcurrentHashMap<>();
    }

    @Override
    public void reply(Object obj) {
        if (obj instanceof List) {
            List list = (List) obj;
            // Reads code, message and details from indices 0, 1 and 2 to build the reported error.
            if (list.size() > 1) {
                String code = (String) list.get(0);
                String message = (String) list.get(1);
                String details = (String) list.get(2);
                FlutterError error = new FlutterError(code, message, details);
                ErrorReporter.report(error);
                return;
            }
            // Zero or one element counts as success; the boxed Unit result is not kept.
            Result.box_impl(Result.constructor_impl(Unit.INSTANCE));
            return;
        }
        // A non-list reply, null included, means the channel could not be reached, so this
        // channel's name is reported with empty details.
        FlutterError error = new FlutterError(
                "channel-error",
                "Unable to establish connection on channel: '" +
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory" +
                        "'.",
                "");
        ErrorReporter.report(error);
    }
}
