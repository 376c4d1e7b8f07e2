package unnamed;

/**
 * Interface with no methods, so implementing it adds only a type.
 */
public interface ChannelMessage {
}
