// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class SpeechSegment {
  private final int start;
  private final float[] samples;
  SpeechSegment(int start, float[] samples) { this.start = start; this.samples = samples; }
  public int getStart() { return start; }
  public float[] getSamples() { return samples; }
}
