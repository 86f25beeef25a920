// Stand-in for the sherpa-onnx on-device recognizer (com.k2fsa.sherpa.onnx), which no registry serves here: only the members the app calls.
// It cannot understand speech: the text it gives is computed from the samples it decoded (their
// length in seconds), and it fails, as the real one does, when its model or tokens file is missing.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class OfflineRecognizer {
  private boolean released;

  /**
   * Assets are ignored: both paths must be disk files, while sherpa-onnx reads them from assets
   * when given an AssetManager.
   */
  public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
    for (String path : new String[] {config.modelConfig.paraformer.model, config.modelConfig.tokens})
      if (!new File(path).isFile()) throw new IllegalArgumentException("sherpa-onnx: file not found: " + path);
  }
  public OfflineStream createStream() { return new OfflineStream(); }
  public void decode(OfflineStream stream) { if (released) throw new IllegalStateException("sherpa-onnx: recognizer released"); }
  public OfflineRecognizerResult getResult(OfflineStream stream) {
    return new OfflineRecognizerResult(stream.samples.length == 0 ? "" : String.format(Locale.ROOT, "本地识别%.1f秒语音", stream.samples.length / (double) stream.sampleRate));
  }
  public void release() { released = true; }
}
