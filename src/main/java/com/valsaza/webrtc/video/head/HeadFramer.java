package com.valsaza.webrtc.video.head;

import java.util.Locale;
import java.util.Map;

/**
 * Two concerns, kept apart. The camera frame is cropped so the face fills the
 * frame with a fixed pad, reframing only once the face leaves a buffer band;
 * this produces the crop window. The gyro model separately shifts the crop by
 * camera motion within the current frame; that shift is not stored in the
 * crop centre.
 */
public final class HeadFramer {

    /**
     * Fraction of the crop size by which the crop may overhang each frame edge.
     */
    public static final float PAD_MAX = 0.25f;

    /**
     * Crop side as a fraction of the frame's short side, so the crop is square in pixels.
     */
    public static final float MIN_SIDE = 0.3f;

    public static final float MAX_SIDE = 1.0f;

    public static final float FACE_FILL = 0.58f;

    public static final float MOVE_BAND = 0.035f;

    public static final float SIZE_BAND = 0.07f;

    public static final float STICK_RADIUS = 0.25f;

    public static final float HEAD_LIFT = 0.03f;

    public static final float CENTRE_TIME = 0.28f;

    public static final float SIZE_TIME = 0.7f;

    public static final long LOST_NS = 3_000_000_000L;

    public static final float LOST_SIZE_TIME = 2.0f;

    public static final float SIZE_TAU = 0.6f;

    public static final float EURO_MIN_CUTOFF = 1.2f;

    public static final float EURO_BETA = 0.4f;

    public static final float EURO_D_CUTOFF = 1.0f;

    /** Looks up the gyro orientation at a timestamp. Returns true if found. */
    public interface Shift {
        boolean at(long ns, float[] out);
    }

    private final GyroModel model = new GyroModel();
    private final OneEuro euroX = new OneEuro(EURO_MIN_CUTOFF, EURO_BETA, EURO_D_CUTOFF);
    private final OneEuro euroY = new OneEuro(EURO_MIN_CUTOFF, EURO_BETA, EURO_D_CUTOFF);
    private final Shift shift;

    private int sensorOrientation = 270;
    private boolean front = true;
    private float gainX = GyroAxes.DEFAULT_GAIN_X;
    // frame-in-upright-view size + rotation the gyro prior was built for
    private int frameWidth, frameHeight, rot = -1;

    private boolean hasHead;
    private float headX, headY;
    private boolean originSet;                 // origin is valid for shifting
    private long lastFrameNs, lastFaceNs;

    private float cropX, cropY, cropWidth = 1, cropHeight = 1;
    private final float[] origin = new float[3];   // gyro at the last committed reading
    private final float[] theta = new float[3];
    private final float[] dTheta = new float[3];
    private final float[] camU = new float[2];

    // latency-bank scratch for onFaces (no allocation per call)
    private static final int NBANK = GyroModel.LATENCIES_NS.length;
    private final float[][] cur = new float[NBANK][3];
    private final boolean[] have = new boolean[NBANK];
    private final float[][] prevTheta = new float[NBANK][3];
    private final boolean[] prevHave = new boolean[NBANK];
    private final float[][] pairs = new float[NBANK][];
    private final float[][] pairBuf = new float[NBANK][3];
    /**
     * Two face readings further apart than this are not used as a motion pair for the gyro model.
     */
    static final long GAIN_PAIR_NS = 400_000_000L;
    private boolean hasPrev;
    private float prevFx, prevFy;
    private long prevNs;

    private float faceX, faceY, faceWidth, faceHeight, luma = 128f;

    private float aimX = 0.5f, aimY = 0.5f;
    private float aimSide = MAX_SIDE;
    private float cx = 0.5f, cy = 0.5f, side = MAX_SIDE, vSide;
    private float vx, vy;
    private float sideAvg;
    private boolean hasSideAvg;

    public HeadFramer(Shift shift) {
        this.shift = shift;
    }

