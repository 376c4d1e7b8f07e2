package com.valsaza.webrtc.video.head;

import java.util.Arrays;
import java.util.Locale;

/**
 * Online fit of a linear gyro → drift model for several candidate
 * latencies.
 *
 * Each candidate keeps exponentially forgotten least-squares sums and
 * solves for a coefficient pair (cx, cy), pulled lightly toward the
 * prior coefficients. The candidate with the lowest residual ratio is
 * used, with hysteresis; if even the best one explains almost nothing
 * after enough samples, the model switches itself off until reset.
 */
public final class GyroModel {

  /** Index of the latency candidate used before MIN_SAMPLES. */
  public static final int DEFAULT_LATENCY = 2;

  /** Latency candidates: 0…110ms. */
  public static final long[] LATENCIES_NS = {
      0, 20000000L, 40000000L, 60000000L, 80000000L, 110000000L
  };

  static final int MIN_SAMPLES = 15;       // below: prior coefficients in use
  /** Weight pulling each solve toward the prior coefficients. */
  static final float PRIOR = 0.001f;
  static final int OFF_SAMPLES = 40;       // minimum before off possible
  static final float OFF_RATIO = 0.9f;     // best residual ratio above: gyro off
  /** Forget factor of the weighted sums. */
  static final float FORGET = 0.98f;
  /** Minimum rotation of the reference feature for a sample to count. */
  static final float MIN_ROT = 0.004f;
  /** Best-latency hysteresis: a candidate must beat the current best
   *  residual ratio by more than this to take over. */
  static final float SWITCH_MARGIN = 0.02f;

  private final float[] priorX = new float[3];
  private final float[] priorY = new float[3];
  private final Cand[] cands = new Cand[LATENCIES_NS.length];
  private boolean off;
  private int sampleCount;
  private int best = GyroModel.DEFAULT_LATENCY; // sticky: hysteresis reference (moves no earlier than MIN_SAMPLES)

  public GyroModel() {
    for (int i = 0; i < cands.length; i++) cands[i] = new Cand();
  }

  public int samples() {
    return sampleCount;
  }

  /** Currently best latency candidate's index into LATENCIES_NS. */
  public int latencyIndex() {
    return sampleCount >= MIN_SAMPLES ? best : GyroModel.DEFAULT_LATENCY;
  }

  public long latencyNs() {
    return LATENCIES_NS[latencyIndex()];
  }

  /** Weighted moving residual ratio (residual variance over variance
   *  around zero) of the current best candidate; smaller is better,
   *  NaN before MIN_SAMPLES. */
  public float fit() {
    return sampleCount >= MIN_SAMPLES ? ratio(cands[best]) : Float.NaN;
  }

  /** Coefficients in use: the best candidate's, or the prior before
   *  MIN_SAMPLES. */
  public float[] coeffX() {
    // Returns the live arrays, not copies. Writing to them changes the model.
    return sampleCount >= MIN_SAMPLES ? cands[best].coeffXs : priorX;
  }

  public float[] coeffY() {
    return sampleCount >= MIN_SAMPLES ? cands[best].coeffYs : priorY;
  }

  /** True once the fit judged the gyro useless; stays until reset. */
  public boolean off() {
    return off;
  }

  /** One residual sample with features per candidate; a null entry
   *  skips that candidate. */
  public void add(float residX, float residY, float[][] feats) {
    // Gating uses the default candidate's feature only. If that entry is null, the sample is
    // dropped for every candidate and does not count.
    if (off || feats[DEFAULT_LATENCY] == null
        || GyroModel.norm(feats[DEFAULT_LATENCY]) < MIN_ROT) return; // too little rotation to learn from
    sampleCount++;

    for (int c = 0; c < cands.length; c++) {
      float[] u = feats[c];
      if (u == null) continue; // no feature for this candidate yet
      Cand cand = cands[c];
      // The error uses coefficients from before this sample updates them, so the ratio measures
      // prediction rather than fit.
      float elx = residX - GyroModel.dot(cand.coeffXs, u);
      float ely = residY - GyroModel.dot(cand.coeffYs, u);
      // With FORGET 0.98 each sum weights roughly the last 1/(1 − 0.98) = 50 samples.
      cand.squaredError = ely * ely
          + (elx * elx + FORGET * cand.squaredError);
      cand.squaredTotal = residY * residY
          + (residX * residX + FORGET * cand.squaredTotal);
      // Old quadratic sums are decayed once before this sample's terms are added.
      for (int i = 0; i < 6; i++) cand.quadSums[i] *= FORGET;
      cand.quadSums[0] += u[0] * u[0];
      cand.quadSums[1] += u[0] * u[1]; // upper triangle: xx, xy, xz,
      cand.quadSums[2] += u[0] * u[2]; // yy, yz, zz
      cand.quadSums[3] += u[1] * u[1];
      cand.quadSums[4] += u[1] * u[2];
      cand.quadSums[5] += u[2] * u[2];
      for (int i = 0; i < 3; i++) { // windowed least squares
        cand.crossX[i] = FORGET * cand.crossX[i] + u[i] * residX;
        cand.crossY[i] = FORGET * cand.crossY[i] + u[i] * residY;
      }
      solve(cand);
    }

    if (sampleCount < MIN_SAMPLES) return;
    // Best-latency hysteresis: switch only to a candidate clearly
    // better than the current best.
    float top = ratio(cands[best]);
    // Later candidates must beat the running top. For example, with best at 0.50, a candidate at
    // 0.49 does not take over and one at 0.47 does.
    for (int c = 0; c < cands.length; c++) {
      float r = ratio(cands[c]);
      if (r < top - SWITCH_MARGIN) { top = r; best = c; }
    }
    // if even the best candidate explains (almost) nothing, the gyro
    // buys us nothing — switch off for good (until reset)
    if (sampleCount >= OFF_SAMPLES && top > OFF_RATIO) off = true;
  }

