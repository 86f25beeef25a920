// Stand-in for the memoir-space server and its billing (MemoirSpace.BASE), which can't be had: plain
// HTTP on loopback. Every POST must be signed as MemoirSpace signs it (401 otherwise); it keeps one
// space per device key, publishes the memoir as a plain HTML page, and answers billing with receipts
// signed by its own key (stubs/billing-receipt-private.pem). Billing is not rebuilt: nobody is ever
// made a member, orders are always unpaid, and the free trial counts opens as the app expects.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemoirSpaceServer extends LoopbackServer {
  private static final int LIMIT = 72 * 1024 * 1024;
  private final Map<String, Space> spaces = new ConcurrentHashMap<>();
  private final Set<String> nonces = ConcurrentHashMap.newKeySet();
  private final PrivateKey receiptKey;
  /** Set by a test to have receipts name another space. */
  public volatile String receiptSpaceId;

  private static final class Space {
    final String id; long publishedAt; String uploadStamp = ""; JSONObject book; JSONArray photos = new JSONArray(); int opens;
    final Set<String> requests = new HashSet<>(); final Map<String, JSONObject> orders = new HashMap<>();
    Space(String id) { this.id = id; }
  }

  public MemoirSpaceServer() throws Exception {
    super(false);
    String pem = new String(Files.readAllBytes(Paths.get(System.getProperty("memoir.billing.key", "stubs/billing-receipt-private.pem"))), StandardCharsets.US_ASCII);
    receiptKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""))));
  }

  @Override void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    String[] parts = path.split("/");
    if (exchange.getRequestMethod().equals("GET") && path.matches("/memoirs/[a-f0-9]{32}/")) { page(exchange, spaces.get(parts[2])); return; }
    if (!exchange.getRequestMethod().equals("POST")) { reply(exchange, 404, "text/plain", new byte[0]); return; }
    byte[] body = body(exchange, LIMIT);
    if (body == null) { reply(exchange, 413, "text/plain", new byte[0]); return; }
    String id = signer(exchange, path, body);
    if (id == null) { reply(exchange, 401, "text/plain", new byte[0]); return; }
    Space space = spaces.computeIfAbsent(id, Space::new);
    if (path.equals("/memoir-api/spaces")) { json(exchange, 200, describe(space)); return; }
    if (parts.length < 5 || !parts[3].equals(id)) { reply(exchange, 403, "text/plain", new byte[0]); return; }
    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
    synchronized (space) {
      if (parts.length == 5 && parts[4].equals("publish")) {
        space.book = request.getJSONObject("book"); space.photos = request.optJSONArray("photos") == null ? new JSONArray() : request.getJSONArray("photos");
        space.uploadStamp = request.optString("uploadStamp"); space.publishedAt = System.currentTimeMillis();
        json(exchange, 200, describe(space));
      } else if (parts.length == 6 && parts[4].equals("billing")) {
        JSONObject receipt = billing(space, parts[5], request);
        if (receipt == null) { reply(exchange, 404, "text/plain", new byte[0]); return; }
        json(exchange, 200, sign(receipt));
      } else reply(exchange, 404, "text/plain", new byte[0]);
    }
  }

  /** The receipt as billing answers it: its base64 payload and that payload's signature. */
  public JSONObject sign(JSONObject receipt) throws Exception {
    String payload = Base64.getEncoder().encodeToString(receipt.toString().getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initSign(receiptKey); signature.update(payload.getBytes(StandardCharsets.US_ASCII));
    return new JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(signature.sign()));
  }

  /** The space id of a request signed as MemoirSpace signs it, or null. */
  private String signer(HttpExchange exchange, String path, byte[] body) {
    try {
      String key = exchange.getRequestHeaders().getFirst("X-Space-Key"), time = exchange.getRequestHeaders().getFirst("X-Space-Time"), nonce = exchange.getRequestHeaders().getFirst("X-Space-Nonce");
      byte[] encoded = Base64.getDecoder().decode(key);
      if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > 300_000 || nonce == null || nonce.isEmpty()) return null;
      PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
      Signature verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(publicKey);
      verifier.update(("POST\n" + path + "\n" + time + "\n" + nonce + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body))).getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-Space-Signature"))) || !nonces.add(nonce)) return null;
      return hex(MessageDigest.getInstance("SHA-256").digest(encoded)).substring(0, 32);
    } catch (Exception refused) { return null; }
  }

  private JSONObject describe(Space space) throws Exception {
    return new JSONObject().put("spaceId", space.id).put("url", System.getProperty("memoir.space.base", base) + "/memoirs/" + space.id + "/").put("publishedAt", space.publishedAt).put("uploadStamp", space.uploadStamp);
  }

  private JSONObject billing(Space space, String action, JSONObject request) throws Exception {
    long now = System.currentTimeMillis();
    JSONObject receipt = new JSONObject();
    switch (action) {
      case "open": if (space.requests.add(request.optString("requestId"))) space.opens = Math.min(4, space.opens + 1); break;
      case "status": case "authorize": break;
      case "order":
        String orderId = UUID.randomUUID().toString().replace("-", "");
        JSONObject order = new JSONObject().put("orderId", orderId).put("plan", request.optString("plan")).put("channel", request.optString("channel")).put("paid", false)
            .put("checkoutUrl", "https://checkout.invalid/memoir/" + orderId);
        space.orders.put(orderId, order); receipt = new JSONObject(order.toString()); break;
      case "query":
        if (!space.orders.containsKey(request.optString("orderId"))) return null;
        receipt = new JSONObject(space.orders.get(request.optString("orderId")).toString()); break;
      default: return null;
    }
    return receipt.put("challenge", request.optString("challenge")).put("issuedAt", now).put("validUntil", now + 120_000).put("spaceId", receiptSpaceId == null ? space.id : receiptSpaceId)
        .put("opensUsed", space.opens).put("freeLimit", 3).put("memberActive", false).put("canGenerate", space.opens <= 3);
  }

  private void page(HttpExchange exchange, Space space) throws Exception {
    if (space == null || space.book == null) { reply(exchange, 404, "text/plain", new byte[0]); return; }
    StringBuilder html = new StringBuilder("<!doctype html><meta charset=\"utf-8\"><title>").append(escape(space.book.optString("title"))).append("</title><h1>")
        .append(escape(space.book.optString("title"))).append("</h1><p>").append(escape(space.book.optString("subtitle"))).append("</p>");
    JSONArray chapters = space.book.optJSONArray("chapters");
    for (int i = 0; chapters != null && i < chapters.length(); i++) {
      JSONObject chapter = chapters.getJSONObject(i);
      html.append("<h2>").append(escape(chapter.optString("title"))).append("</h2>");
      JSONArray paragraphs = chapter.optJSONArray("paragraphs");
      for (int p = 0; paragraphs != null && p < paragraphs.length(); p++) html.append("<p>").append(escape(paragraphs.optString(p))).append("</p>");
      String cited = String.valueOf(chapter.optJSONArray("sourceIds"));
      for (int p = 0; p < space.photos.length(); p++) {
        JSONObject photo = space.photos.getJSONObject(p);
        if (cited.contains("\"" + photo.optString("id") + "\"")) html.append("<figure><img src=\"").append(escape(photo.optString("data"))).append("\"><figcaption>").append(escape(photo.optString("content"))).append("</figcaption></figure>");
      }
    }
    reply(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format("%02x", value & 255)); return out.toString(); }
}
