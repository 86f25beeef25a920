// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
  float[] samples = new float[0];
  int sampleRate = 16000;
  public void acceptWaveform(float[] more, int rate) {
    float[] joined = java.util.Arrays.copyOf(samples, samples.length + more.length);
    System.arraycopy(more, 0, joined, samples.length, more.length);
    samples = joined; sampleRate = rate;
  }
  public void release() { samples = new float[0]; }
}
