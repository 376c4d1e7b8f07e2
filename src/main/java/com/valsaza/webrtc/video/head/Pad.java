package com.valsaza.webrtc.video.head;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** Crops a rect of a frame into a square I420 buffer; parts of the rect
 *  outside the frame are filled by repeating the edge pixels. */
public final class Pad {
    private Pad() {}

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Round up to an even value. */
    private static int ceilEven(int v) { return (v + 1) & ~1; }

    private static int floorEven(int v) { return v & ~1; }

    /** Even, >= 2, and no larger than the even part of outSize (at least 2). */
    private static int clampEven(int v, int outSize) {
        int even = v & ~1;
        int floor = even < 2 ? 2 : even;
        return Math.min(floor, Math.max(2, outSize & ~1));
    }

    /** Fills a width x height area of a plane with one value. */
    private static void fillConstant(ByteBuffer b, int stride, int width, int height,
                                     byte value) {
        for (int y = 0; y < height; y++) {
            int base = y * stride;
            for (int x = 0; x < width; x++) b.put(base + x, value);
        }
    }

    private static void fillPlane(ByteBuffer out, int outStride, int outWidth, int outHeight,
                                  ByteBuffer in, int inStride, int inWidth, int inHeight,
                                  int offX, int offY) {
        for (int y = 0; y < outHeight; y++) {
            // Rows above and below the frame repeat the nearest edge row; columns repeat the left
            // and right edge pixels.
            int sy = clampInt(y - offY, 0, inHeight - 1);
            int inBase = sy * inStride, outBase = y * outStride;
            byte left = in.get(inBase), right = in.get(inBase + inWidth - 1);
            for (int x = 0; x < offX; x++) out.put(outBase + x, left);
            for (int x = 0; x < inWidth; x++) out.put(outBase + offX + x, in.get(inBase + x));
            for (int x = offX + inWidth; x < outWidth; x++) out.put(outBase + x, right);
        }
    }

    public static VideoFrame.Buffer padded(VideoFrame.Buffer source,
                                           int x0, int y0, int x1, int y1, int outSize) {
        int inW = source.getWidth(), inH = source.getHeight();
        // Clip the rect to the frame on even coordinates.
        int sx0 = ceilEven(Math.max(0, x0)), sy0 = ceilEven(Math.max(0, y0));
        int sx1 = floorEven(Math.min(inW, x1)), sy1 = floorEven(Math.min(inH, y1));
        int sw = sx1 - sx0, sh = sy1 - sy0;
        // A rect with less than 2 px inside the frame on either axis yields a black frame.
        if (sw < 2 || sh < 2) return black(outSize);

        // One scale serves both axes, taken from the requested rect's width. Example: a rect from
        // -100 to 620 with outSize 360 gives scale 0.5 and offX 50.
        float scale = outSize / (float) (x1 - x0);
        int offX = Math.round((sx0 - x0) * scale), offY = Math.round((sy0 - y0) * scale);
        // Even, at least 2, and no wider than what remains after the offset; in the example this
        // is 310.
        int bufW = clampEven(Math.round(sw * scale), outSize - offX);
        int bufH = clampEven(Math.round(sh * scale), outSize - offY);

        // The scaled buffer is released once converted; the caller's buffer
        // is not ours to release.
        VideoFrame.Buffer scaled = source.cropAndScale(sx0, sy0, sw, sh, bufW, bufH);
        VideoFrame.I420Buffer i420;
        // The finally releases the scaled buffer even if conversion throws.
        try {
            i420 = scaled.toI420();
        } finally {
            scaled.release();
        }
        JavaI420Buffer out = JavaI420Buffer.allocate(outSize, outSize);
        fillPlane(out.getDataY(), out.getStrideY(), outSize, outSize,
            i420.getDataY(), i420.getStrideY(), bufW, bufH, offX, offY);
        // Chroma planes are half size, so sizes and offsets halve.
        fillPlane(out.getDataU(), out.getStrideU(), outSize / 2, outSize / 2,
            i420.getDataU(), i420.getStrideU(), bufW / 2, bufH / 2, offX / 2, offY / 2);
        fillPlane(out.getDataV(), out.getStrideV(), outSize / 2, outSize / 2,
            i420.getDataV(), i420.getStrideV(), bufW / 2, bufH / 2, offX / 2, offY / 2);
        i420.release();
        return out;
    }

    private static VideoFrame.Buffer black(int outSize) {
        JavaI420Buffer out = JavaI420Buffer.allocate(outSize, outSize);
        // Limited-range black: Y at 16, chroma at neutral 128 (byte -128).
        fillConstant(out.getDataY(), out.getStrideY(), outSize, outSize, (byte) 16);
        int half = outSize / 2;
        fillConstant(out.getDataU(), out.getStrideU(), half, half, (byte) -128);
        fillConstant(out.getDataV(), out.getStrideV(), half, half, (byte) -128);
        return out;
    }
}
