package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for WebRTC's audio sink: receives each PCM frame that its track plays. */
public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs);
}
