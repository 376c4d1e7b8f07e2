package com.valsaza.webrtc.video.head;

/** 1€ adaptive low-pass filter: heavily smoothed when still, little lag on
 *  fast movements. */
public final class OneEuro {
    private final float minCutoff, beta, dCutoff;
    private float x, dx;
    private long lastNs;
    private boolean has;

    public OneEuro(float minCutoff, float beta, float dCutoff) {
        this.minCutoff = minCutoff; this.beta = beta; this.dCutoff = dCutoff;
    }

    private static float alpha(float cutoff, float dt) {
        float te = 1.0f / (6.2831855f * cutoff);
        // Equals dt / (dt + te) with te = 1/(2π·cutoff); at 1.2 Hz and 30 fps this is 0.20.
        return 1.0f / (1.0f + te / dt);
    }

    public float filter(float value, long nowNs) {
        if (!has) { has = true; x = value; dx = 0; lastNs = nowNs; return value; }
        float dt = (nowNs - lastNs) / 1e9f;
        // Repeated or out-of-order timestamps return the last output without changing state.
        if (dt <= 0) return x;
        lastNs = nowNs;
        float deriv = (value - x) / dt;
        dx += alpha(dCutoff, dt) * (deriv - dx);
        float cutoff = minCutoff + beta * Math.abs(dx);
        x += alpha(cutoff, dt) * (value - x);
        return x;
    }

    /** Track an external correction (e.g. gyro camera-motion shift) without
     *  resetting the filter state. */
    public void offset(float delta) {
        // Moves the estimate but not dx, so the shift does not register as speed.
        if (has) x += delta;
    }

    public void reset() { has = false; }

    public float value() { return x; }
}
