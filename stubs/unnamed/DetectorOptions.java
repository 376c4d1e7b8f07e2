package unnamed;

/** Stand-in for the face detector's options: the performance mode, which the stand-in ignores. */
public final class DetectorOptions {
    public final int mode;

    public DetectorOptions(int mode) {
        this.mode = mode;
    }
}
