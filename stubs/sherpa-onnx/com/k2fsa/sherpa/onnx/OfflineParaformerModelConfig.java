// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class OfflineParaformerModelConfig {
  String model = "";
  public void setModel(String model) { this.model = model; }
}
