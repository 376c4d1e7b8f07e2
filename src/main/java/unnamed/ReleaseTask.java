/*
 * Worker-thread runnable chosen by kind. Only kind 2 acts, passing its target to
 * HeadDetector.closeDetector on whichever thread runs it.
 */
package unnamed;

import com.valsaza.webrtc.video.head.HeadDetector;

/** Runnable posted to a worker thread; kind 2 closes a HeadDetector's detector there. */
public final class ReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public ReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any other kind does nothing. For kind 2, a target that is not a HeadDetector makes the
        // cast throw ClassCastException.
        if (kind == 2) {
            HeadDetector.closeDetector((HeadDetector) target);
        }
    }
}
