package unnamed;

/**
 * Interface with no methods; WindowManagerDelegate keeps one as its callback.
 */
public interface ChannelCallback {
}
