package unnamed;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for the on-device face detector, whose ML model no served package runs here. It finds
 * the clearly bright region of the NV21 luma plane and reports its bounding box as the one face,
 * in upright (rotated) pixel coordinates; a frame without such contrast has no face.
 */
public final class FaceDetector implements AutoCloseable {
    /** Least spread between the darkest and the brightest luma that counts as a face. */
    private static final int MIN_CONTRAST = 64;

    private boolean closed;

    FaceDetector() {}

    public Future<List<DetectedFace>> detect(DetectorInput input) {
        if (closed) throw new IllegalStateException("detector closed");
        List<DetectedFace> faces = new ArrayList<>();
        Rect box = brightBox(input.nv21, input.width, input.height);
        if (box != null) faces.add(new DetectedFace(upright(box, input.width, input.height, input.rotation)));
        return CompletableFuture.completedFuture(faces);
    }

    private static Rect brightBox(ByteBuffer nv21, int w, int h) {
        int min = 255, max = 0;
        for (int i = 0; i < w * h; i++) {
            int v = nv21.get(i) & 0xFF;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max - min < MIN_CONTRAST) return null;
        int threshold = (min + max) / 2;
        Rect box = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((nv21.get(y * w + x) & 0xFF) <= threshold) continue;
                if (box == null) box = new Rect(x, y, x + 1, y + 1);
                else box.union(x, y, x + 1, y + 1);
            }
        }
        return box;
    }

    /** Buffer box to the upright frame that the rotation (clockwise) makes. */
    private static Rect upright(Rect b, int w, int h, int rotation) {
        switch (rotation) {
            case 90: return new Rect(h - b.bottom, b.left, h - b.top, b.right);
            case 180: return new Rect(w - b.right, h - b.bottom, w - b.left, h - b.top);
            case 270: return new Rect(b.top, w - b.right, b.bottom, w - b.left);
            default: return b;
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
