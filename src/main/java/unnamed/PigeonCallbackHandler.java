/*
 * Holds static helpers that build message strings or throw exceptions, plus one object that acts
 * as executor provider, identity result transformer and channel reply handler. variant picks the
 * channel named in connection errors: 8 names WebChromeClient.onHideCustomView, and any other
 * value names WebViewClient.onReceivedClientCertRequest. A reply list with more than one element
 * is reported as an error. A shorter list counts as success. Any non-list reply is reported as a
 * channel error.
 */
package unnamed;

import com.google.firebase.concurrent.ExecutorsRegistrar;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;

public final class PigeonCallbackHandler implements ExecutorProvider, MessageChannel.ReplyHandler, ResultTransformer {
    public final int variant;

    public PigeonCallbackHandler(int variant) {
        this.variant = variant;
    }

    /**
     * Joins prefix, cause, method and api in that order, with no separators.
     */
    public static String buildMessage(String prefix, Throwable cause, String method, String api) {
        return new StringBuilder(prefix).append(cause).append(method).append(api).toString();
    }

    public static StringBuilder newStringBuilder(String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(middle).append(suffix);
    }

    /**
     * The copied map is wrapped and dropped; only the wrapper holding count is returned.
     */
    public static IntWrapper newUnmodifiableWrapper(HashMap map, int count) {
        Collections.unmodifiableMap(new HashMap(map));
        return new IntWrapper(count);
    }

    /**
     * Always throws. Callers still write return after it, since the method is declared void.
     */
    public static void throwIllegalArgumentWithValue(Object value, String prefix) {
        throw new IllegalArgumentException(
                new StringBuilder(prefix).append(value).toString()
        );
    }

    public static void throwIllegalArgument(String msg) {
        throw new IllegalArgumentException(msg);
    }

    /**
     * Joins message, index, type, size and cls in that order into the exception text.
     */
    public static void throwIndexOutOfBounds(String message, int index, Object type, int size, Object cls) {
        throw new IndexOutOfBoundsException(
                new StringBuilder(message).append(index).append(type).append(size).append(cls).toString()
        );
    }

    /**
     * Takes the throwable out of the Result, which is null on success, and logs it with the source
     * and reason.
     */
    public static void reportFailure(Result result, String source, Object reason) {
        Throwable throwable = Result.exceptionOrNull_impl(result.unbox_impl());
        ResultLogger.log(source, reason, throwable);
    }

    public static void throwIllegalStateWithValue(Object value, String prefix) {
        throw new IllegalStateException(
                new StringBuilder(prefix).append(value).toString()
        );
    }

    public static void throwIllegalState(String msg) {
        throw new IllegalStateException(msg);
    }

    @Override
    public TaskRef transform(TaskRef param) {
        return param;
    }

    @Override
    public Object provide(ProviderContext params) {
        // Ignores params and returns what ExecutorsRegistrar.a.get() yields.
        return ExecutorsRegistrar.a.get();
    }

    @Override
    public void reply(Object obj) {
        switch (variant) {
            case 8: {
                // An error reply carries code, message and details at indices 0, 1 and 2.
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        FlutterError error = new FlutterError(code, message, details);
                        ErrorReporter.report(error);
                        return;
                    }
                    // A list of 0 or 1 elements counts as success; the boxed Unit result is built
                    // and not kept.
                    Result.box_impl(Result.constructor_impl(Unit.INSTANCE));
                    return;
                }
                // A reply that is not a list, null included, is reported as a channel error for
                // this channel, with empty details.
                FlutterError error = new FlutterError(
                        "channel-error",
                        "Unable to establish connection on channel: '" +
                                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onHideCustomView" +
                                "'.",
                        "");
                ErrorReporter.report(error);
                return;
            }
            default: {
                if (obj instanceof List) {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        String code = (String) list.get(0);
                        String message = (String) list.get(1);
                        String details = (String) list.get(2);
                        FlutterError error = new FlutterError(code, message, details);
                        ErrorReporter.report(error);
                        return;
                    }
                    Result.box_impl(Result.constructor_impl(Unit.INSTANCE));
                    return;
                }
                // This branch runs for every variant but 8 and names the client-certificate
                // channel.
                FlutterError error = new FlutterError(
                        "channel-error",
                        "Unable to establish connection on channel: '" +
                                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest" +
                                "'.",
                        "");
                ErrorReporter.report(error);
                return;
            }
        }
    }

    public PigeonCallbackHandler(ResultMapper mapper, int variant) {
        this.variant = variant;
    }
}