  /** Drift predicted for features u: coefficients · u, using the
   *  prior before MIN_SAMPLES. */
  public void shift(float[] u, float[] out) {
    float[] coeffXs = sampleCount >= MIN_SAMPLES
        ? cands[best].coeffXs : priorX;
    float[] coeffYs = sampleCount >= MIN_SAMPLES
        ? cands[best].coeffYs : priorY;
    out[0] = GyroModel.dot(coeffXs, u);
    out[1] = GyroModel.dot(coeffYs, u);
  }

  public String describe() {
    float[] dx = coeffX(), dy = coeffY();
    // Integer division gives whole milliseconds: 110000000 ns prints as 110.
    return String.format(Locale.US,
        "L%dms resid=%.2f n=%d%s cx=[%.2f %.2f %.2f] cy=[%.2f %.2f %.2f]",
        LATENCIES_NS[latencyIndex()] / 1000000, fit(), sampleCount,
        off ? " OFF" : "",
        dx[0], dx[1], dx[2], dy[0], dy[1], dy[2]);
  }

  /** Clears all sums and restarts every candidate from the prior. */
  public void reset() {
    sampleCount = 0;
    best = GyroModel.DEFAULT_LATENCY;
    off = false;
    for (Cand c : cands) {
      Arrays.fill(c.quadSums, 0f);
      Arrays.fill(c.crossX, 0f);
      Arrays.fill(c.crossY, 0f);
      c.squaredError = c.squaredTotal = 0f;
      solve(c); // coefficients back to the prior
    }
  }

  /** Sets the prior coefficients and re-solves every candidate. */
  public void setPrior(float[] coeffXs, float[] coeffYs) {
    // Reads only the first three entries. Sums and sample count are kept, and the re-solve moves
    // every candidate toward the new prior.
    System.arraycopy(coeffXs, 0, priorX, 0, 3);
    System.arraycopy(coeffYs, 0, priorY, 0, 3);
    for (Cand c : cands) solve(c);
  }

  private static float dot(float[] c, float[] u) {
    return c[0] * u[0] + c[1] * u[1] + c[2] * u[2];
  }

  private static float norm(float[] u) {
    return (float) Math.sqrt(dot(u, u));
  }

  /** Lower = better: residual variance over variance around zero.
   *  Fresh window = 1 (baseline). */
  private static float ratio(Cand c) {
    // An empty window counts as ratio 1, the same as explaining nothing.
    return c.squaredTotal > 0f ? c.squaredError / c.squaredTotal : 1f;
  }

  public static final class Cand {
    /** xx, xy, xz, yy, yz, zz (upper triangle, decay-weighted). */
    final float[] quadSums = new float[6];
    final float[] crossX = new float[3];
    final float[] coeffXs = new float[3];
    final float[] crossY = new float[3];
    final float[] coeffYs = new float[3];
    float squaredTotal, squaredError;

    private Cand() {}
  }

  private void solve(Cand cand) {
    // Adding PRIOR to the diagonal pulls the solve toward the prior. With all sums zero the solve
    // returns exactly the prior, since (PRIOR·I)⁻¹·PRIOR·p = p.
    float ax = cand.quadSums[0] + PRIOR, bx = cand.quadSums[1], cx = cand.quadSums[2];
    float dy = cand.quadSums[3] + PRIOR, ey = cand.quadSums[4];
    float fz = cand.quadSums[5] + PRIOR;
    // Cofactors of the symmetric 3×3 matrix, with the determinant expanded along the first row.
    float c11 = dy * fz - ey * ey, c12 = ey * cx - bx * fz,
        c13 = bx * ey - dy * cx;
    float det = ax * c11 + bx * c12 + cx * c13;
    // With empty sums the determinant is PRIOR³ = 1e-9, well above this threshold.
    if (Math.abs(det) < 1e-18f) {
      // singular system: fall back to the prior
      System.arraycopy(priorX, 0, cand.coeffXs, 0, 3);
      System.arraycopy(priorY, 0, cand.coeffYs, 0, 3);
      return;
    }
    float c22 = fz * ax - cx * cx, c23 = cx * bx - ey * ax,
        c33 = ax * dy - bx * bx;
    solveAxis(cand.crossX, priorX, cand.coeffXs,
        c11, c12, c13, c22, c23, c33, det);
    solveAxis(cand.crossY, priorY, cand.coeffYs,
        c11, c12, c13, c22, c23, c33, det);
  }

  private static void solveAxis(
      float[] b, float[] p, float[] cc,
      float c11, float c12, float c13, float c22, float c23,
      float c33, float det) {
    float t0 = b[0] + PRIOR * p[0], t1 = b[1] + PRIOR * p[1],
        t2 = b[2] + PRIOR * p[2];
    // Inverse as adjugate over determinant. Because the matrix is symmetric, c21 = c12, c31 = c13
    // and c32 = c23.
    cc[0] = (c11 * t0 + c12 * t1 + c13 * t2) / det;
    cc[1] = (c12 * t0 + c22 * t1 + c23 * t2) / det;
    cc[2] = (c13 * t0 + c23 * t1 + c33 * t2) / det;
    // Clamp each coefficient to three times its prior, at least 0.6.
    for (int i = 0; i < 3; i++) {
      // For example, a prior of 0.1 gives a limit of 0.6, a prior of 0.5 gives 1.5, and a prior of
      // 0 gives 0.6. A prior value always lies within its own limit.
      float limit = Math.max(3f * Math.abs(p[i]), 0.6f);
      cc[i] = Math.max(-limit, Math.min(limit, cc[i]));
    }
  }
}
