package com.valsaza.webrtc.video.head;

/**
 * Pure gyro math: maps device rotation rates to image-space shifts
 * for a given sensor orientation and lens facing.
 */
public final class GyroAxes {

  private GyroAxes() {}

  /** 1/(2 tan(fovH/2)) for a 75° horizontal field of view. */
  public static final float DEFAULT_GAIN_X = gainForHfov(75f);

  public static float gainForHfov(float hfovDeg) {
    // For example, 75° gives 1/(2·tan 37.5°) ≈ 0.652.
    return 1f / (2f * (float) Math.tan(Math.toRadians(hfovDeg) / 2.0));
  }

  /**
   * Device rates → image shift features: out[0] horizontal (scaled by
   * gainX), out[1] vertical (scaled by gainY).
   */
  public static void rates(
      int sensorOrientation, boolean front,
      float gainX, float gainY,
      float ax, float ay, float az,
      float[] out) {
    float s = front ? -1f : 1f; // front camera flips the ax terms

    // Per sensor orientation: image axes as combinations of the
    // device axes.
    float ux, uy, uz, vx, vy, vz;
    switch (sensorOrientation) {
      // Covers 0 and any value that is not a quarter turn.
      default:
        ux = 0f; uy = -1f; uz = 0f; vx = s; vy = 0f; vz = 0f; break;
      case 90:
        ux = -s; uy = 0f; uz = 0f; vx = 0f; vy = -1f; vz = 0f; break;
      case 180:
        ux = 0f; uy = 1f; uz = 0f; vx = -s; vy = 0f; vz = 0f; break;
      case 270:
        ux = s; uy = 0f; uz = 0f; vx = 0f; vy = 1f; vz = 0f; break;
    }

    // All z weights are zero in every case, so az has no effect. The horizontal term is negated;
    // the vertical is not.
    float u = -gainX * (uz * az + (uy * ay + ux * ax));
    float v = gainY * (vz * az + (vy * ay + vx * ax));
    out[0] = u;
    out[1] = v;
  }
}
