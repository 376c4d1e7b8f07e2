/*
 * Decodes one value from a DecoderInput, using an extension lookup.
 */
package unnamed;

public interface ValueDecoder<T> {
    Object decode(DecoderInput input, ExtensionLookup extensionRegistry);
}
