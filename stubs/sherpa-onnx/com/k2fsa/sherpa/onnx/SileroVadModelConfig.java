// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
  String model = "";
  float threshold = 0.5F, minSilenceDuration = 0.25F, minSpeechDuration = 0.25F, maxSpeechDuration = 5F;
  public void setModel(String model) { this.model = model; }
  public void setThreshold(float threshold) { this.threshold = threshold; }
  public void setMinSilenceDuration(float seconds) { minSilenceDuration = seconds; }
  public void setMinSpeechDuration(float seconds) { minSpeechDuration = seconds; }
  public void setMaxSpeechDuration(float seconds) { maxSpeechDuration = seconds; }
}
