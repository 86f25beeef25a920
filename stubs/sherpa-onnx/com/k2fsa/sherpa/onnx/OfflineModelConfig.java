// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
  OfflineParaformerModelConfig paraformer = new OfflineParaformerModelConfig();
  String tokens = "";
  int numThreads = 1;
  String provider = "cpu";
  public void setParaformer(OfflineParaformerModelConfig paraformer) { this.paraformer = paraformer; }
  public void setTokens(String tokens) { this.tokens = tokens; }
  public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
  public void setProvider(String provider) { this.provider = provider; }
}
