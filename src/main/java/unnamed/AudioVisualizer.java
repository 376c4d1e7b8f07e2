/*
 * Turns audio frames from a track into bar levels for a visualizer. The constructor opens a
 * per-track event channel, sets itself as its stream handler and adds itself as a sink on the
 * track. Each onData call downmixes the buffer to mono and runs an FFT on each full 512-sample
 * block. It then averages spectrum magnitudes into barCount bars and normalises them to 0..1.
 * Optionally it mirrors the bars outward from the centre and smooths them against the previous
 * frame. Finally it posts a PostAction through the main handler. onListen and onCancel set and
 * clear the event sink.
 */
package unnamed;

import android.os.Handler;

import com.paramsen.noise.NoiseNativeBridge;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.AudioTrackSink;

public final class AudioVisualizer implements EventChannel.StreamHandler, AudioTrackSink {
  public final int barCount;
  public final AudioBufferState bufferState;
  public final EventChannel eventChannel;
  public EventChannel.RequestHandler.EventSink eventSink;
  public final HandlerHolder<Handler> mainHandler;
  public final boolean mirrored;
  public final boolean smoothing;
  public AudioFormat inputFormat;
  public final TrackWrapper track;
  /**
   * Baseline for smoothing; starts as barCount zeros and is replaced after every spectrum.
   */
  public float[] previousLevels;
  /**
   * Latest bars, unsmoothed but mirrored when mirrored is set.
   */
  public float[] levels;
  /**
   * Number of spectrum floats read, 80, which is 40 (re, im) pairs.
   */
  public final int bandLimit;

  public AudioVisualizer(int barCount, boolean mirrored, boolean smoothing, TrackWrapper track, BinaryMessenger messenger, String channelId) {
    super();
    this.barCount = barCount;
    this.mirrored = mirrored;
    this.smoothing = smoothing;
    this.bufferState = new AudioBufferState();
    this.track = track;
    this.levels = new float[0];
    this.bandLimit = 80;
    // Starts as 16-bit, 48000 Hz, mono. onData swaps it when a buffer arrives in another format.
    this.inputFormat = new AudioFormat(16, 48000, 1);
    mainHandler = new HandlerHolder<Handler>(new MainHandlerFactory());
    // The name holds the track id and channelId, so several visualizers on one track each get
    // their own channel.
    eventChannel = new EventChannel(messenger, "io.livekit.audio.visualizer/eventChannel-" + track.id() + '-' + channelId);
    eventChannel.setStreamHandler(this);
    previousLevels = new float[barCount];
    bufferState.configure(inputFormat);
    // Added as a sink last, after the buffer state is configured and the stream handler is set.
    track.addSink(this);
  }

  @Override
  public final void onCancel(Object arguments) {
    eventSink = null;
  }

