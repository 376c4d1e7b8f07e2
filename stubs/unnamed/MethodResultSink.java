package unnamed;

/** Stand-in for Flutter's method result: the reply to one method call. */
public interface MethodResultSink {
    void success(Object result);

    void notImplemented();
}
