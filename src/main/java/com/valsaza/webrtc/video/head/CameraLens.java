package com.valsaza.webrtc.video.head;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.SizeF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes the capture camera's characteristics: facing, sensor
 * orientation, focal length, physical sensor size and active array
 * size.
 *
 * Camera2 ids are read through CameraManager; ids of the form
 * "Camera N" fall back to the Camera1 API; for anything else a
 * front-facing camera at orientation 270 is guessed.
 */
public final class CameraLens {

  private CameraLens() {}

  public static final class Info {
    public boolean front;
    public float focalMm;
    public float sensorWmm, sensorHmm;
    public int activeW, activeH;
    public int sensorOrientation;
  }

  private static final Pattern CAMERA1_ID =
      Pattern.compile("Camera\\s+(\\d+)");

  public static Info probe(Context ctx, String camera) {
    Info info = new Info();
    // Ids unknown to Camera2 make this throw, which sends them to the Camera1 path.
    try {
      CameraCharacteristics cc = ((CameraManager)
          ctx.getSystemService(Context.CAMERA_SERVICE))
          .getCameraCharacteristics(camera);

      Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
      info.front = facing != null
          && facing == CameraCharacteristics.LENS_FACING_FRONT;

      Integer sensor = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // Falls back to 90 when the characteristic is absent.
      info.sensorOrientation = sensor != null ? sensor : 90;

      float[] focals = cc.get(
          CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
      // Only the first listed focal length is used. When none is listed it stays 0, and the gain
      // falls back to its default.
      if (focals != null && focals.length > 0) info.focalMm = focals[0];

      SizeF phys = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
      if (phys != null) {
        info.sensorWmm = phys.getWidth();
        info.sensorHmm = phys.getHeight();
      }

      Rect active = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      if (active != null) {
        info.activeW = active.width();
        info.activeH = active.height();
      }
    } catch (Exception e) {
      try {
        // Camera1-style id: read facing and orientation by index.
        Matcher m = CAMERA1_ID.matcher(
            camera == null ? "" : camera);
        // find() rather than matches(), so the pattern may appear anywhere: "Camera 1, Facing
        // front" yields index 1.
        if (m.find()) {
          Camera.CameraInfo ci = new Camera.CameraInfo();
          Camera.getCameraInfo(Integer.parseInt(m.group(1)), ci);
          info.front = ci.facing
              == Camera.CameraInfo.CAMERA_FACING_FRONT;
          info.sensorOrientation = ci.orientation;
          // This path leaves the focal length and the sensor and active sizes at zero.
          return info;
        }
      } catch (Exception ignored) {}
      // Neither API knew the id: guess front-facing at 270.
      info.front = true;
      info.sensorOrientation = 270;
      Log.w("bzface", "CameraLens: could not read " + camera
          + "; guessing front-facing, orientation 270");
    }
    return info;
  }
}
