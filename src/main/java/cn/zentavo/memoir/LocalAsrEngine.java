/*
 * Prepares an offline speech recognizer and voice-activity detectors that read model files from
 * app storage. The constructor copies each bundled model file from the assets "paraformer" folder
 * into a private files folder, but only when that file is missing or empty. It then builds one
 * recognizer that later decode calls share. Each newVad call builds a separate detector from the
 * VAD model copied by that same step. Audio for both is expected at 16 kHz, and close releases the
 * recognizer.
 */
package cn.zentavo.memoir;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocalAsrEngine {
  private static final String FOLDER = "paraformer-20230914-int8";
  private static final String[] FILES = {"model.int8.onnx", "tokens.txt", "silero_vad.onnx"};
  private static final int SAMPLE_RATE = 16000;
  private final File directory;
  private final OfflineRecognizer recognizer;

  public LocalAsrEngine(Context context) throws IOException {
    directory = new File(context.getFilesDir(), FOLDER);
    // The model files are needed before any config is built, so a folder that cannot be created
    // fails construction at once.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法准备中文识别模型");
    byte[] buffer = new byte[65536];
    for (String name : FILES) {
      File target = new File(directory, name);
      // A non-empty file counts as already copied, so later launches skip the copy.
      if (target.isFile() && target.length() > 0) continue;
      // Data goes to a ".part" file, is flushed to disk and only then renamed, so a copy cut short
      // never sits under the real name where the check above would accept it.
      File temporary = new File(directory, name + ".part");
      try (InputStream input = context.getAssets().open("paraformer/" + name);
          FileOutputStream output = new FileOutputStream(temporary)) {
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        output.getFD().sync();
      }
      if (!temporary.renameTo(target)) throw new IOException("无法保存中文识别模型");
    }

    OfflineParaformerModelConfig paraformer = new OfflineParaformerModelConfig();
    paraformer.setModel(new File(directory, "model.int8.onnx").getAbsolutePath());
    OfflineModelConfig model = new OfflineModelConfig();
    model.setParaformer(paraformer);
    model.setTokens(new File(directory, "tokens.txt").getAbsolutePath());
    // The recognizer decodes on two CPU threads.
    model.setNumThreads(2);
    model.setProvider("cpu");

    OfflineRecognizerConfig config = new OfflineRecognizerConfig();
    config.setModelConfig(model);
    recognizer = new OfflineRecognizer(null, config);
  }

  /**
   * Each call returns a new detector with its own state, which the caller owns. Speech needs 0.40
   * probability to count, a segment ends after 0.65 s of silence, segments under 0.15 s are
   * dropped and segments are capped at 20 s.
   */
  public Vad newVad() {
    SileroVadModelConfig silero = new SileroVadModelConfig();
    silero.setModel(new File(directory, FILES[2]).getAbsolutePath());
    silero.setThreshold(0.40F);
    silero.setMinSilenceDuration(0.65F);
    silero.setMinSpeechDuration(0.15F);
    silero.setMaxSpeechDuration(20.0F);
    VadModelConfig vad = new VadModelConfig();
    vad.setSileroVadModelConfig(silero);
    vad.setSampleRate(SAMPLE_RATE);
    vad.setNumThreads(1);
    return new Vad(null, vad);
  }

  /**
   * Samples must be mono at SAMPLE_RATE. Each call uses a fresh stream that is released even when
   * decoding throws, so only the shared recognizer persists between calls.
   */
  public String decode(float[] samples) {
    OfflineStream stream = recognizer.createStream();
    try {
      stream.acceptWaveform(samples, SAMPLE_RATE);
      recognizer.decode(stream);
      return recognizer.getResult(stream).getText().replaceAll("", "").trim();
    } finally {
      stream.release();
    }
  }

  public void close() {
    recognizer.release();
  }
}
