/*
 * Runs FaceCrop for 150 simulated camera frames and prints the output size and status every
 * fifteenth frame. This shows how the crop follows a square sliding right until it runs past the
 * frame edge.
 */
package com.valsaza.webrtc.video;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;

/** Feeds FaceCrop camera frames of a bright square moving on a dark ground and prints what it makes. */
@RunWith(RobolectricTestRunner.class)
public class FaceCropExample {
    @Test
    public void run() {
        FaceCrop crop = new FaceCrop(RuntimeEnvironment.getApplication(), 361, "1");
        for (int frame = 0; frame < 150; frame++) {
            // Moves 3 pixels per frame from x 100 to x 547, so the last squares reach column 647
            // and overhang the 640-pixel frame.
            int x = 100 + frame * 3;
            VideoFrame out = crop.onFrame(FaceCropTest.frame(640, 480, x, 180, 100, 0));
            // Runs the queued detection work so the next frame sees its result.
            FaceCropTest.finishDetection();
            if (frame % 15 == 0) {
                System.out.println("frame " + frame + ": face square at x " + x + "..." + (x + 100) + " -> "
                    + out.getBuffer().getWidth() + "x" + out.getBuffer().getHeight() + " " + crop.status());
            }
            // Paces frames about 30 per second so time-based smoothing behaves as it would with a
            // camera.
            SystemClock.sleep(33);
        }
        // Releases the crop's resources once the run ends.
        crop.release();
    }
}
