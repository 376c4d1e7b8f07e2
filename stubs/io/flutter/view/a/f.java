package io.flutter.view.a;

/** Stand-in for a Flutter interface: supplies an instance. */
public interface f {
    Object d();
}
