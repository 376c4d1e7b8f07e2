package com.valsaza.webrtc.video;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.valsaza.webrtc.video.head.CameraLens;
import com.valsaza.webrtc.video.head.GyroAxes;
import com.valsaza.webrtc.video.head.GyroShift;
import com.valsaza.webrtc.video.head.HeadDetector;
import com.valsaza.webrtc.video.head.HeadFramer;
import com.valsaza.webrtc.video.head.Pad;
import com.valsaza.webrtc.video.head.Rot;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.VideoFrame;

/**
 * Head-framing track processor: crops every frame to a square around
 * the head, following HeadFramer's predicted crop (fed by HeadDetector
 * and, where available, the gyro), scaled to a fixed output size.
 * Frames too small to crop pass through unchanged.
 */
public class FaceCrop implements LocalVideoTrack.ExternalVideoFrameProcessing {

  private static final long LOG_THROTTLE_NS = 3000000000L;

  public static volatile int outputSize;

  private final int size;
  private final float[] crop = new float[4];
  private final float[] bufRect = new float[4];

  private final HeadFramer framer;
  private final HeadDetector detector;
  private final CameraLens.Info lens;
  /** Null when the device has no usable gyro. */
  private final GyroShift gyro;

  // Throttled status log.
  private long lastLogNs;
  private boolean lensSet;
  private boolean loggedGyroOff;
  private boolean lastDetectorOk = true;

  public FaceCrop(Context ctx, int size, String camera) {
    // Clearing the low bit rounds an odd size down to even, e.g. 481 becomes 480 and 480 stays.
    this.size = size & ~1; // even output size
    lens = CameraLens.probe(ctx, camera);
    GyroShift shift = new GyroShift(ctx);
    if (shift.available()) {
      shift.start();
      gyro = shift;
    } else {
      gyro = null;
    }
    framer = new HeadFramer(gyro);
    detector = new HeadDetector(framer);
  }

  /** Gyro-model prior gain: focal length over sensor width, with the
   *  width narrowed when the buffer's aspect crops the active array
   *  horizontally. */
  private float gainXFor(int bufW, int bufH) {
    // CameraLens leaves these at zero when it cannot read them. In that case the 75° default gain
    // is used.
    if (lens.focalMm <= 0 || lens.sensorWmm <= 0 || lens.sensorHmm <= 0) {
      return GyroAxes.DEFAULT_GAIN_X;
    }
    float sensorW = lens.sensorWmm;
    if (lens.activeW > 0 && lens.activeH > 0) {
      float activeAspect = (float) lens.activeW / lens.activeH;
      float bufAspect = (float) bufW / bufH;
      // For example, a 4:3 active array feeding a square buffer keeps 0.75 of the width, so 6.4 mm
      // becomes 4.8 mm and the gain rises.
      if (activeAspect > bufAspect) {
        sensorW = sensorW * bufAspect / activeAspect; // horizontal crop: vertical kept
      }
    }
    // For example, 4 mm over 6 mm gives about 0.667.
    return lens.focalMm / sensorW; // = 1/(2 tan(fovH/2))
  }

  /** Logs the gyro switching off (once), the detector going down, and
   *  a throttled status line. */
  private void maybeLog() {
    if (!loggedGyroOff && framer.gyroOff()) {
      loggedGyroOff = true;
      Log.w("bzface", "gyro fit negative: axes wrong for this camera, gyro off");
    }
    boolean ok = detector.ok();
    // Logs only on the ok-to-down transition. Because the flag starts true, a detector that is
    // down from the first frame still logs once.
    if (lastDetectorOk && !ok) {
      Log.w("bzface", "detector down: too many ML Kit failures "
          + "in a row");
    }
    lastDetectorOk = ok;

    long nowNs = SystemClock.elapsedRealtimeNanos();
    if (nowNs - lastLogNs < LOG_THROTTLE_NS) return;
    lastLogNs = nowNs;
    Log.i("bzface", framer.describe()
        + " det " + Math.round(detector.hz()) + "Hz");
  }

