package unnamed;

/** Stand-in for Flutter's method call: the method name and its arguments from the Dart side. */
public final class MethodCallData {
    public final String method;
    public final Object arguments;

    public MethodCallData(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
