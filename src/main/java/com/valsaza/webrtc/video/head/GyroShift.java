/*
 * Integrates gyroscope angular velocity, event by event, into running angles for each axis. Each
 * sample's angles and timestamp go into a fixed-size ring, so another thread can ask for the angle
 * at any moment. onSensorChanged runs on the private HandlerThread set up by start(). It fixes the
 * timestamp source once from the first event, integrates with a clamped dt, and calls push. at()
 * reads the ring under the same monitor. It interpolates between the two samples around the
 * requested time, or extrapolates past the newest. release() unregisters the listener and quits
 * the thread.
 */
package com.valsaza.webrtc.video.head;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

/**
 * 陀螺角位移。逐事件对 {@link Sensor#TYPE_GYROSCOPE} 的角速度积分，把累积角度连同时间戳存进环形缓冲，
 * 供按任意时刻取值（插值 + 线性外推）。见 {@link HeadFramer.Shift}。
 *
 * <p>首个事件的时间戳与 elapsedRealtimeNanos 相差过大时，改用送达时刻的 elapsedRealtimeNanos 打时间戳。
 */
public final class GyroShift implements HeadFramer.Shift, SensorEventListener {
    /**
     * Example: after a 200 ms gap, a rate of 1 rad/s adds only 0.05 rad instead of 0.2.
     */
    private static final float MAX_DT = 0.050f; // 单拍 dt 上限（50ms，防丢事件时积分飙升）
    /**
     * Must stay a power of two because every index wraps with & (CAPACITY - 1). At the requested 5
     * ms period, 1024 samples hold about 5.1 s of history.
     */
    private static final int CAPACITY = 1 << 10; // 环形角度历史（power of two）
    private static final long MAX_EXTRAPOLATE_NS = 30_000_000L; // 外推封顶 30ms，避末拍噪声外飞
    private static final long CLOCK_SLOP_NS = 100_000_000L; // sensor 时钟与 elapsedRealtimeNanos 差距容忍

    private final SensorManager mgr;
    private final Sensor sensor;
    private HandlerThread thread;
    private Handler handler;

    /** 各轴累积角度（弧度）。 */
    private final float[] theta = new float[3];

    /** 角度时间轴（nanos）：{@code ringT[i]} 是第 i 拍累积角度对应的事件时间戳。 */
    private final long[] ringT = new long[CAPACITY];
    private final float[] ringX = new float[CAPACITY];
    private final float[] ringY = new float[CAPACITY];
    private final float[] ringZ = new float[CAPACITY];
    private int ringHead; // 下一写入位置
    /**
     * Until ringCount reaches CAPACITY the oldest sample is at index 0; after that it is the slot
     * ringHead is about to overwrite, which at() relies on.
     */
    private int ringCount; // 已写入（饱和至 CAPACITY）

    /**
     * Zero doubles as "no previous event", so the first event only records its time and integrates
     * nothing.
     */
    private long lastEventNs; // 上一事件时间戳（nanos），首次 0
    /** 对时开关：sensor 时钟与 elapsedRealtimeNanos 偏差过大时改用 {@code SystemClock.elapsedRealtimeNanos()}。 */
    private boolean clockChecked;
    /**
     * Set at most once, from the first event. release() resets neither flag, so a later start()
     * keeps that first decision.
     */
    private boolean stampWithElapsedRealtime;

