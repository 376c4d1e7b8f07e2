package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for WebRTC's Java-heap I420 buffer: real planes, a nearest-sample crop and scale, and
 * a reference count.
 */
public final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer dataY, dataU, dataV;
    private final int strideY, strideUV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.strideY = width;
        this.strideUV = (width + 1) / 2;
        // The planes are heap buffers here, while WebRTC's allocate puts them in direct native
        // memory.
        this.dataY = ByteBuffer.allocate(strideY * height);
        this.dataU = ByteBuffer.allocate(strideUV * ((height + 1) / 2));
        this.dataV = ByteBuffer.allocate(strideUV * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public ByteBuffer getDataY() { return dataY; }

    @Override public ByteBuffer getDataU() { return dataU; }

    @Override public ByteBuffer getDataV() { return dataV; }

    @Override public int getStrideY() { return strideY; }

    @Override public int getStrideU() { return strideUV; }

    @Override public int getStrideV() { return strideUV; }

    @Override
    public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int scaleW, int scaleH) {
        // Each output sample is copied from its nearest source sample, with no filtering, where
        // WebRTC crops and scales through native libyuv code.
        JavaI420Buffer out = allocate(scaleW, scaleH);
        scalePlane(dataY, strideY, x, y, w, h, out.dataY, out.strideY, scaleW, scaleH);
        int halfW = (scaleW + 1) / 2, halfH = (scaleH + 1) / 2;
        scalePlane(dataU, strideUV, x / 2, y / 2, Math.max(1, w / 2), Math.max(1, h / 2),
            out.dataU, out.strideUV, halfW, halfH);
        scalePlane(dataV, strideUV, x / 2, y / 2, Math.max(1, w / 2), Math.max(1, h / 2),
            out.dataV, out.strideUV, halfW, halfH);
        return out;
    }

    private static void scalePlane(ByteBuffer in, int inStride, int x, int y, int w, int h,
                                   ByteBuffer out, int outStride, int outW, int outH) {
        for (int row = 0; row < outH; row++) {
            int sy = y + row * h / outH;
            for (int col = 0; col < outW; col++) {
                out.put(row * outStride + col, in.get(sy * inStride + x + col * w / outW));
            }
        }
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // Reaching zero frees nothing and runs no callback here, unlike WebRTC, which runs the
        // buffer's release callback at zero.
        if (refCount.decrementAndGet() < 0) {
            throw new IllegalStateException("released more often than retained");
        }
    }
}
