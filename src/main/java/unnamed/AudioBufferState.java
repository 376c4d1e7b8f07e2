/*
 * Per-format working state for the audio visualizer. configure replaces the FFT and both byte
 * buffers and clears the byte count and spectrum, so it must run before those fields are read.
 * Calling it again drops whatever was buffered.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The visualizer's FFT and buffers for one input format. */
public final class AudioBufferState {
    public FftEngine fft;
    public AudioFormat inputAudioFormat;
    public ByteBuffer monoBuffer;
    /**
     * Both sample arrays are sized 512 to match the FFT's point count and are never reallocated.
     */
    public final float[] floatSamples = new float[512];
    public final short[] shortSamples = new short[512];
    public ByteBuffer srcBuffer;
    public int bufferedBytes;
    public float[] spectrum;

    /**
     * Makes the 512-point FFT and buffers for the format: the mono buffer fits one 10 ms frame
     * (WebRTC's frame size), the source buffer a 1024-byte block plus one such frame.
     */
    public void configure(AudioFormat format) {
        inputAudioFormat = format;
        // The channel count is not used, so this is one channel's frame. For example, 48000 Hz at
        // 16 bits gives 480 samples of 2 bytes, which is 960 bytes. Integer division drops
        // fractions, so 22050 Hz gives 220 samples.
        int frameBytes = format.sampleRate / 100 * (format.bitsPerSample / 8);
        monoBuffer = ByteBuffer.allocate(frameBytes).order(ByteOrder.nativeOrder());
        // At 48000 Hz and 16 bits this is 1024 + 960 = 1984 bytes.
        srcBuffer = ByteBuffer.allocate(1024 + frameBytes).order(ByteOrder.nativeOrder());
        bufferedBytes = 0;
        spectrum = null;
        fft = new FftEngine(512);
    }
}