    public GyroShift(Context context) {
        this.mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service, sensor stays null, so available() is false and start() does
        // nothing.
        this.sensor = mgr == null ? null : mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public boolean available() {
        return sensor != null;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** 推入一拍累积角度（事件回调内调）；同步防与读取线程撕裂。 */
    private synchronized void push(long t, float x, float y, float z) {
        ringT[ringHead] = t;
        ringX[ringHead] = x;
        ringY[ringHead] = y;
        ringZ[ringHead] = z;
        // Example: a head at 1023 wraps to 0.
        ringHead = (ringHead + 1) & (CAPACITY - 1);
        if (ringCount < CAPACITY) ringCount++;
    }

    /**
     * 估算时刻 {@code t} 的累积角度：在环里找 {@code t} 前后两拍插值；
     * 落在最新拍之后则沿最后一段角速度线性外推，上限 {@link #MAX_EXTRAPOLATE_NS}。
     * 环为空或 {@code t} 早于最老拍时返回 false。
     */
    @Override
    public synchronized boolean at(long t, float[] out) {
        if (ringCount == 0) return false;
        // Steps back one slot with wrap, so a head of 0 gives 1023.
        int newestIx = (ringHead - 1 + CAPACITY) & (CAPACITY - 1);
        int oldestIx = ringCount < CAPACITY ? 0 : ringHead;
        long oldestT = ringT[oldestIx];
        long newestT = ringT[newestIx];

        if (t < oldestT) return false; // 太旧的请求：环已丢
        // Example: samples at 100 ms (0.10 rad) and 105 ms (0.11 rad), queried at 150 ms. The 50
        // ms lead is capped to 30 ms and the slope is 2 rad/s, so the result is 0.11 + 0.06 = 0.17
        // rad.
        if (t >= newestT) {
            // 落最新拍之后：沿最后一段角速度外推，封顶 MAX_EXTRAPOLATE_NS
            long dtFuture = Math.min(t - newestT, MAX_EXTRAPOLATE_NS);
            float futureDt = dtFuture / 1e9f;
            if (ringCount >= 2 && futureDt > 0f) {
                int prevIx = (newestIx - 1 + CAPACITY) & (CAPACITY - 1);
                float segDt = (ringT[newestIx] - ringT[prevIx]) / 1e9f;
                if (segDt > 0f) {
                    out[0] = ringX[newestIx] + (ringX[newestIx] - ringX[prevIx]) / segDt * futureDt;
                    out[1] = ringY[newestIx] + (ringY[newestIx] - ringY[prevIx]) / segDt * futureDt;
                    out[2] = ringZ[newestIx] + (ringZ[newestIx] - ringZ[prevIx]) / segDt * futureDt;
                    return true;
                }
            }
            // Holds the newest angle when only one sample exists, the segment has no positive
            // duration, or t equals the newest timestamp.
            out[0] = ringX[newestIx];
            out[1] = ringY[newestIx];
            out[2] = ringZ[newestIx];
            return true;
        }
        // t 落 [oldest, newest)：从新到老扫相邻拍，找第一个 ringT[prev] ≤ t 的段插值
        int j = newestIx;
        // Walks at most ringCount - 1 segments from newest to oldest. The oldest-sample return
        // below covers the case where no segment starts at or before t.
        for (int k = 0; k < ringCount - 1; k++) {
            int prev = (j - 1 + CAPACITY) & (CAPACITY - 1);
            long pt = ringT[prev];
            long nt = ringT[j];
            if (t >= pt) {
                // Example: pt = 100 ms, nt = 105 ms, t = 102 ms gives frac 0.4. Equal timestamps
                // give 0 to avoid dividing by zero.
                float frac = nt == pt ? 0f : (float) (t - pt) / (float) (nt - pt);
                out[0] = ringX[prev] + frac * (ringX[j] - ringX[prev]);
                out[1] = ringY[prev] + frac * (ringY[j] - ringY[prev]);
                out[2] = ringZ[prev] + frac * (ringZ[j] - ringZ[prev]);
                return true;
            }
            j = prev;
        }
        // 未找到段：钳到最老拍
        out[0] = ringX[oldestIx];
        out[1] = ringY[oldestIx];
        out[2] = ringZ[oldestIx];
        return true;
    }

    /** 单事件入队：首个事件决定时间戳来源；按 dt 积分累积角度。 */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!clockChecked) {
            clockChecked = true;
            long now = SystemClock.elapsedRealtimeNanos();
            // Example: if the first event's stamp is 2 s away from elapsedRealtimeNanos, every
            // later sample is stamped at delivery, so queries made on that clock still line up
            // with the ring.
            if (Math.abs(event.timestamp - now) > CLOCK_SLOP_NS) {
                stampWithElapsedRealtime = true;
                Log.w("bzface", "GyroShift: sensor timestamps are off by "
                        + ((event.timestamp - now) / 1_000_000L)
                        + " ms from elapsedRealtimeNanos; stamping samples at delivery instead");
            }
        }
        long t = stampWithElapsedRealtime ? SystemClock.elapsedRealtimeNanos() : event.timestamp;
        // A backwards or equal timestamp clamps dt to 0. The event then only moves lastEventNs and
        // is neither integrated nor pushed.
        float dt = lastEventNs == 0 ? 0f : clamp((t - lastEventNs) / 1e9f, 0f, MAX_DT);
        lastEventNs = t;
        if (dt <= 0f) return;
        theta[0] += event.values[0] * dt;
        theta[1] += event.values[1] * dt;
        theta[2] += event.values[2] * dt;
        push(t, theta[0], theta[1], theta[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Does nothing without a gyroscope. Sensor callbacks then run on the new thread and call push,
     * which contends with at() for this object's monitor.
     */
    public void start() {
        if (sensor == null) return;
        thread = new HandlerThread("bzface-gyro");
        thread.start();
        handler = new Handler(thread.getLooper());
        // 采样周期 5ms，不做批量上报，回调跑在独立线程
        mgr.registerListener(this, sensor, 5_000, 0, handler);
    }

    public void release() {
        // quitSafely lets callbacks already queued on the looper finish. The ring and angles are
        // kept.
        if (mgr != null && sensor != null) mgr.unregisterListener(this, sensor);
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }
}
