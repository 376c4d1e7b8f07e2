/*
 * Immutable PCM format of bit depth, sample rate and channel count, stored as given with no range
 * checks.
 */
package unnamed;

/** PCM format of an audio frame. */
public final class AudioFormat {
    public final int bitsPerSample;
    public final int sampleRate;
    public final int channelCount;

    public AudioFormat(int bitsPerSample, int sampleRate, int channelCount) {
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
