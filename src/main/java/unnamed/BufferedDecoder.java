/*
 * Adds to BaseDecoder a decode step taking a buffer and a DecodeTag.
 */
package unnamed;

public interface BufferedDecoder<T> extends BaseDecoder<T> {
    Object decodeFrom(Object buffer, DecodeTag tag);
}
