package unnamed;

import java.nio.ByteBuffer;

/** Stand-in for the face detector's input image: an NV21 frame and its clockwise rotation. */
public final class DetectorInput {
    final ByteBuffer nv21;
    final int width, height, rotation;

    private DetectorInput(ByteBuffer nv21, int width, int height, int rotation) {
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public static DetectorInput of(ByteBuffer nv21, int width, int height, int rotation) {
        return new DetectorInput(nv21, width, height, rotation);
    }
}
