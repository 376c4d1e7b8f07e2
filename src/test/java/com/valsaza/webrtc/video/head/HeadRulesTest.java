/*
 * Unit tests for the head-framing parts: gyro integration, motion-compensated cropping, latency
 * fitting, damping, dead bands, face choice, the one-euro filter, gyro axes, lens probing and edge
 * padding. Most tests drive HeadFramer with hand-made face readings at a fixed 33 ms frame clock
 * held in now. The track helper advances that clock, so calls within one test build on each
 * other's time and state.
 */
package com.valsaza.webrtc.video.head;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.SizeF;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class HeadRulesTest {
    /**
     * 33 ms per frame, roughly 30 frames per second.
     */
    private static final long FRAME_NS = 33_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Starts the test clock at one second and advances it only through track, so time never goes
     * backwards.
     */
    private long now = 1_000_000_000L;
    /**
     * Reused output for crop calls: four values written in the framer's order.
     */
    private final float[] crop = new float[4];

    /** Frames of 640x480 for the given seconds, with a face reading (centre, size) on every third. */
    private Map<String, Object> track(HeadFramer framer, double seconds, HeadFramer.Face... faces) {
        for (int i = 0; i < seconds * 1e9 / FRAME_NS; i++) {
            framer.crop(now, 640, 480, 0, crop);
            // Faces are reported on every third frame, as a slower detector would report them, and
            // the count passed is the varargs length.
            if (i % 3 == 0) framer.onFaces(now, faces, faces.length, 200f);
            now += FRAME_NS;
        }
        Map<String, Object> status = new HashMap<>();
        framer.status(status, 0, true);
        return status;
    }

    private static HeadFramer.Face face(float cx, float cy, float w, float h) {
        // Converts a centre and size to the top-left form that Face.set takes, so face(0.5, 0.5,
        // 0.15, 0.2) starts at (0.425, 0.4).
        return new HeadFramer.Face().set(cx - w / 2, cy - h / 2, w, h, 200f);
    }

    private static double centreX(Map<String, Object> status) {
        // Crop left plus half its width, all as fractions of the width.
        return (double) status.get("x") + (double) status.get("w") / 2;
    }

    /**
     * Samples of (2, 0, -1) rad/s at t0, +5 ms and +10 ms are integrated from the first sample. At
     * +7.5 ms this gives 2 × 0.0075 = 0.015 on x and -0.0075 on z. Asking before any sample
     * returns false.
     */
    @Test
    public void gyroShiftIntegratesRatesAndAnswersAnyInstant() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        GyroShift shift = new GyroShift(context);
        assertTrue(shift.available());
        shift.start();
        long t0 = SystemClock.elapsedRealtimeNanos();
        float[] out = new float[3];
        // No sample has arrived yet, so there is nothing to integrate.
        assertFalse(shift.at(t0, out));
        for (long t : new long[]{t0, t0 + 5_000_000L, t0 + 10_000_000L}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(t).setValues(new float[]{2f, 0f, -1f}).build());
        }
        assertTrue(shift.at(t0 + 7_500_000L, out));
        assertArrayEquals(new float[]{0.015f, 0f, -0.0075f}, out, 1e-6f);
        shift.at(t0 + 110_000_000L, out); // extrapolated 30 ms at most
        // The last sample sits at 10 ms, and extrapolation stops 30 ms past it, at 40 ms: 2 × 0.04
        // = 0.08 and -1 × 0.04 = -0.04.
        assertArrayEquals(new float[]{0.08f, 0f, -0.04f}, out, 1e-6f);
        // The test expects this earlier instant to be refused once later instants have been
        // answered.
        assertFalse(shift.at(t0 + 1_000_000L, out));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
            .setTimestamp(t0 + 210_000_000L).setValues(new float[]{1f, 0f, 0f}).build());
        shift.at(t0 + 210_000_000L, out); // a 200 ms gap counts as 50 ms
        // 0.02 accumulated by 10 ms plus the capped 50 ms at the new sample's rate of 1 gives
        // 0.07. The old rate of 2 would have given 0.12.
        assertEquals(0.07f, out[0], 1e-6f);
        shift.release();
        // release unregisters the listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * The gyro source copies theta for any time and always reports success. After 3 seconds
     * settled on a centred face, raising theta's first value by 0.1 moves the crop's left edge by
     * 0.05. That is 0.1 times the 0.5 passed as setLens's third argument.
     */
    @Test
    public void headFramerShiftsTheCropByTheCameraMotion() {
        float[] theta = new float[3];
        HeadFramer framer = new HeadFramer((ns, out) -> {
            System.arraycopy(theta, 0, out, 0, 3);
            return true;
        });
        framer.setLens(270, true, 0.5f);
        track(framer, 3, face(0.5f, 0.5f, 0.15f, 0.2f));
        framer.crop(now, 640, 480, 0, crop);
        float before = crop[0];
        theta[0] = 0.1f;
        framer.crop(now, 640, 480, 0, crop);
        assertEquals(0.05f, crop[0] - before, 1e-4f);
    }

    /**
     * Seed 7 makes the random features repeatable. The fitting model's targets are built only from
     * row 4 of the features, so its chosen latency should end at that row's 80 ms. At step 10 it
     * still reports the default. The useless model sees targets unrelated to the features and
     * switches itself off, while the fitting one stays on with a fit below 0.1.
     */
    @Test
    public void gyroModelPicksItsLatencyAndSwitchesOffWhenItExplainsNothing() {
        Random random = new Random(7);
        GyroModel fitting = new GyroModel(), useless = new GyroModel();
        fitting.setPrior(new float[3], new float[3]);
        for (int i = 0; i < 45; i++) {
            float[][] feats = new float[GyroModel.LATENCIES_NS.length][3];
            // Every feature lies in [-0.1, 0.1).
            for (float[] f : feats) for (int k = 0; k < 3; k++) f[k] = random.nextFloat() * 0.2f - 0.1f;
            if (i == 10) assertEquals(GyroModel.DEFAULT_LATENCY, fitting.latencyIndex());
            fitting.add(0.5f * feats[4][0] + 0.3f * feats[4][1], -0.4f * feats[4][2], feats);
            useless.add(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, feats);
        }
        assertEquals(80_000_000L, fitting.latencyNs());
        assertTrue(fitting.fit() < 0.1f);
        assertFalse(fitting.off());
        assertTrue(useless.off());
    }

    @Test
    public void dampingSettlesOnTheTargetWithoutOvershoot() {
        // With a step of zero time, the position and velocity pass through unchanged.
        assertArrayEquals(new float[]{1f, 0.5f}, HeadFramer.damp(1f, 0.5f, 0f, 0.28f, 0f), 0f);
        float[] state = {1f, 0f};
        // 60 steps of 33 ms, about 2 seconds, starting one unit from the target. Each step must
        // stay between the target and the previous position, so the motion never overshoots, and
        // the result ends within 0.001 of the target.
        for (int i = 0; i < 60; i++) {
            float[] next = HeadFramer.damp(state[0], state[1], 0f, 0.28f, 0.033f);
            assertTrue(next[0] >= 0f && next[0] <= state[0]);
            state = next;
        }
        assertEquals(0f, state[0], 1e-3f);
    }

    /**
     * After settling on a face at 0.5, a 0.005 nudge in centre and width leaves the crop centre
     * within 1e-4 and its width within 2e-3. A 0.03 move with a 20% wider face re-centres the crop
     * to within 0.011 and widens it by more than 10%.
     */
    @Test
    public void theCropReframesOnlyWhenTheFaceLeavesItsBands() {
        HeadFramer framer = new HeadFramer(null);
        Map<String, Object> settled = track(framer, 3, face(0.5f, 0.5f, 0.15f, 0.2f));
        assertEquals(0.5, centreX(settled), 1e-3);
        Map<String, Object> nudged = track(framer, 3, face(0.505f, 0.5f, 0.155f, 0.2f));
        assertEquals(centreX(settled), centreX(nudged), 1e-4);
        assertEquals((double) settled.get("w"), (double) nudged.get("w"), 2e-3);
        Map<String, Object> moved = track(framer, 3, face(0.53f, 0.5f, 0.18f, 0.2f));
        assertEquals(0.53, centreX(moved), 0.011); // within one dead band of the face
        assertTrue((double) moved.get("w") > (double) settled.get("w") * 1.1);
    }

    /**
     * The tracked face begins at 0.3. Among a large face at 0.8 and a small one at 0.32, it keeps
     * the near one, whose left edge is 0.32 - 0.05 = 0.27. When no face is near 0.32, it takes the
     * largest, the one at 0.7 with width 0.2, whose left edge is 0.6.
     */
    @Test
    public void theFramerStaysOnTheNearFaceElseTakesTheLargest() {
        HeadFramer framer = new HeadFramer(null);
        track(framer, 1, face(0.3f, 0.5f, 0.1f, 0.1f));
        Map<String, Object> status = track(framer, 1, face(0.8f, 0.5f, 0.3f, 0.3f), face(0.32f, 0.5f, 0.1f, 0.1f));
        assertEquals(0.27, (double) status.get("fx"), 1e-3);
        status = track(framer, 1, face(0.9f, 0.5f, 0.1f, 0.1f), face(0.05f, 0.5f, 0.05f, 0.05f), face(0.7f, 0.5f, 0.2f, 0.2f));
        assertEquals(0.6, (double) status.get("fx"), 1e-3);
    }

    /**
     * Both filters pass their first value unchanged. From 0 to 1 in one frame, the one with the
     * larger second parameter moves further, yet neither reaches 1. A reading with the same
     * timestamp is ignored and returns the previous output. offset shifts the held value, and
     * after reset the next reading passes through again.
     */
    @Test
    public void oneEuroPassesTheFirstValueIgnoresStaleTimesAndTakesOffsets() {
        OneEuro still = new OneEuro(1.2f, 0.4f, 1f), fast = new OneEuro(1.2f, 40f, 1f);
        assertEquals(0f, still.filter(0f, 0), 0f);
        assertEquals(0f, fast.filter(0f, 0), 0f);
        float slow = still.filter(1f, FRAME_NS), quick = fast.filter(1f, FRAME_NS);
        assertTrue(0f < slow && slow < quick && quick < 1f);
        assertEquals(slow, still.filter(5f, FRAME_NS), 0f);
        still.offset(0.25f);
        assertEquals(slow + 0.25f, still.value(), 1e-6f);
        still.reset();
        assertEquals(7f, still.filter(7f, 2 * FRAME_NS), 0f);
    }

    /**
     * The default x gain is pinned to four decimals. With the last three arguments set to 1, 1, 0,
     * the pair (2, 3) comes out as (-2, 3) at 270 back, (-2, -3) at 90 front and (2, -3) at 0
     * front. The first call, with 0 and 5 in those places, gives a zero second rate.
     */
    @Test
    public void gyroAxesFollowTheSensorOrientationAndTheLensFacing() {
        assertEquals(0.6516f, GyroAxes.DEFAULT_GAIN_X, 1e-4f);
        float[] out = new float[2];
        GyroAxes.rates(270, true, 2f, 3f, 1f, 0f, 5f, out);
        assertArrayEquals(new float[]{2f, 0f}, out, 0f);
        GyroAxes.rates(270, false, 2f, 3f, 1f, 1f, 0f, out);
        assertArrayEquals(new float[]{-2f, 3f}, out, 0f);
        GyroAxes.rates(90, true, 2f, 3f, 1f, 1f, 0f, out);
        assertArrayEquals(new float[]{-2f, -3f}, out, 0f);
        GyroAxes.rates(0, true, 2f, 3f, 1f, 1f, 0f, out);
        assertArrayEquals(new float[]{2f, -3f}, out, 0f);
    }

    /**
     * A Camera2 id yields the facing, the first listed focal length, the sensor width and the
     * active height, with the orientation read back as 90. A Camera1-style name yields its facing
     * and orientation but a focal length of 0. An unknown name falls back to front at 270.
     */
    @Test
    public void cameraLensReadsCamera2ThenCamera1ThenGuesses() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f, 6f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6f, 4.5f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        CameraLens.Info info = CameraLens.probe(context, "0");
        assertFalse(info.front);
        assertEquals(90, info.sensorOrientation);
        assertEquals(4f, info.focalMm, 0f);
        assertEquals(6f, info.sensorWmm, 0f);
        assertEquals(3000, info.activeH);

        Camera.CameraInfo camera1 = new Camera.CameraInfo();
        camera1.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera1.orientation = 180;
        ShadowCamera.addCameraInfo(1, camera1);
        info = CameraLens.probe(context, "Camera 1, Facing front, Orientation 180");
        assertTrue(info.front);
        assertEquals(180, info.sensorOrientation);
        assertEquals(0f, info.focalMm, 0f);

        info = CameraLens.probe(context, "usb-cam");
        assertTrue(info.front);
        assertEquals(270, info.sensorOrientation);
    }

    /**
     * Source luma is column plus row, which stays at most 126 and so fits a byte. In the first
     * padding the assertions require output column 8 on row r to hold 2r, which is source column 0
     * at row 2r, with columns 0 to 7 repeating it. The second window must come out as video black,
     * with luma 16 and chroma 128 throughout its 32x32 and 16x16 planes.
     */
    @Test
    public void padRepeatsTheEdgeAndGivesBlackWithoutPixelsInside() {
        JavaI420Buffer source = JavaI420Buffer.allocate(64, 64);
        for (int i = 0; i < 64 * 64; i++) source.getDataY().put(i, (byte) (i % 64 + i / 64));
        VideoFrame.I420Buffer out = (VideoFrame.I420Buffer) Pad.padded(source, -16, 0, 48, 64, 32);
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 8; col++) {
                assertEquals(out.getDataY().get(row * 32 + 8), out.getDataY().get(row * 32 + col));
            }
            assertEquals(2 * row, out.getDataY().get(row * 32 + 8));
        }
        VideoFrame.I420Buffer black = (VideoFrame.I420Buffer) Pad.padded(source, 63, 10, 100, 40, 32);
        for (int i = 0; i < 32 * 32; i++) assertEquals(16, black.getDataY().get(i));
        // Compares as bytes, since 128 does not fit a signed byte and is stored as -128.
        for (int i = 0; i < 16 * 16; i++) assertEquals((byte) 128, black.getDataU().get(i));
    }
}
