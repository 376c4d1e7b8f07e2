/*
 * Single-method interface yielding an untyped Object from a ProviderContext.
 */
package unnamed;

public interface ExecutorProvider {
    Object provide(ProviderContext context);
}
