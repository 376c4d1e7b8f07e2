/*
 * Finds faces in camera frames on a dedicated thread and hands normalized face rectangles and
 * per-face brightness to HeadFramer. offer, on the caller's thread, drops a frame while a
 * detection is busy, within 80 ms of the last accepted frame, or during failure backoff. Otherwise
 * it retains the buffer and posts detect. detect downscales the frame and converts it to I420.
 * process then packs NV21, creates the detector if needed, runs it, reports faces or centre
 * brightness, and updates the failure state and rate estimate. release posts engine shutdown
 * before quitting the looper, so later posts fail and offer releases the buffer itself.
 */
package com.valsaza.webrtc.video.head;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import org.webrtc.VideoFrame;

import unnamed.Await;
import unnamed.DetectedFace;
import unnamed.DetectorFactory;
import unnamed.DetectorInput;
import unnamed.DetectorOptions;
import unnamed.FaceDetector;
import unnamed.ReleaseTask;

/**
 * 头部检测线程：把帧缩放到长边 {@link #DETECT_WIDTH} 后
 * 经 detector.detect 找出全部脸（最多 16
 * 个），灌给 {@link HeadFramer}。
 *
 * <p>{@link #offer} 做忙碌判断与节流（{@link #MIN_DETECT_INTERVAL_NS}），retain 输入后投递到检测线程，检测结束后 release。
 *
 * <p>连续失败 {@link #MAX_FAILS} 次后暂停检测，过 {@link #BACKOFF_NS} 再重试；成功一次即清连败计数。
 */
public final class HeadDetector {
    /**
     * An 80 ms gap between accepted frames caps detection at about 12.5 Hz.
     */
    private static final long MIN_DETECT_INTERVAL_NS = 80_000_000L;

    /** 连续失败这么多次后暂停检测，{@link #BACKOFF_NS} 后再重试。 */
    private static final int MAX_FAILS = 5;
    /** 暂停后多久自动重试（5s）。 */
    private static final long BACKOFF_NS = 5_000_000_000L;
    /** 失败日志最少间距，免得刷 logcat。 */
    private static final long FAIL_LOG_THROTTLE_NS = 3_000_000_000L;

    /** 检测输入的长边（像素）。 */
    private static final int DETECT_WIDTH = 320;

    /** 脸部亮度采样的栅格边长（{@link #faceLuma} 用）。 */
    private static final int LUMA_GRID = 12;

    /** 单帧最多上报的脸数。 */
    private static final int MAX_FACES = 16;
    /** {@link #hz} 的指数平均系数。 */
    private static final double HZ_EMA_ALPHA = 0.25;

    private final HandlerThread thread = new HandlerThread("bzface-detect");
    private final Handler handler;
    private final HeadFramer framer;

    /** 检测引擎，只在本线程创建和使用。 */
    private FaceDetector detector;

    /** NV21 跨帧单缓冲；本线程独占。 */
    private byte[] nv21 = new byte[0];

    /** 上次接受的帧时刻：{@link #offer} 读写。 */
    private long lastOfferNs;

    /** 预分配的脸槽，交给 {@link HeadFramer#onFaces}。 */
    private final HeadFramer.Face[] faceBuf = new HeadFramer.Face[MAX_FACES];

    { for (int i = 0; i < faceBuf.length; i++) faceBuf[i] = new HeadFramer.Face(); }

    /** 旋转后矩形的 scratch（{@link #faceLuma} 用，本线程独占，每脸重用）。 */
    private final float[] rectScratch = new float[4];

    /** 检测进行中标志：{@link #offer} 置位，检测线程结束后清除。 */
    private volatile boolean busy;

    /** 检测是否正常；连续失败 {@link #MAX_FAILS} 次后为 false，直到下次成功。 */
    private volatile boolean ok = true;
    /** 连续失败计数 + 退避截止 + 上次日志时刻。 */
    private int fails;
    /**
     * backoffUntilNs is only consulted by offer while ok is false.
     */
    private long backoffUntilNs;
    private long lastFailLogNs;

