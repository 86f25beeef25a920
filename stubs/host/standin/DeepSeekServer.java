// Stand-in for DeepSeek's chat completions (MemoirWriter's service), which can't be reached here:
// HTTPS on loopback. No LLM can be had, so it writes nothing it was not given. As a model does, it
// keeps to the system message: under the note prompt it answers {"notes"} taken from the given
// text; under the book prompt, a memoir with one chapter per source (its title and content),
// subtitled with the revision notes, citing every source.
// A missing or wrong Bearer key gets 401.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeepSeekServer extends LoopbackServer {
  private final String key;
  public final AtomicInteger noteRequests = new AtomicInteger();
  /** How long each answer waits, so that a generation can be seen in progress. */
  public volatile long delayMillis;

  public DeepSeekServer(String key) throws Exception { super(true); this.key = key; }

  public String url() { return base + "/chat/completions"; }

  @Override void handle(HttpExchange exchange) throws Exception {
    if (!bearer(exchange, key)) { json(exchange, 401, new JSONObject().put("error", new JSONObject().put("message", "Authentication Fails"))); return; }
    JSONObject request = new JSONObject(new String(body(exchange, 4_000_000), StandardCharsets.UTF_8));
    JSONArray messages = request.getJSONArray("messages");
    String system = messages.getJSONObject(0).getString("content"), prompt = messages.getJSONObject(messages.length() - 1).getString("content");
    // Requests without max_tokens or a json_object response_format get 400 here, though DeepSeek's
    // API treats both as optional.
    if (request.optString("model").isEmpty() || request.optInt("max_tokens") <= 0 || !"json_object".equals(request.getJSONObject("response_format").optString("type"))) { json(exchange, 400, new JSONObject().put("error", "invalid request")); return; }
    Thread.sleep(delayMillis);
    JSONObject content;
    if (system.startsWith("只提取原文中明确的")) {
      noteRequests.incrementAndGet();
      String text = prompt.substring(prompt.indexOf("原文：\n") + 4);
      content = new JSONObject().put("notes", text.substring(0, Math.min(text.length(), 2000)));
    } else {
      String notes = between(prompt, "用户修改意见：\n", "\n现有回忆录");
      JSONArray sources = new JSONArray(prompt.substring(prompt.indexOf("最新素材 json：\n") + 10));
      JSONArray chapters = new JSONArray();
      for (int i = 0; i < sources.length(); i++) {
        JSONObject source = sources.getJSONObject(i);
        String content0 = source.optString("content"), title = source.optString("title");
        String heading = title.isEmpty() ? content0.substring(0, Math.min(12, content0.length())) : title;
        chapters.put(new JSONObject().put("title", heading).put("paragraphs", new JSONArray().put(content0.isEmpty() ? heading : content0)).put("sources", new JSONArray().put(source.getInt("number"))));
      }
      content = new JSONObject().put("title", chapters.getJSONObject(0).getString("title"))
          .put("subtitle", notes.startsWith("无额外修改意见") ? "" : notes.split("\n")[0])
          .put("chapters", chapters).put("questions", new JSONArray());
    }
    // The answer lacks the created and usage fields that DeepSeek's chat completions replies
    // carry.
    json(exchange, 200, new JSONObject().put("id", "standin-" + System.nanoTime()).put("object", "chat.completion").put("model", request.getString("model"))
        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
            .put("message", new JSONObject().put("role", "assistant").put("content", content.toString())))));
  }

  private static String between(String text, String start, String end) {
    int from = text.indexOf(start) + start.length();
    return text.substring(from, text.indexOf(end, from));
  }
}
