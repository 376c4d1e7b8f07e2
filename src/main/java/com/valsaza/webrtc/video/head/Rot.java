/*
 * Converts rectangles and shifts between upright and buffer space for the four quarter turns.
 * rectToBuffer maps a crop chosen in upright terms onto the raw buffer, and shiftToUpright carries
 * a buffer-space motion back the other way. Both write into a caller-supplied array rather than
 * allocating.
 */
package com.valsaza.webrtc.video.head;

/**
 * Maps between upright frame coordinates and buffer coordinates, both normalized to 0..1, for a
 * frame whose rotation (0, 90, 180 or 270) is the clockwise turn that makes the buffer upright.
 * Any other rotation maps as 0.
 */
public final class Rot {
    private Rot() {}

    /** Upright rect (x0, y0)-(x1, y1) to buffer coordinates; out = left, top, right, bottom. */
    public static void rectToBuffer(int rot, float x0, float y0, float x1, float y1,
                                    float[] out) {
        float l, t, r, b;
        switch (rot) {
            case 90: l = y0; r = y1; t = 1 - x0; b = 1 - x1; break;
            case 180: l = 1 - x0; r = 1 - x1; t = 1 - y0; b = 1 - y1; break;
            case 270: l = 1 - y0; r = 1 - y1; t = x0; b = x1; break;
            default: l = x0; r = x1; t = y0; b = y1; break;
        }
        // Turns of 90 or 270 reverse one axis, so t can exceed b. Sorting keeps out as left <=
        // right and top <= bottom. For example, at 90 the rect (0.1, 0.2)-(0.3, 0.4) gives t 0.9
        // and b 0.7, so out is 0.2, 0.7, 0.4, 0.9.
        out[0] = Math.min(l, r); out[1] = Math.min(t, b);
        out[2] = Math.max(l, r); out[3] = Math.max(t, b);
    }

    /** A shift (dx, dy) in buffer coordinates, turned into upright coordinates. */
    public static void shiftToUpright(int rot, float dx, float dy, float[] out) {
        switch (rot) {
            // At 90 a buffer shift of (0.1, 0) becomes (0, 0.1) upright, and (0, 0.1) becomes
            // (-0.1, 0).
            case 90: out[0] = -dy; out[1] = dx; break;
            case 180: out[0] = -dx; out[1] = -dy; break;
            case 270: out[0] = dy; out[1] = -dx; break;
            default: out[0] = dx; out[1] = dy; break;
        }
    }
}
