// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
  SileroVadModelConfig sileroVadModelConfig = new SileroVadModelConfig();
  int sampleRate = 16000, numThreads = 1;
  public void setSileroVadModelConfig(SileroVadModelConfig config) { sileroVadModelConfig = config; }
  public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
  public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
