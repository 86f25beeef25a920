// Stand-in for DashScope's Qwen ASR service (QwenAsrClient's endpoint), which can't be reached here:
// HTTPS on loopback. It refuses a missing or wrong Bearer key (401), reads the body the client sends,
// parses its WAV (16 kHz mono 16-bit PCM, else 400) and answers text computed from that audio: its
// length in seconds. It understands no speech.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class QwenAsrServer extends LoopbackServer {
  private static final String PREFIX = "data:audio/wav;base64,";
  private final String key;
  public final AtomicInteger requests = new AtomicInteger();

  public QwenAsrServer(String key) throws Exception { super(true); this.key = key; }

  public String endpoint() { return base + "/api/v1/services/aigc/multimodal-generation/generation"; }

  @Override void handle(HttpExchange exchange) throws Exception {
    if (!bearer(exchange, key)) { json(exchange, 401, new JSONObject().put("code", "InvalidApiKey")); return; }
    JSONObject request = new JSONObject(new String(body(exchange, 64_000_000), StandardCharsets.UTF_8));
    JSONObject parameters = request.getJSONObject("parameters");
    String data = request.getJSONObject("input").getJSONArray("messages").getJSONObject(0).getJSONArray("content").getJSONObject(0).getJSONObject("input_audio").getString("data");
    long pcm = data.startsWith(PREFIX) && request.optString("model").startsWith("qwen") && "wav".equals(parameters.optString("format")) && "16000".equals(parameters.optString("sample_rate")) ? pcmBytes(Base64.getDecoder().decode(data.substring(PREFIX.length()))) : -1;
    if (pcm < 0) { json(exchange, 400, new JSONObject().put("code", "InvalidParameter")); return; }
    requests.incrementAndGet();
    json(exchange, 200, new JSONObject().put("output", new JSONObject().put("text", String.format(Locale.ROOT, "云端识别%.1f秒录音", pcm / 32000.0))));
  }

  /** The byte count of the data chunk, or -1 when the file is not a 16 kHz mono 16-bit PCM WAV. */
  static long pcmBytes(byte[] wav) {
    ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    if (wav.length < 12 || !id(in, 0).equals("RIFF") || !id(in, 8).equals("WAVE")) return -1;
    boolean format = false;
    for (int at = 12; at + 8 <= wav.length; ) {
      String chunk = id(in, at); long size = Integer.toUnsignedLong(in.getInt(at + 4)); at += 8;
      if (size > wav.length - at) return -1;
      if (chunk.equals("fmt ")) format = size >= 16 && in.getShort(at) == 1 && in.getShort(at + 2) == 1 && in.getInt(at + 4) == 16000 && in.getShort(at + 14) == 16;
      else if (chunk.equals("data")) return format && size % 2 == 0 ? size : -1;
      at += size + (size & 1);
    }
    return -1;
  }

  private static String id(ByteBuffer in, int at) { byte[] id = new byte[4]; for (int i = 0; i < 4; i++) id[i] = in.get(at + i); return new String(id, StandardCharsets.US_ASCII); }
}
