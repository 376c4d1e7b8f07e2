package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for WebRTC's video frame (the real library needs native code that does not load on the
 * JVM): a buffer, the clockwise rotation that makes it upright, and a timestamp.
 */
public class VideoFrame {

    /** Frame pixels, reference counted. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** The crop (x, y, w, h) scaled to scaleW x scaleH, as a new buffer. */
        Buffer cropAndScale(int x, int y, int w, int h, int scaleW, int scaleH);

        /** This buffer in I420; the caller releases it. */
        I420Buffer toI420();

        void retain();

        void release();
    }

    /** A buffer of Y, U and V planes; U and V at half size. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /** A buffer that lives in a GPU texture. */
    public interface TextureBuffer extends Buffer {
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * Nothing is checked here, while WebRTC's constructor throws IllegalArgumentException for a
     * null buffer or a rotation that is not a multiple of 90.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
