/*
 * Prints the levels an eight-bar smoothed visualizer sends for twenty 10 ms frames of a
 * half-amplitude 1 kHz tone, then twenty silent frames, taking at most one queued event per frame.
 * "nothing sent" means no event was waiting.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays a tone and then silence on a track and prints the levels that reach the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class AudioVisualizerExample {
    @Test
    public void run() {
        AudioVisualizerTest.Track track = new AudioVisualizerTest.Track();
        List<float[]> events = track.listen(8, false, true, "example");
        for (int frame = 0; frame < 40; frame++) {
            boolean tone = frame < 20;
            track.play(tone ? 1000 : 0, tone ? 0.5 : 0);
            System.out.println((tone ? "1 kHz tone, frame " : "silence, frame ") + frame + ": "
                + (events.isEmpty() ? "nothing sent" : Arrays.toString(events.remove(0))));
        }
    }
}
