package unnamed;

import android.graphics.Rect;

/** Stand-in for a detected face: its bounding box in upright pixel coordinates. */
public final class DetectedFace {
    public final Rect rect;

    DetectedFace(Rect rect) {
        this.rect = rect;
    }
}
