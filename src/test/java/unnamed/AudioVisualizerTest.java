/*
 * Tests AudioVisualizer by feeding it synthetic PCM through a fake WebRTC track and collecting the
 * float level arrays it sends on its event channel. Track keeps the sinks the visualizer
 * registers. play builds one 10 ms frame, hands it to every sink, then idles the main looper so
 * the events arrive before the assertions. At 48 kHz a frame holds 480 samples, so the first event
 * comes only after the second frame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.AudioTrackSink;

@RunWith(RobolectricTestRunner.class)
public class AudioVisualizerTest {
    /** 22 bins of 48 kHz / 512: a whole number of cycles in every block, in bar 4 of 8. */
    static final double BAR4_TONE = 22 * 48000 / 512.0;

    /** Plays the WebRTC track: keeps its sinks and hands them 10 ms frames of 16-bit PCM. */
    static final class Track implements TrackWrapper {
        /**
         * Every visualizer built on this track receives frames through this list, so one play
         * feeds all the listeners in a test.
         */
        final List<AudioTrackSink> sinks = new ArrayList<>();
        final BinaryMessenger messenger = new BinaryMessenger();
        /**
         * A running sample index across frames, so a tone continues without a phase jump from one
         * frame to the next.
         */
        long sample;

        /**
         * The id forms the -mic- part of the event channel name that listen subscribes to.
         */
        @Override public String id() { return "mic"; }

        @Override public void addSink(AudioTrackSink sink) { sinks.add(sink); }

        /** A visualizer on this track whose levels the Dart side collects. */
        List<float[]> listen(int bars, boolean mirrored, boolean smoothing, String channel) {
            List<float[]> events = new ArrayList<>();
            new AudioVisualizer(bars, mirrored, smoothing, this, messenger, channel);
            // The subscription uses the same channel suffix given to the visualizer, and each
            // event is a float array with one level per bar.
            messenger.listen("io.livekit.audio.visualizer/eventChannel-mic-" + channel, null,
                event -> events.add((float[]) event));
            return events;
        }

        /** One 10 ms frame: a tone (amplitude 0 is silence) on channel 0, a second tone on the others. */
        void play(double hz, double amplitude, int rate, int channels, double otherHz) {
            // rate / 100 samples per channel make 10 ms: 480 at 48 kHz and 160 at 16 kHz.
            int frames = rate / 100;
            // Two bytes for each 16-bit sample in each channel, interleaved, in native byte order.
            ByteBuffer pcm = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.nativeOrder());
            for (int i = 0; i < frames; i++, sample++) {
                for (int c = 0; c < channels; c++) {
                    double f = c == 0 ? hz : otherHz;
                    // The sine is scaled to the 16-bit range, so amplitude 0.2 peaks near 6553.
                    pcm.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * f * sample / rate)));
                }
            }
            // flip sets the limit to the written length and rewinds, so sinks read the frame from
            // its start.
            pcm.flip();
            // Each sink gets its own duplicate so one reader's position cannot move another's. A
            // duplicate is big-endian, hence the order call.
            for (AudioTrackSink sink : sinks) sink.onData(pcm.duplicate().order(ByteOrder.nativeOrder()), 16, rate, channels, frames, 0);
            // Runs what the visualizer posted to the main thread, so the events are already in the
            // list when play returns.
            shadowOf(Looper.getMainLooper()).idle();
        }

        void play(double hz, double amplitude) {
            play(hz, amplitude, 48000, 1, 0);
        }
    }

    /**
     * Only the given bar may exceed 0.5, and every other bar must stay under 0.01.
     */
    private static void assertOnlyBar(int bar, float[] levels) {
        for (int i = 0; i < levels.length; i++) {
            assertTrue("bar " + i + " = " + levels[i], i == bar ? levels[i] > 0.5f : levels[i] < 0.01f);
        }
    }

    @Test
    public void aToneLightsItsBarAndSilenceGivesZeros() {
        Track track = new Track();
        List<float[]> events = track.listen(8, false, false, "a");
        track.play(BAR4_TONE, 0.2);
        // One 480-sample frame is not yet enough, so nothing has been sent.
        assertEquals(0, events.size());
        track.play(BAR4_TONE, 0.2);
        assertEquals(1, events.size());
        assertOnlyBar(4, events.get(0));
        // Without smoothing, enough silent frames bring every bar back to exactly zero.
        for (int i = 0; i < 4; i++) track.play(0, 0);
        assertArrayEquals(new float[8], events.get(events.size() - 1), 0f);
    }

    @Test
    public void mirroredBarsSpreadOutFromTheCentre() {
        Track track = new Track();
        List<float[]> plain = track.listen(5, false, false, "plain");
        List<float[]> mirrored = track.listen(5, true, false, "mirrored");
        for (int i = 0; i < 3; i++) track.play(1000, 0.3);
        float[] p = plain.get(1), m = mirrored.get(1);
        // Mirroring puts plain bar 0 in the centre, bars 1 and 2 on either side of it, and bars 3
        // and 4 at the edges.
        assertArrayEquals(new float[]{p[3], p[1], p[0], p[2], p[4]}, m, 0f);
    }

    @Test
    public void smoothingMovesEachLevelTenPointEightPercentOfTheWay() {
        Track track = new Track();
        List<float[]> target = track.listen(8, false, false, "target");
        List<float[]> smoothed = track.listen(8, false, true, "smoothed");
        for (int i = 0; i < 3; i++) track.play(BAR4_TONE, 0.2);
        // With smoothing, each event moves 0.108 of the gap from the previous smoothed value,
        // starting at 0. So the first value is 0.108 × t0, and the second is first + 0.108 × (t1 −
        // first).
        float first = 0.108f * target.get(0)[4];
        assertEquals(first, smoothed.get(0)[4], 1e-6f);
        assertEquals(first + 0.108f * (target.get(1)[4] - first), smoothed.get(1)[4], 1e-6f);
    }

    @Test
    public void anotherFormatRebuildsTheBuffersAndStereoKeepsTheFirstChannel() {
        Track track = new Track();
        List<float[]> events = track.listen(8, false, false, "a");
        track.play(BAR4_TONE, 0.2);
        // These are 16 kHz stereo frames of 160 samples: channel 0 carries the bar-4 tone and the
        // other channel a tone at bin 8.
        for (int i = 0; i < 4; i++) track.play(22 * 16000 / 512.0, 0.2, 16000, 2, 8 * 16000 / 512.0);
        // One event from 640 samples means the half-filled 48 kHz buffer was dropped. Keeping it
        // would have given 1120 samples and two events.
        assertEquals(1, events.size());
        for (int i = 0; i < 4; i++) track.play(22 * 16000 / 512.0, 0.2, 16000, 2, 8 * 16000 / 512.0);
        // Only bar 4 lights up, so the second channel's tone was ignored.
        assertOnlyBar(4, events.get(events.size() - 1));
    }

    @Test
    public void nothingIsSentAfterCancel() {
        Track track = new Track();
        List<float[]> events = track.listen(8, false, false, "a");
        for (int i = 0; i < 3; i++) track.play(BAR4_TONE, 0.2);
        int sent = events.size();
        // After cancelling, no further events may arrive even though the track keeps delivering
        // frames.
        track.messenger.cancel("io.livekit.audio.visualizer/eventChannel-mic-a", null);
        for (int i = 0; i < 3; i++) track.play(BAR4_TONE, 0.2);
        assertEquals(sent, events.size());
    }
}
