package unnamed;

import org.webrtc.AudioTrackSink;

/** The audio track that a visualizer listens to. */
public interface TrackWrapper {
    String id();

    void addSink(AudioTrackSink sink);
}
