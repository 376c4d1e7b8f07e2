package unnamed;

import android.app.Activity;

/**
 * Stand-in for the Flutter host activity: an Activity that keeps one method-call handler and
 * hands it each call that the Dart side invokes.
 */
public class BaseActivity extends Activity {

    /** Answers one method call from the Dart side. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCallData call, MethodResultSink result);
    }

    private MethodCallHandler methodCallHandler;

    public final void setMethodCallHandler(MethodCallHandler handler) {
        this.methodCallHandler = handler;
    }

    /** The Dart side's call: handed to the registered handler, or notImplemented without one. */
    public final void invokeMethod(MethodCallData call, MethodResultSink result) {
        if (methodCallHandler == null) {
            result.notImplemented();
            return;
        }
        methodCallHandler.onMethodCall(call, result);
    }
}