    public static final class Face {
        public float x, y, w, h, luma;
        public Face set(float x, float y, float w, float h, float l) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.luma = l; return this;
        }
    }

    /** Seed the gyro prior for this frame geometry. */
    private void updatePrior() {
        // A quarter turn swaps which frame dimension is the upright width and which the height.
        boolean quarter = (rot % 180) != 0;
        int width = quarter ? frameHeight : frameWidth;
        int heightPx = quarter ? frameWidth : frameHeight;
        // Gain in normalized units scales with aspect: at 1280x720 and rot 0, gainY is 1.78 times
        // gainX.
        float gainY = gainX * width / heightPx;
        float[] u0 = new float[3], u1 = new float[3];
        float[] scratch = new float[2];
        float[] uprightScratch = new float[2];
        // Each pass feeds a unit rate on one gyro axis, so u0 and u1 hold the upright image shift
        // per axis.
        for (int map = 0; map < 3; map++) {
            GyroAxes.rates(sensorOrientation, front, gainX, gainY,
                map == 0 ? 1 : 0, map == 1 ? 1 : 0, map == 2 ? 1 : 0, scratch);
            Rot.shiftToUpright(rot, scratch[0], scratch[1], uprightScratch);
            u0[map] = uprightScratch[0]; u1[map] = uprightScratch[1];
        }
        model.setPrior(u0, u1);
    }

    /**
     * Drops the face but keeps cx, cy and side, so the crop glides back to centre and full frame
     * instead of jumping.
     */
    private void letGo() {
        hasHead = false;
        hasSideAvg = false;
        euroX.reset(); euroY.reset();
        aimY = 0.5f;
        aimX = 0.5f;
        aimSide = MAX_SIDE;
        hasPrev = false;
    }

    private void reset() {
        letGo();
        cx = cy = 0.5f; side = MAX_SIDE; vSide = 0; vx = vy = 0;
        originSet = false; lastFrameNs = 0; lastFaceNs = 0; cropX = cropY = 0; cropWidth = cropHeight = 1;
        model.reset();
        updatePrior();
    }

    private static void sub(float[] p, float[] q, float[] out) {
        out[0] = p[0] - q[0]; out[1] = p[1] - q[1]; out[2] = p[2] - q[2];
    }

    /** Timeline sample at exposure time; false = no data (disabled). */
    private boolean thetaAt(long ns, float[] out) {
        return shift != null && !model.off() && shift.at(ns, out);
    }

    /** SmoothDamp (centre/size): critically damped over smoothTime seconds;
     *  frame-rate independent. */
    public static float[] damp(float current, float velocity, float target,
                               float smoothTime, float dt) {
        // With no elapsed time (first frame or repeated timestamp) the state is returned
        // unchanged.
        if (dt <= 0f) return new float[]{ current, velocity };
        float omega = 2.0f / smoothTime;
        float x = omega * dt;
        float expo = 1.0f / (1.0f + x + 0.480f * x * x + 0.235f * x * x * x);
        float change = current - target;
        float temp = (velocity + omega * change) * dt;
        return new float[]{ target + (change + temp) * expo,
                (velocity - omega * temp) * expo };
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public synchronized void crop(long nowNs, int width, int height, int newRot,
                                  float[] crop/*x,y,w,h*/) {
        // Any change of size or rotation drops all tracking and gyro state, because the prior
        // depends on this geometry.
        if (width != frameWidth || height != frameHeight || newRot != rot) {
            frameWidth = width; frameHeight = height; rot = newRot;
            reset();
        }
        // Clamp dt so a long gap between frames does not make the damped crop leap.
        float dt = lastFrameNs == 0 ? 0f : clamp((nowNs - lastFrameNs) / 1e9f, 0f, 0.2f);
        lastFrameNs = nowNs;
        // No face for LOST_NS (3 s) releases the head; the crop then drifts to full frame over
        // LOST_SIZE_TIME.
        if (hasHead && nowNs - lastFaceNs > LOST_NS) letGo();

        // Camera motion since the origin shifts this frame's crop only; it is
        // not stored in the crop centre.
        float deltaX = 0f, deltaY = 0f;
        if (thetaAt(nowNs - model.latencyNs(), theta)) {
            // Without a head the origin follows the gyro on every frame, so the shift starts at
            // zero when a face is acquired.
            if (!hasHead) {
                System.arraycopy(theta, 0, origin, 0, 3);
                originSet = true;
            } else if (originSet) {
                sub(theta, origin, dTheta);
                model.shift(dTheta, camU);
                deltaX = camU[0]; deltaY = camU[1];
            }
        }

        // Size: hold a real face, slowly return to full frame when lost.
        float[] sd = damp(side, vSide, aimSide, hasHead ? SIZE_TIME : LOST_SIZE_TIME, dt);
        side = clamp(sd[0], MIN_SIDE, MAX_SIDE);
        // Velocity is dropped when the size hits a bound, so it does not keep pushing into the
        // limit.
        vSide = side == sd[0] ? sd[1] : 0f;
        float[] dx = damp(cx, vx, aimX, CENTRE_TIME, dt); cx = dx[0]; vx = dx[1];
        float[] dy = damp(cy, vy, aimY, CENTRE_TIME, dt); cy = dy[0]; vy = dy[1];

        int shortSide = Math.min(width, height);
        // At 1280x720 and side 1, wf = 0.5625 and hf = 1.
        float wf = side * shortSide / width, hf = side * shortSide / height;
        float px = cx + deltaX, py = cy + deltaY;
        // Pad fills the overhang with edge pixels. For wf = 0.5625 the centre may range from 0.14
        // to 0.86.
        px = clamp(px, wf / 2 - PAD_MAX * wf, 1 - wf / 2 + PAD_MAX * wf);
        py = clamp(py, hf / 2 - PAD_MAX * hf, 1 - hf / 2 + PAD_MAX * hf);
        crop[0] = (cropX = px - wf / 2); crop[1] = (cropY = py - hf / 2); crop[2] = (cropWidth = wf); crop[3] = (cropHeight = hf);
    }

    /** Debug line: crop window, face box, luma, and gyro model state. */
    public synchronized String describe() {
        return String.format(Locale.US,
            "crop %.2f,%.2f %.2f face %.2f,%.2f %.2f luma %.0f gyro %s",
            cropX, cropY, cropWidth, faceX + faceWidth / 2, faceY + faceHeight / 2,
            Math.max(faceWidth, faceHeight), luma,
            shift == null ? "none" : model.describe());
    }

    public synchronized boolean gyroOff() {
        return model.off();
    }

    /** Commit the new reading to the latency bank (gyro at this capture time). */
    public synchronized void onFaces(long nowNs, Face[] faces, int count, float luma) {
        if (rot < 0) return; // crop() sets the frame size/rot first

        // Gyro where the camera pointed when the scene was exposed, at every
        // candidate latency. Read the latency bank once; all steps below reuse it.
        for (int j = 0; j < NBANK; j++)
            have[j] = thetaAt(nowNs - GyroModel.LATENCIES_NS[j], cur[j]);

        int m = model.latencyIndex();
        float gx = 0f, gy = 0f; // shift at the current latency estimate
        // gx and gy predict how far the tracked head has moved since the origin, so choose()
        // matches against the shifted position.
        if (have[m] && hasHead && originSet) {
            sub(cur[m], origin, dTheta);
            model.shift(dTheta, camU);
            gx = camU[0]; gy = camU[1];
        }

        Face chosen = choose(faces, count, gx, gy);
        if (chosen == null) {
            this.luma = luma;
            // A frame with no face breaks the motion pair, so the next face is not paired across
            // the gap.
            hasPrev = false;
            return;
        }
        long dtNs = lastFaceNs == 0 ? 0 : nowNs - lastFaceNs;
        lastFaceNs = nowNs;
        faceX = chosen.x; faceY = chosen.y; faceWidth = chosen.w; faceHeight = chosen.h; this.luma = chosen.luma;

        float hx = chosen.x + chosen.w / 2, hy = chosen.y + chosen.h / 2;
        // Re-anchor everything to the gyro reading of this exposure.
        if (have[m]) {
            // Adding the shift to every stored position and then moving the origin here zeroes the
            // gyro delta without moving the rendered crop.
            if (hasHead && originSet) {
                headX += gx; headY += gy;
                aimX += gx; aimY += gy; cx += gx; cy += gy;
                euroX.offset(gx); euroY.offset(gy);
            }
            System.arraycopy(cur[m], 0, origin, 0, 3);
            originSet = true;
        }

        // Only close, strictly ordered readings form a pair: face motion against gyro change at
        // each latency, with null where either reading is missing.
        if (hasPrev && nowNs - prevNs < GAIN_PAIR_NS && nowNs > prevNs) {
            for (int j = 0; j < NBANK; j++) {
                // gyro change between the two face readings at each latency
                if (have[j] && prevHave[j]) {
                    sub(cur[j], prevTheta[j], pairBuf[j]);
                    pairs[j] = pairBuf[j];
                } else pairs[j] = null;
            }
            model.add((hx - prevFx), (hy - prevFy), pairs);
            int newIndex = model.latencyIndex();
            // If the model switched latency, the origin is retaken at the new latency so crop()
            // measures from the same exposure.
            if (newIndex != m && have[newIndex]) System.arraycopy(cur[newIndex], 0, origin, 0, 3);
        }

        for (int j = 0; j < NBANK; j++) {
            prevHave[j] = have[j]; if (have[j]) System.arraycopy(cur[j], 0, prevTheta[j], 0, 3);
        }
        hasPrev = true; prevFx = hx; prevFy = hy; prevNs = nowNs;

        // Crop size that lets the face fill FACE_FILL of the crop.
        int shortSide = Math.min(frameWidth, frameHeight);
        // Face height counts at 85%. Example: a 0.1 x 0.2 face in 1280x720 gives a box of 128 px,
        // and 128 / 720 / 0.58 = 0.31.
        float box = Math.max(chosen.w * frameWidth, chosen.h * 0.85f * frameHeight);
        float desired = clamp((box / shortSide) / FACE_FILL, MIN_SIDE, MAX_SIDE);
        // Log-space average with time constant SIZE_TAU, so zooming in and out move at the same
        // relative rate; 0.1 s between faces gives alpha 0.15.
        if (!hasSideAvg) { sideAvg = desired; hasSideAvg = true; }
        else {
            float alpha = 1 - (float) Math.exp(-(dtNs / 1e9f) / SIZE_TAU);
            sideAvg = (float) Math.exp(
                    (Math.log(desired) - Math.log(sideAvg)) * alpha + Math.log(sideAvg));
        }

        float tx = euroX.filter(hx, nowNs), ty = euroY.filter(hy, nowNs);
        headX = tx; headY = ty;
        // Raises the aim above the face centre by HEAD_LIFT of the crop side, in frame-height
        // units.
        float lift = sideAvg * HEAD_LIFT * shortSide / frameHeight;
        // The first face snaps the aim with no band.
        if (!hasHead) { hasHead = true; aimX = tx; aimY = ty - lift; aimSide = sideAvg; return; }

        // Dead band in pixels, scaled by the crop size; aimSide 0.5 with a 720 short side gives
        // 12.6 px, 0.0098 of a 1280 width.
        float deadBand = aimSide * MOVE_BAND * shortSide;
        boolean translate = Math.abs(tx - aimX) > deadBand / frameWidth
            || Math.abs(ty - lift - aimY) > deadBand / frameHeight;
        // Size re-aims only on a change of more than SIZE_BAND (7%) relative to the current aim.
        boolean zoom = Math.abs(sideAvg / aimSide - 1) > SIZE_BAND;
        if (translate) { aimX = tx; aimY = ty - lift; }
        if (zoom) aimSide = sideAvg;
    }

    private Face choose(Face[] faces, int count, float gx, float gy) {
        if (count == 0) return null;
        // Stays on the face nearest the predicted head within STICK_RADIUS, in normalized units;
        // otherwise takes the largest face, the earliest on ties.
        if (hasHead) {
            Face best = null;
            float bestD = STICK_RADIUS;
            float px = headX + gx, py = headY + gy;
            for (int i = 0; i < count; i++) {
                float d = (float) Math.hypot(faces[i].x + faces[i].w / 2 - px,
                    faces[i].y + faces[i].h / 2 - py);
                if (d < bestD) { bestD = d; best = faces[i]; }
            }
            if (best != null) return best;
        }
        Face big = faces[0];
        for (int i = 1; i < count; i++) if (faces[i].w * faces[i].h > big.w * big.h) big = faces[i];
        return big;
    }

    /** Push gyro geometry (sensor orientation, front-facing camera, gain);
     *  the prior is rebuilt once a frame geometry is known. */
    public synchronized void setLens(int newSensorOrientation, boolean newFront, float newGain) {
        sensorOrientation = newSensorOrientation; front = newFront;
        // A non-positive gain falls back to the default.
        gainX = newGain > 0 ? newGain : GyroAxes.DEFAULT_GAIN_X;
        // Without a frame geometry the prior is built later, by reset() in crop().
        if (rot >= 0) updatePrior();
    }

    public synchronized void status(Map<String, Object> m, double detectHz, boolean hasDetector) {
        m.put("x", (double) cropX); m.put("y", (double) cropY);
        m.put("w", (double) cropWidth); m.put("h", (double) cropHeight);
        m.put("aspect", frameHeight > 0 ? (double) frameWidth / frameHeight : 1.0);
        // A face counts while the last face is within LOST_NS of the last frame.
        boolean face = lastFaceNs != 0 && lastFrameNs - lastFaceNs <= LOST_NS;
        m.put("face", face ? 1 : 0);
        m.put("fx", (double) faceX); m.put("fy", (double) faceY);
        m.put("fw", (double) faceWidth); m.put("fh", (double) faceHeight); m.put("luma", (double) luma);
        m.put("detHz", detectHz);
        float fit = model.fit();
        // Reports 0 when the gyro is absent or off; a NaN fit reports 1.
        m.put("gyroK", shift == null || model.off() ? 0.0 : (Float.isNaN(fit) ? 1.0 : 1 - fit));
        m.put("gyroN", model.samples());
        m.put("gyroLatencyMs", model.latencyNs() / 1_000_000L);
        m.put("state", !hasDetector ? "nodetector" : lastFaceNs == 0 ? "starting"
            : face ? "tracking" : "lost");
    }
}
