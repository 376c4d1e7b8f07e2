/*
 * Robolectric tests of FaceCrop's behaviour on synthetic I420 frames showing a bright square on a
 * dark ground. The crop's output size and centre pixel show where it landed, and the status map
 * reports the state and the face and crop boxes. Helpers build frames, feed them 33 ms apart, and
 * run the detection thread's queued work after each frame so results arrive in order. Other tests
 * cover rotated frames, the frame edge, losing the face, detector failures, and release.
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valsaza.webrtc.video.head.HeadDetector;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class FaceCropTest {
    /**
     * The Robolectric application context that each FaceCrop here is built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A dark I420 frame with a bright square (the face) at (x, y) in the buffer, side s. */
    static VideoFrame frame(int w, int h, int x, int y, int s, int rotation) {
        // Indexing below writes row * w + col, which takes the Y stride to equal w.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Half-open bounds, so the square covers columns x to x + s - 1; a side of 0 draws
                // nothing and gives a dark frame.
                boolean face = col >= x && col < x + s && row >= y && row < y + s;
                // A gap of 220 against 30 lets tests tell face pixels with a simple > 200 check.
                buffer.getDataY().put(row * w + col, (byte) (face ? 220 : 30));
            }
        }
        // The U and V planes are the same size, so one loop fills both. A value of 128 is neutral
        // chroma, leaving the square visible only in luma.
        for (int i = 0; i < buffer.getDataU().capacity(); i++) {
            buffer.getDataU().put(i, (byte) 128);
            buffer.getDataV().put(i, (byte) 128);
        }
        // Timestamp 0 on every frame; pacing comes from the sleeps in feed instead.
        return new VideoFrame(buffer, rotation, 0);
    }

    /** Runs what waits on the detection threads. */
    static void finishDetection() {
        // Idles only live loopers on threads named bzface-detect, skipping threads that have
        // already ended, such as after release.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("bzface-detect") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Feeds the frame count times, 33 ms apart as a camera would; returns the last output. */
    static VideoFrame feed(FaceCrop crop, VideoFrame frame, int count) {
        VideoFrame out = null;
        for (int i = 0; i < count; i++) {
            out = crop.onFrame(frame);
            finishDetection();
            SystemClock.sleep(33);
        }
        return out;
    }

    static int luma(VideoFrame frame, int x, int y) {
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        // Masks with 0xFF because Java bytes are signed, so 220 stored as -36 reads back as 220.
        // Uses the stride rather than the width, and throws ClassCastException on a buffer that is
        // not I420.
        return buffer.getDataY().get(y * buffer.getStrideY() + x) & 0xFF;
    }

    private static double centreX(FaceCrop crop) {
        Map<String, Object> status = crop.status();
        // x and w are fractions of the frame width, so a crop from 0.1 with width 0.2 centres at
        // 0.2.
        return (double) status.get("x") + (double) status.get("w") / 2;
    }

    /** A camera buffer that cannot be read: detection fails on it. */
    static final class Unreadable implements VideoFrame.Buffer {
        final int width, height;

        Unreadable(int width, int height) { this.width = width; this.height = height; }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int sw, int sh) { return new Unreadable(sw, sh); }
        @Override public VideoFrame.I420Buffer toI420() { throw new IllegalStateException("unreadable"); }
        /**
         * No reference counting, so release never frees anything.
         */
        @Override public void retain() {}
        @Override public void release() {}
    }

    /**
     * After 60 frames, about 2 seconds, a requested 361 comes out as 360 square, and the bright
     * centre pixel shows the face is centred. fx and fy match the square's left and top, 100/640
     * and 180/480, and the crop centre matches the square's centre at 150/640. The square then
     * jumps to x 480, and 90 more frames bring the centre to 530/640.
     */
    @Test
    public void cropsToTheOutputSizeAroundTheFaceAndFollowsIt() {
        FaceCrop crop = new FaceCrop(context, 361, "1");
        VideoFrame out = feed(crop, frame(640, 480, 100, 180, 100, 0), 60);
        assertEquals(360, out.getBuffer().getWidth());
        assertEquals(360, out.getBuffer().getHeight());
        assertTrue(luma(out, 180, 180) > 200);
        Map<String, Object> status = crop.status();
        assertEquals("tracking", status.get("state"));
        assertEquals(100 / 640.0, (double) status.get("fx"), 0.01);
        assertEquals(180 / 480.0, (double) status.get("fy"), 0.01);
        assertEquals(150 / 640.0, centreX(crop), 0.02);

        out = feed(crop, frame(640, 480, 480, 180, 100, 0), 90);
        assertTrue(luma(out, 180, 180) > 200);
        assertEquals(530 / 640.0, centreX(crop), 0.02);
    }

    /**
     * Uses a fresh crop per rotation with the square at buffer position (440, 60). The output
     * keeps the input rotation, and its centre pixel at (100, 100) of a 200 output must be bright.
     * That proves the crop was placed in buffer coordinates, not upright ones.
     */
    @Test
    public void atQuarterTurnsTheCropLandsOnTheFaceInBufferSpace() {
        for (int rotation : new int[]{90, 270}) {
            FaceCrop crop = new FaceCrop(context, 200, "1");
            VideoFrame out = feed(crop, frame(640, 480, 440, 60, 100, rotation), 60);
            assertEquals(rotation, out.getRotation());
            assertEquals("tracking", crop.status().get("state"));
            assertTrue("rotation " + rotation, luma(out, 100, 100) > 200);
            // Releasing here ends this crop's detection thread before the next rotation builds
            // another.
            crop.release();
        }
    }

    /**
     * A 15x40 frame comes back as the very same object. A 120-pixel square in the top left corner
     * pulls the crop past the left edge, so x goes negative. Output pixel (0, 50) is bright
     * because the overhang repeats column 0, which lies inside the square.
     */
    @Test
    public void smallFramesPassThroughAndCropsPastTheEdgeRepeatTheEdge() {
        FaceCrop crop = new FaceCrop(context, 100, "1");
        VideoFrame small = frame(15, 40, 0, 0, 5, 0);
        assertSame(small, crop.onFrame(small));
        // The face in the top left corner: the crop overhangs the frame there.
        VideoFrame out = feed(crop, frame(640, 480, 0, 0, 120, 0), 60);
        assertTrue((double) crop.status().get("x") < 0);
        assertEquals(100, out.getBuffer().getWidth());
        assertTrue(luma(out, 0, 50) > 200);
    }

    /**
     * Ten dark frames leave the state at starting, and 30 frames with a square switch it to
     * tracking. About 2.6 seconds of darkness still reads tracking, and about 10 more seconds
     * reach lost. Lost returns to the full-height square crop, whose width is 480/640 = 0.75 of
     * the frame.
     */
    @Test
    public void withoutAFaceItStartsThenLosesTheFaceAndReturnsToTheFullFrame() {
        FaceCrop crop = new FaceCrop(context, 100, "1");
        VideoFrame dark = frame(640, 480, 0, 0, 0, 0);
        feed(crop, dark, 10);
        assertEquals("starting", crop.status().get("state"));
        feed(crop, frame(640, 480, 100, 100, 100, 0), 30);
        assertEquals("tracking", crop.status().get("state"));
        feed(crop, dark, 80);
        assertEquals("tracking", crop.status().get("state"));
        feed(crop, dark, 300);
        Map<String, Object> status = crop.status();
        assertEquals("lost", status.get("state"));
        assertEquals(0.75, (double) status.get("w"), 0.01);
        assertEquals(1.0, (double) status.get("h"), 0.01);
    }

    /**
     * The state still reads starting after 12 unreadable frames, and three more give nodetector.
     * With a readable face, 140 frames (4.62 seconds) still read nodetector. Twenty more (5.28
     * seconds in all) bring tracking, so detection resumes between those two times.
     */
    @Test
    public void fiveFailuresInARowReportNoDetectorAndPauseDetectionForFiveSeconds() {
        FaceCrop crop = new FaceCrop(context, 100, "1");
        VideoFrame unreadable = new VideoFrame(new Unreadable(640, 480), 0, 0);
        feed(crop, unreadable, 12);
        assertEquals("starting", crop.status().get("state"));
        feed(crop, unreadable, 3);
        assertEquals("nodetector", crop.status().get("state"));
        VideoFrame face = frame(640, 480, 100, 100, 100, 0);
        feed(crop, face, 140);
        assertEquals("nodetector", crop.status().get("state"));
        feed(crop, face, 20);
        assertEquals("tracking", crop.status().get("state"));
    }

    /**
     * The gyroscope is added before the crop is built, so construction registers exactly one
     * listener. Three frames make the inner detector exist. After release, waiting up to 5 seconds
     * for the detection thread lets the close run, leaving the detector null and no sensor
     * listeners. If the wait times out, the asserts that follow report it.
     */
    @Test
    public void releaseStopsTheGyroAndClosesTheDetectorOnItsThread() throws Exception {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        FaceCrop crop = new FaceCrop(context, 100, "1");
        assertEquals(1, shadowOf(sensors).getListeners().size());
        feed(crop, frame(640, 480, 100, 100, 100, 0), 3);
        // Reads the private fields detector and thread by name, so renaming them breaks this test.
        HeadDetector detector = ReflectionHelpers.getField(crop, "detector");
        assertNotNull(ReflectionHelpers.getField(detector, "detector"));
        Thread thread = ReflectionHelpers.<android.os.HandlerThread>getField(detector, "thread");
        crop.release();
        thread.join(5000);
        assertNull(ReflectionHelpers.getField(detector, "detector"));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