    /** 实测检测频率（Hz，EMA 平均）：检测线程写，{@link #hz()} 读。 */
    private volatile double hz;

    /** 上次检测成功的 {@link SystemClock#elapsedRealtimeNanos}，用于计算 {@link #hz}。 */
    private long lastDetectionRealNs;

    /**
     * The thread starts here, so frames can be posted as soon as the object exists.
     */
    public HeadDetector(HeadFramer framer) {
        this.framer = framer;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** 在检测线程上关闭检测引擎。 */
    public static void closeDetector(HeadDetector h) { h.releaseDetector(); }

    /** 画面中央三分之一区域（rx/3..2rx/3, ry/3..2ry/3）的平均亮度；区域为空时返回 128。 */
    private static float centreLuma(byte[] nv21, int rx, int ry) {
        // Reads only the Y plane, which fills the first rx*ry bytes of NV21. Example: 320×240
        // samples x 106..212 and y 80..159, which is 8,560 pixels.
        int x0 = rx / 3, x1 = rx * 2 / 3, y0 = ry / 3, y1 = ry * 2 / 3;
        long sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            int row = y * rx;
            for (int x = x0; x < x1; x++) {
                sum += nv21[row + x] & 0xFF;
                n++;
            }
        }
        return n == 0 ? 128f : (float) sum / n;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * 把帧缩放到长边 {@link #DETECT_WIDTH}，转成 I420 后交给 {@link #process}。
     * 结束时释放输入。
     */
    private void detect(VideoFrame.Buffer src, int rotationDeg, long nowNs) {
        try {
            final int w = src.getWidth(), h = src.getHeight();
            // Example: 1280×720 gives scale 0.25, so the frame is detected at 320×180.
            float scale = (float) DETECT_WIDTH / Math.max(w, h);

            // 宽高取偶数，至少 2
            int dw = Math.max(2, ((int) (w * scale)) & ~1);
            // Rounding down to even keeps the half-resolution chroma planes whole. Example:
            // 640×481 gives 320×240.
            int dh = Math.max(2, ((int) (h * scale)) & ~1);
            final VideoFrame.Buffer scaled = src.cropAndScale(0, 0, w, h, dw, dh);

            final VideoFrame.I420Buffer i420;
            try {
                i420 = scaled.toI420();
            } finally {
                // The scaled buffer is released as soon as conversion ends, whether or not toI420
                // threw.
                scaled.release();
            }
            process(i420, dw, dh, rotationDeg, nowNs);
        } catch (Exception e) {
            // Only reached when an exception escapes before process runs. process clears busy on
            // its own paths.
            onDetectFailure(e);
            busy = false;
        } finally {
            // Drops the reference retained in offer.
            src.release();
        }
    }

    /** 脸部矩形内 {@link #LUMA_GRID}×{@link #LUMA_GRID} 栅格采样的平均亮度（矩形先旋回缓冲坐标）。 */
    private float faceLuma(byte[] nv21, int rx, int ry,
                           int rotationDeg, float left, float top, float right, float bottom) {
        // 把旋转后的归一矩形转到缓冲坐标
        Rot.rectToBuffer(rotationDeg, left, top, right, bottom, rectScratch);
        // min/max restore the corner order after rotation can swap it. clamp01 keeps every sample
        // inside the buffer.
        float bx0 = clamp01(Math.min(rectScratch[0], rectScratch[2]));
        float bx1 = clamp01(Math.max(rectScratch[0], rectScratch[2]));
        float by0 = clamp01(Math.min(rectScratch[1], rectScratch[3]));
        float by1 = clamp01(Math.max(rectScratch[1], rectScratch[3]));

        long sum = 0;
        int n = 0;
        for (int g = 0; g < LUMA_GRID; g++) {
            float vy = by0 + (by1 - by0) * (g + 0.5f) / LUMA_GRID;
            // Samples cell centres. Example: a face covering the full height with ry = 240 samples
            // rows 10 (0.5/12) through 230 (11.5/12).
            int py = clampInt(Math.round(vy * ry), 0, ry - 1);
            int row = py * rx;
            for (int g2 = 0; g2 < LUMA_GRID; g2++) {
                float vx = bx0 + (bx1 - bx0) * (g2 + 0.5f) / LUMA_GRID;
                int px = clampInt(Math.round(vx * rx), 0, rx - 1);
                sum += nv21[row + px] & 0xFF;
                n++;
            }
        }
        return n == 0 ? 128f : (float) sum / n;
    }

    /** 关闭并清空检测引擎；下次 {@link #process} 时重建。 */
    private void releaseDetector() {
        if (detector != null) {
            // Nulling the field makes the next process call create a fresh engine.
            detector.close();
            detector = null;
        }
    }

    /**
     * 记录一次检测失败：限频打日志；连续 {@link #MAX_FAILS} 次失败后置 {@code ok = false}，
     * 并在 {@link #BACKOFF_NS} 内拒收新帧。
     */
    private void onDetectFailure(Exception e) {
        fails++;
        long now = SystemClock.elapsedRealtimeNanos();
        // With failures arriving every 80 ms, at most one line is logged per 3 s. The count in the
        // message still includes the unlogged failures.
        if (now - lastFailLogNs > FAIL_LOG_THROTTLE_NS) {
            lastFailLogNs = now;
            Log.w("bzface", "HeadDetector: detection failed (" + fails + " in a row): " + e);
        }
        // fails stays at 5 or above until a success, so each further failure pushes the backoff 5
        // s past its own time.
        if (fails >= MAX_FAILS) {
            ok = false;
            backoffUntilNs = SystemClock.elapsedRealtimeNanos() + BACKOFF_NS;
        }
    }

    /**
     * 把 I420 打包成 NV21（Y 面逐行拷贝，色度按 V,U 交错）。
     */
    private static void packNv21(VideoFrame.I420Buffer i420, int rx, int ry, byte[] nv21) {
        ByteBuffer by = i420.getDataY(), bu = i420.getDataU(), bv = i420.getDataV();
        int sy = i420.getStrideY(), su = i420.getStrideU(), sv = i420.getStrideV();

        // NV21 layout: rx*ry luma bytes, then interleaved V,U pairs.
        int idx = 0;
        // Y 面
        for (int row = 0; row < ry; row++) {
            int srcY = row * sy;
            for (int col = 0; col < rx; col++) {
                // Uses absolute get, so the plane buffers' positions are left untouched.
                nv21[idx++] = by.get(srcY + col);
            }
        }
        // 色度：半分辨率，NV21 顺序为 V,U
        int cw = (rx + 1) / 2, ch = (ry + 1) / 2;
        for (int row = 0; row < ch; row++) {
            int posU = row * su, posV = row * sv;
            for (int col = 0; col < cw; col++) {
                nv21[idx++] = bv.get(posV + col);
                nv21[idx++] = bu.get(posU + col);
            }
        }
    }

    /**
     * 在检测线程上：把 I420 打包成 NV21 并释放 I420，运行检测，把归一化的脸矩形与亮度交给
     * {@link HeadFramer#onFaces}，并更新 {@link #hz}。
     */
    private void process(VideoFrame.I420Buffer i420, int rx, int ry, int rotationDeg, long nowNs) {
        try {
            // Example: 320×180 needs 86,400 bytes. The buffer is reallocated only when the frame
            // size changes.
            final int needed = rx * ry * 3 / 2;
            if (nv21.length != needed) {
                nv21 = new byte[needed];
            }
            try {
                packNv21(i420, rx, ry, nv21);
            } finally {
                // The I420 copy is released right after packing. Detection and brightness sampling
                // then read only nv21.
                i420.release();
            }

            if (detector == null) {
                // Created here, on the detection thread, on the first run and after
                // releaseDetector.
                detector = DetectorFactory.create(new DetectorOptions(0));
            }
            DetectorInput input = DetectorInput.of(ByteBuffer.wrap(nv21), rx, ry, rotationDeg);
            List<DetectedFace> faces = Await.await(detector.detect(input), 2L);

            // 检测结果在旋转后的坐标系里：90/270 度时宽高互换
            boolean swapWh = (rotationDeg == 90 || rotationDeg == 270);
            // Example: at 90° a 320×180 buffer is normalized by a width of 180 and a height of
            // 320.
            int bufW = swapWh ? ry : rx, bufH = swapWh ? rx : ry;
            // Faces past 16 are dropped. Only the first detected slots hold this run's values;
            // later slots keep older data.
            int detected = Math.min(faces.size(), faceBuf.length);
            for (int i = 0; i < detected; i++) {
                Rect r = faces.get(i).rect;
                float fxN = clamp01(r.left / (float) bufW), fyN = clamp01(r.top / (float) bufH);
                float fxR = clamp01(r.right / (float) bufW), fyR = clamp01(r.bottom / (float) bufH);
                float luma = faceLuma(nv21, rx, ry, rotationDeg, fxN, fyN, fxR, fyR);
                // Width and height are floored at 0 in case clamping leaves right below left.
                faceBuf[i].set(fxN, fyN, Math.max(0f, fxR - fxN), Math.max(0f, fyR - fyN), luma);
            }

            // 没有脸时改报画面中央亮度
            float centreLuma = (detected == 0) ? centreLuma(nv21, rx, ry) : 0f;
            framer.onFaces(nowNs, faceBuf, detected, centreLuma);

            // 成功一次：清连败计数
            fails = 0;
            ok = true;

            // 相邻两次成功检测的间隔折算频率，做 EMA 平均
            long nowRealNs = SystemClock.elapsedRealtimeNanos();
            if (lastDetectionRealNs != 0) {
                // max(1L, …) avoids dividing by zero. Example: successes 100 ms apart give 10 Hz;
                // with hz at 12 the new value is 12 + 0.25·(10 − 12) = 11.5.
                double instHz = 1e9 / Math.max(1L, nowRealNs - lastDetectionRealNs);
                hz = hz == 0 ? instHz : hz + HZ_EMA_ALPHA * (instHz - hz);
            }
            lastDetectionRealNs = nowRealNs;
        } catch (Exception e) {
            onDetectFailure(e);
        } finally {
            // Cleared on every exit, including failures, so offer can accept the next frame.
            busy = false;
        }
    }

    /** 当前实测检测频率（Hz，EMA 平均）。 */
    public double hz() {
        return hz;
    }

    /** 提交一帧做检测：忙碌、节流或退避期内直接忽略；接受时 retain 输入并投递到检测线程。 */
    public void offer(VideoFrame.Buffer src, int rotationDeg, long nowNs) {
        // lastOfferNs only advances for accepted frames, so dropped frames don't push back the
        // throttle window.
        if (busy || nowNs - lastOfferNs < MIN_DETECT_INTERVAL_NS) return;
        if (!ok && nowNs < backoffUntilNs) return; // 退避期内
        int w = src.getWidth(), h = src.getHeight();
        // An empty frame would make the scale in detect infinite, so it is rejected before any
        // retain.
        if (Math.max(w, h) <= 0) return;
        lastOfferNs = nowNs;
        // The extra reference keeps the buffer alive after the caller releases its own.
        src.retain(); // 由 detect 释放
        busy = true;
        try {
            // post returns false once the looper has quit.
            if (!handler.post(() -> detect(src, rotationDeg, nowNs))) {
                // release() has quit the looper, so detect will never release the reference.
                src.release();
                busy = false;
            }
        } catch (Exception e) {
            src.release();
            onDetectFailure(e);
            busy = false;
        }
    }

    /** 检测是否正常（未处于连续失败状态）。 */
    public boolean ok() {
        // Written by the detection thread. It is false from the fifth consecutive failure until
        // the next success.
        return ok;
    }

    public void release() {
        // 在检测线程上关闭引擎，然后退出线程
        handler.post(new ReleaseTask(2, this));
        // quitSafely still runs messages already queued, including the ReleaseTask just posted.
        thread.quitSafely();
    }

}
