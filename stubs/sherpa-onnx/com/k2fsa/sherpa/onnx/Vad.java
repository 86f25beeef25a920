// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
// In place of the Silero network this Vad is an energy detector: a 512-sample frame counts as speech
// when ten times its RMS reaches the threshold. It honours the minimum silence, minimum and maximum
// speech durations, and yields each segment with the index of its first sample.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

public class Vad {
  private static final int FRAME = 512;
  private final SileroVadModelConfig config;
  private final int rate;
  private final ArrayDeque<SpeechSegment> segments = new ArrayDeque<>();
  private float[] pending = new float[0];
  private float[] speech = new float[0];
  private int position, speechStart = -1, silence;

  /**
   * The AssetManager is ignored here too, so the model must be a file on disk, whereas sherpa-onnx
   * loads it from the app's assets when an AssetManager is given.
   */
  public Vad(AssetManager assets, VadModelConfig config) {
    this.config = config.sileroVadModelConfig;
    rate = config.sampleRate;
    if (!new File(this.config.model).isFile()) throw new IllegalArgumentException("sherpa-onnx: file not found: " + this.config.model);
  }

  public void acceptWaveform(float[] samples) {
    float[] joined = append(pending, samples);
    int used = 0;
    for (; used + FRAME <= joined.length; used += FRAME) frame(Arrays.copyOfRange(joined, used, used + FRAME));
    pending = Arrays.copyOfRange(joined, used, joined.length);
  }

  private void frame(float[] frame) {
    double energy = 0;
    for (float sample : frame) energy += sample * sample;
    boolean voiced = Math.sqrt(energy / frame.length) * 10 >= config.threshold;
    if (speechStart < 0 && voiced) { speechStart = position; speech = new float[0]; silence = 0; }
    if (speechStart >= 0) {
      speech = append(speech, frame);
      silence = voiced ? 0 : silence + frame.length;
      if (silence >= config.minSilenceDuration * rate) end(speech.length - silence);
      else if (speech.length >= config.maxSpeechDuration * rate) end(speech.length);
    }
    position += frame.length;
  }

  private void end(int length) {
    if (length >= config.minSpeechDuration * rate) segments.add(new SpeechSegment(speechStart, Arrays.copyOf(speech, length)));
    speechStart = -1; speech = new float[0]; silence = 0;
  }

  private static float[] append(float[] left, float[] right) {
    float[] joined = Arrays.copyOf(left, left.length + right.length);
    System.arraycopy(right, 0, joined, left.length, right.length);
    return joined;
  }

  public boolean empty() { return segments.isEmpty(); }
  public SpeechSegment front() { return segments.peek(); }
  public void pop() { segments.poll(); }

  public void flush() {
    if (pending.length > 0) { frame(pending); pending = new float[0]; }
    if (speechStart >= 0) end(speech.length - silence);
  }

  public void release() { segments.clear(); speech = new float[0]; pending = new float[0]; }
}
