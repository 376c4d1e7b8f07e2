/*
 * d() returns a new ResultCallback(0, null) on every call, and unsupported() always throws
 * UnsupportedOperationException.
 */
package unnamed;

public final class ContainerFactory implements io.flutter.view.a.f, InstanceSupplier {

    public static void unsupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object d() {
        return new ResultCallback(0, null);
    }
}
