/*
 * Stands in a long handle for a real FFT. Construction stores the point count directly, so
 * configure's 512 yields handle 512.
 */
package unnamed;

/** A real FFT of a fixed size, named by the handle that NoiseNativeBridge.real takes. */
public final class FftEngine {
    public final long nativeHandle;

    /** The bridge keeps no configuration of its own, so the handle is the point count. */
    public FftEngine(int size) {
        this.nativeHandle = size;
    }
}