  @Override
  public final void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int channelCount, int frameCount, long captureTimestamp) {
    // A change in any of rate, bit depth or channel count rebuilds the buffer state for the new
    // format.
    if (inputFormat.sampleRate != sampleRate || inputFormat.bitsPerSample != bitsPerSample || inputFormat.channelCount != channelCount) {
      inputFormat = new AudioFormat(bitsPerSample, sampleRate, channelCount);
      bufferState.configure(inputFormat);
    }

    AudioBufferState state = bufferState;
    // Without an FFT, no new spectrum is made, and the last stored spectrum, if any, is used
    // below.
    if (state.fft != null) {
      int position = audioData.position();
      int limit = audioData.limit();
      // Downmix to mono by keeping only the first channel of every frame.
      int monoSize = (limit - position) / (state.inputAudioFormat.channelCount * 2) * 2;
      // The direct buffer grows only when too small; otherwise it is cleared and reused.
      if (state.monoBuffer.capacity() < monoSize) {
        state.monoBuffer = ByteBuffer.allocateDirect(monoSize).order(ByteOrder.nativeOrder());
      } else {
        ((Buffer) state.monoBuffer).clear();
      }
      while (position < limit) {
        int channels = state.inputAudioFormat.channelCount;
        short sample = 0;
        for (int channel = 0; channel < channels; channel++) {
          if (channel == 0) {
            sample = (short) (audioData.getShort(channel * 2 + position) + sample);
          }
        }
        state.monoBuffer.putShort(sample);
        position += state.inputAudioFormat.channelCount * 2;
      }
      ((Buffer) audioData).position(position);

      ByteBuffer mono = state.monoBuffer;
      float[] samples = state.floatSamples;
      short[] shorts = state.shortSamples;
      if (state.fft != null) {
        state.srcBuffer.put(mono.array());
        state.bufferedBytes += mono.array().length;
        // Consume blocks of 512 samples (1024 bytes) from the source buffer and transform each one.
        while (state.bufferedBytes > 1024) {
          ((Buffer) state.srcBuffer).position(0);
          state.srcBuffer.asShortBuffer().get(shorts, 0, 512);
          for (int index = 0; index < shorts.length; index++) {
            // Scales signed 16-bit samples to about -1..1; for example, 16384 becomes about 0.5.
            samples[index] = shorts[index] / 32767.0F;
          }
          ((Buffer) state.srcBuffer).position(1024);
          state.srcBuffer.compact();
          // Compacting shifts the leftover bytes to the front, and setting the position to their
          // count makes the next put append after them. The strict > means exactly 1024 bytes
          // waits for more input.
          state.bufferedBytes -= 1024;
          ((Buffer) state.srcBuffer).position(state.bufferedBytes);
          // 514 is 512 samples plus 2, the length the check below demands.
          float[] result = new float[514];
          FftEngine fft = state.fft;
          if (fft != null) {
            if (514 != samples.length + 2) {
              PigeonCallbackHandler.throwIllegalArgument("Cannot compute FFT, dst length must equal src length + 2");
              return;
            }
            NoiseNativeBridge.a.real(samples, result, fft.nativeHandle);
          } else {
            result = null;
          }
          // When a call fills several blocks, only the last block's spectrum is kept.
          state.spectrum = result;
        }
      }
    }

    float[] spectrum = state.spectrum;
    // Before the first spectrum exists, nothing is sent.
    if (spectrum == null) {
      return;
    }
    int bars = barCount;
    float[] rawLevels = new float[bars];
    // Copies spectrum indices 0 through bandLimit - 1, 80 values; band.last + 1 is the exclusive
    // end for copyOfRange.
    IntSpan band = RangeUtils.rangeTo(0, bandLimit - 1);
    List values;
    // The band is empty only when bandLimit is below 1.
    if (band.isEmpty()) {
      values = EmptyReadOnlyList.INSTANCE;
    } else {
      int from = band.first;
      int to = band.last + 1;
      ArrayUtils.checkCopyRangeEnd(to, spectrum.length);
      values = new FloatArrayList(Arrays.copyOfRange(spectrum, from, to));
    }

    float[] normalized = new float[bars];
    if (!values.isEmpty()) {
      for (int bar = 0; bar < bars; bar++) {
        // Each bar averages the magnitudes of the (re, im) pairs in its slice of the spectrum.
        float pairCount = values.size() / 2.0F;
        // Start and end are even offsets into the 80 values, clamped to the last index. With 8
        // bars and 40 pairs, bar 0 spans 0 to 10, and bar 7 spans 70 to 80, which clamps to 79.
        int start = RangeUtils.clamp((int) Math.rint(pairCount * bar / (float) bars) * 2, 0, values.size() - 1);
        int end = RangeUtils.clamp((int) Math.rint(pairCount * (bar + 1) / (float) bars) * 2, 0, values.size() - 1);
        SteppedIntSpan pairs = RangeUtils.rangeTo(start, end);
        int first = pairs.first;
        int step = pairs.step > 0 ? 2 : -2;
        int last = new SteppedIntSpan(first, pairs.last, step).last;
        float sum = 0.0F;
        // The walk runs only when the range is not empty in the step's direction.
        if (step > 0 && first <= last || step < 0 && last <= first) {
          int index = first;
          while (true) {
            float real = ((Number) values.get(index)).floatValue();
            float imaginary = ((Number) values.get(index + 1)).floatValue();
            // Magnitude is sqrt(re² + im²); for example, (3, 4) gives 5.
            sum += (float) Math.sqrt(Math.pow(real, 2.0) + Math.pow(imaginary, 2.0));
            if (index == last) {
              break;
            }
            index += step;
          }
        }

        int width = end - start;
        // Divides by the span in floats, not pairs. A zero span gives 0 rather than a division by
        // zero.
        float average = width != 0 ? sum / width : 0.0F;
        float previous = rawLevels[bar];
        // rawLevels is newly allocated each call, so previous is 0 and level equals average.
        float level = average - previous / 1.0F + previous;
        rawLevels[bar] = level;
        if (level < 0.1F) {
          level = 0.1F;
        } else if (level > 8.0F) {
          level = 8.0F;
        }
        // After clamping to 0.1..8, maps 0.1 to 0 and 8 to 1; for example, 4.05 becomes 0.5.
        normalized[bar] = (level - 0.1F) / 7.9F;
      }
    }

    levels = normalized;
    // The baseline is reset only when its length differs from barCount, so the smoothing loop
    // below lines up with levels.
    if (previousLevels.length != bars) {
      previousLevels = normalized;
    }

    if (mirrored) {
      // Spread the bars outwards from the centre: even indices to the right, odd indices to the left.
      float[] arranged = new float[bars];
      // With 5 bars, left and right start at 2. Indices 0, 1, 2, 3, 4 land at slots 2, 1, 3, 0, 4.
      int left = bars / 2;
      int right = left;
      for (int index = 0; index < bars; index++) {
        float value = normalized[index];
        if (index % 2 == 0) {
          arranged[right] = value;
          right++;
        } else {
          left--;
          arranged[left] = value;
        }
      }
      levels = arranged;
    }

    if (smoothing) {
      float[] previous = previousLevels;
      List<Float> smoothed = new ArrayList<>(previous.length);
      int index = 0;
      for (float old : previous) {
        // Moves each bar 10.8% of the way from old to new; for example, old 0.5 and new 1.0 give
        // 0.554.
        smoothed.add((levels[index] - old) * 0.10800001F + old);
        index++;
      }
      float[] result = new float[smoothed.size()];
      for (int position = 0; position < smoothed.size(); position++) {
        result[position] = smoothed.get(position);
      }
      // The smoothed bars are kept only in previousLevels; levels keeps the unsmoothed values.
      previousLevels = result;
    } else {
      previousLevels = levels;
    }

    mainHandler.get().post(new PostAction(3, this));
  }

  @Override
  public final void onListen(Object arguments, EventChannel.EventListener listener) {
    // The listener is stored as the event sink until onCancel clears it.
    this.eventSink = (EventChannel.RequestHandler.EventSink) listener;
  }
}
