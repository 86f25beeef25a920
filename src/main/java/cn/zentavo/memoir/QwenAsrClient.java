/*
 * Turns a WAV recording into text by sending it, slice by slice, to a remote speech-recognition
 * HTTP endpoint and joining the replies. transcribe reads the key, walks the audio using
 * PcmWaveFile boundaries and passes each slice to request. request embeds the slice as base64 in a
 * JSON body, posts it, reads a size-capped reply and hands it to parse. Stopping works two ways.
 * The closed flag and the caller's supplier are checked between steps, and close() can come from
 * another thread and disconnect the connection held in active, so a blocked write or read fails.
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class QwenAsrClient implements AutoCloseable {
  static final String MODEL = "qwen-audio-3.1-asr-flash";
  /**
   * A system property can replace the default endpoint, which is handy for pointing the client at
   * another server.
   */
  private static final String ENDPOINT = System.getProperty("memoir.qwen.endpoint",
      "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation");
  /**
   * Only the wording of the progress message depends on this value; where each slice ends is
   * decided by nextBoundary.
   */
  private static final long SOFT_LIMIT = 7_680_000L; // recordings above this size are reported part by part
  /**
   * Upper bound, in bytes, on a buffered reply; going past it throws QWEN_RESPONSE_TOO_LARGE.
   */
  private static final int RESPONSE_LIMIT = 2_000_000;

  private final WriterCredentials credentials;
  /**
   * Both fields are volatile because close() may run on a different thread from the one blocked in
   * request.
   */
  private volatile boolean closed;
  private volatile HttpsURLConnection active;

  QwenAsrClient(Context context) {
    credentials = new WriterCredentials(context, "qwen-asr");
  }

  String transcribe(File source, BooleanSupplier shouldStop, Consumer<String> progress)
      throws Exception {
    // A missing key fails before the audio file is even opened.
    String key = credentials.get();
    if (key.isEmpty()) throw new IOException("QWEN_KEY_MISSING");
    PcmWaveFile audio = new PcmWaveFile(source);
    // Empty audio returns an empty string without any network call.
    if (audio.bytes == 0) return "";
    StringBuilder text = new StringBuilder();
    long offset = 0;
    // The loop stops once offset reaches audio.bytes, so nextBoundary must return a value greater
    // than offset or it never advances. With 10,000,000 bytes, which is above SOFT_LIMIT, the
    // messages read part 1, part 2 and so on; with 1,000,000 bytes they name the whole recording.
    for (int part = 1; offset < audio.bytes; part++) {
      check(shouldStop);
      long next = audio.nextBoundary(offset);
      progress.accept(
          "千问云端正在识别"
              + (audio.bytes > SOFT_LIMIT ? "第 " + part + " 段录音" : "录音")
              + "…");
      // The cast means each slice length must fit in an int.
      String segment = request(key, audio.slice(offset, (int) (next - offset)), shouldStop);
      // Blank replies are dropped and the others are trimmed and joined by newlines, so "a ", ""
      // and "b" give "a\nb".
      if (!segment.trim().isEmpty()) {
        if (text.length() > 0) text.append('\n');
        text.append(segment.trim());
      }
      offset = next;
    }
    return text.toString();
  }

  /**
   * CancellationException is unchecked, so it unwinds through request and transcribe;
   * RecordingTranscriber rethrows it rather than falling back.
   */
  private void check(BooleanSupplier shouldStop) {
    if (closed || shouldStop.getAsBoolean()) throw new CancellationException();
  }

  private String request(String key, byte[] wav, BooleanSupplier shouldStop) throws Exception {
    // The slice is inlined as a base64 data URL, so the body grows to about 4/3 of the slice plus
    // the JSON wrapper, and it is held in memory twice: as a string and as bytes.
    String audio = "data:audio/wav;base64," + Base64.encodeToString(wav, Base64.NO_WRAP);
    JSONObject body =
        new JSONObject()
            .put("model", MODEL)
            .put(
                "input",
                new JSONObject()
                    .put(
                        "messages",
                        new JSONArray()
                            .put(
                                new JSONObject()
                                    .put("role", "user")
                                    .put(
                                        "content",
                                        new JSONArray()
                                            .put(
                                                new JSONObject()
                                                    .put("type", "input_audio")
                                                    .put(
                                                        "input_audio",
                                                        new JSONObject().put("data", audio)))))))
            .put(
                "parameters",
                new JSONObject()
                    .put("format", "wav")
                    .put("sample_rate", "16000")
                    .put("language_hints", new JSONArray().put("zh"))
                    .put("keep_dialect", false));
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
    // The connection is published before any I/O so that close() can disconnect it during connect,
    // upload or download.
    active = connection;
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(60_000);
    // Redirects are not followed, so a 3xx reply surfaces as a non-200 status error.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Authorization", "Bearer " + key);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("X-DashScope-SSE", "disable");
    try {
      // This check runs after the connection is registered, so a stop request that arrived during
      // setup is honoured before anything is uploaded.
      check(shouldStop);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming needs the exact byte count up front, which is why the body is
      // encoded before the stream is opened.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      int status = connection.getResponseCode();
      // Any status other than 200 fails without reading the body, e.g. 401 becomes
      // "QWEN_HTTP_401".
      if (status != 200) throw new IOException("QWEN_HTTP_" + status);
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[8192];
        int size;
        while ((size = input.read(chunk)) != -1) {
          check(shouldStop);
          // The limit is checked before each write: with 1,995,000 bytes already buffered, an
          // 8192-byte chunk throws.
          if (response.size() + size > RESPONSE_LIMIT) throw new IOException("QWEN_RESPONSE_TOO_LARGE");
          response.write(chunk, 0, size);
        }
      }
      check(shouldStop);
      return parse(new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8)));
    } finally {
      // The connection is disconnected on success, failure and cancellation alike. active is
      // cleared only if it still points at this connection.
      connection.disconnect();
      if (active == connection) active = null;
    }
  }

  /**
   * Prefers output.text and falls back to output.sentence.text; a null text counts as absent. No
   * output object gives QWEN_RESPONSE_INVALID, and no usable text gives QWEN_RESPONSE_INCOMPLETE.
   */
  static String parse(JSONObject response) throws Exception {
    JSONObject output = response.optJSONObject("output");
    if (output == null) throw new IOException("QWEN_RESPONSE_INVALID");
    if (output.has("text") && !output.isNull("text")) return output.getString("text");
    JSONObject sentence = output.optJSONObject("sentence");
    if (sentence != null && sentence.has("text") && !sentence.isNull("text")) {
      return sentence.getString("text");
    }
    throw new IOException("QWEN_RESPONSE_INCOMPLETE");
  }

  @Override
  public void close() {
    // closed is set first so that every later check() throws, then any in-flight connection is
    // cut; nothing resets the flag.
    closed = true;
    HttpsURLConnection connection = active;
    if (connection != null) connection.disconnect();
  }
}
