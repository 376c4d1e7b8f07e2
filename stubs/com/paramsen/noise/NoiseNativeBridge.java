package com.paramsen.noise;

/**
 * Stand-in for the native FFT library (not served): a real discrete Fourier transform in Java.
 */
public final class NoiseNativeBridge {
    public static final NoiseNativeBridge a = new NoiseNativeBridge();

    private NoiseNativeBridge() {}

    /**
     * Real DFT of src into dst as (re, im) pairs for bins 0 to n/2; dst holds src.length + 2
     * values. The handle names the FFT configuration, which this stand-in does not need.
     */
    public void real(float[] src, float[] dst, long handle) {
        int n = src.length;
        // Each bin is summed directly over all samples, so the cost grows with the square of the
        // length, where the library's native code runs an FFT.
        for (int k = 0; k <= n / 2; k++) {
            double re = 0, im = 0;
            for (int t = 0; t < n; t++) {
                double angle = 2 * Math.PI * k * t / n;
                re += src[t] * Math.cos(angle);
                im -= src[t] * Math.sin(angle);
            }
            dst[2 * k] = (float) re;
            dst[2 * k + 1] = (float) im;
        }
    }
}
