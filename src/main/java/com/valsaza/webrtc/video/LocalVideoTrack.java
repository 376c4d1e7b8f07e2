/*
 * Holds the callback type that the local camera track runs on each frame before sending it. The
 * class itself cannot be instantiated.
 */
package com.valsaza.webrtc.video;

import org.webrtc.VideoFrame;

/** The local camera track's hooks. */
public final class LocalVideoTrack {
  private LocalVideoTrack() {}

  /** Processes each camera frame; the track sends on the frame that it returns. */
  public interface ExternalVideoFrameProcessing {
    VideoFrame onFrame(VideoFrame frame);
  }
}
