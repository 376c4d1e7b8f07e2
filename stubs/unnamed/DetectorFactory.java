package unnamed;

/** Stand-in for the face detector's factory. */
public final class DetectorFactory {
    private DetectorFactory() {}

    public static FaceDetector create(DetectorOptions options) {
        return new FaceDetector();
    }
}