  @Override
  public VideoFrame onFrame(VideoFrame frame) {
    VideoFrame.Buffer src = frame.getBuffer();
    int bufW = src.getWidth(), bufH = src.getHeight();
    int rot = frame.getRotation();
    // Upright dimensions: swapped for quarter-turn rotations.
    boolean rotated = rot % 180 != 0;
    int w = rotated ? bufH : bufW, h = rotated ? bufW : bufH;
    if (w < 16 || h < 16) return frame; // too small to detect/crop sanely

    // Lens-dependent axis/orientation mapping: once, on the first
    // frame large enough to crop.
    if (!lensSet) {
      // Set before setLens, so this runs once per instance: the gain comes from the first
      // large-enough frame's buffer size, and later size changes do not update it.
      lensSet = true;
      framer.setLens(lens.sensorOrientation, lens.front,
          gainXFor(bufW, bufH));
    }

    long nowNs = SystemClock.elapsedRealtimeNanos();
    // The detector and the crop prediction share the same timestamp.
    detector.offer(src, rot, nowNs);

    // Predicted crop in upright frame coordinates.
    framer.crop(nowNs, w, h, rot, crop);
    maybeLog();

    // Map the crop to normalized buffer coordinates, then to pixels.
    float x = crop[0], y = crop[1], cw = crop[2], ch = crop[3];
    // Results are fractions of the buffer, which is why they are scaled by bufW and bufH below.
    // They can fall outside 0..1 when the crop reaches off the frame.
    Rot.rectToBuffer(rot, x, y, x + cw, y + ch, bufRect);
    float sx0 = bufRect[0] * bufW, sy0 = bufRect[1] * bufH;
    float sx1 = bufRect[2] * bufW, sy1 = bufRect[3] * bufH;

    VideoFrame.Buffer out;
    if (src instanceof VideoFrame.TextureBuffer) {
      // Texture buffers: crop directly, at least 2px each way.
      out = src.cropAndScale(
          Math.round(sx0), Math.round(sy0),
          Math.max(2, Math.round(sx1 - sx0)),
          Math.max(2, Math.round(sy1 - sy0)), size, size);
    } else {
      // CPU buffers: crops inside the frame use even offsets and
      // dimensions, aligned down; crops reaching off the frame go
      // through Pad.
      int ix = Math.round(sx0), iy = Math.round(sy0);
      int ix1 = Math.round(sx1), iy1 = Math.round(sy1);
      // Any edge past the buffer, e.g. ix = -3 or ix1 = 650 on a 640-wide buffer, takes the padded
      // path instead of cropAndScale.
      if (ix < 0 || iy < 0 || ix1 > bufW || iy1 > bufH) {
        out = Pad.padded(src, ix, iy, ix1, iy1, size);
      } else {
        // Offsets align down (37 becomes 36) and sizes are measured from the unaligned start, so
        // ax + cropW never exceeds ix1 and the crop stays inside the buffer.
        int ax = ix & ~1, ay = iy & ~1;
        int cropW = (ix1 - ix) & ~1, cropH = (iy1 - iy) & ~1;
        // The frame is returned uncropped at its own size and rotation, not at the output size.
        if (cropW < 2 || cropH < 2) return frame; // too small to crop
        out = src.cropAndScale(ax, ay, cropW, cropH, size, size);
      }
    }
    // The rotation is passed on unchanged because the crop was taken in buffer space.
    return new VideoFrame(out, rot, frame.getTimestampNs());
  }

  public void release() {
    if (gyro != null) {
      gyro.release();
    }
    detector.release();
  }

  /** Framer and detector status as a map. */
  public Map<String, Object> status() {
    Map<String, Object> out = new HashMap<>();
    framer.status(out, detector.hz(), detector.ok());
    return out;
  }
}
