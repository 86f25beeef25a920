/*
 * Gives the app a device-bound identity and uses it to create and publish a memoir "space" on a
 * remote server. An EC key pair kept in the Android keystore signs every POST, and the server's
 * replies are checked and cached in SharedPreferences as the space URL, publish time and upload
 * stamp. Publishing runs on a single background thread, and the busy flag lets only one publish
 * run at a time. Progress and results go out as "spaceState" events. Every server call first posts
 * to the spaces endpoint to get the space, then acts on that space's id.
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class MemoirSpace {
  static final String BASE = System.getProperty("memoir.space.base", "http://203.0.113.10");
  private static final String ALIAS = "zentavo.memoir.space.v1";
  private final SharedPreferences prefs;
  private final MemoirWriter.Events events;
  private final String identityAlias;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * True while a publish task is queued or running.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Holds the connection in flight so close can abort it from another thread.
   */
  private volatile HttpURLConnection connection;
  private volatile boolean closed;

  MemoirSpace(Context context, MemoirWriter.Events events) {
    this(context, events, ALIAS, "memoir-space");
  }

  MemoirSpace(Context context, MemoirWriter.Events events, String alias, String preferenceName) {
    this.events = events;
    identityAlias = alias;
    prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
  }

  private void send(JSONObject payload) {
    if (!closed) events.send("spaceState", payload);
  }

  /**
   * Reports the cached state, or the defaults: an empty URL, 0 and an empty stamp.
   */
  void load() {
    try {
      send(new JSONObject().put(
              "busy", busy.get())
          .put("url", prefs.getString("url", ""))
          .put("publishedAt", prefs.getLong("publishedAt", 0))
          .put("uploadStamp", prefs.getString("uploadStamp", "")));
    } catch (Exception ignored) {}
  }

  /**
   * Synchronized so two threads cannot both find the alias missing and each generate a key. The
   * private key stays in the keystore: the returned object only refers to it for signing.
   */
  synchronized KeyPair identity() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (!keyStore.containsAlias(identityAlias)) {
      KeyPairGenerator generator =
          KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
      generator.initialize(new KeyGenParameterSpec.Builder(
              identityAlias,
              KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      generator.generateKeyPair();
    }
    return new KeyPair(keyStore.getCertificate(identityAlias).getPublicKey(),
        (PrivateKey) keyStore.getKey(identityAlias, null));
  }

  /**
   * Runs on the caller's thread, not the worker. The reply of the first request is discarded. The
   * space id is computed locally as the first 32 hex digits of the SHA-256 of the encoded public
   * key, and unlike publish this path does not check it against a server reply.
   */
  JSONObject billingRequest(String product, JSONObject order) throws Exception {
    KeyPair identity = identity();
    request("/memoir-api/spaces", "{}",
        identity.getPublic(), identity.getPrivate());
    String spaceId =
        hex(MessageDigest.getInstance("SHA-256").digest(identity.getPublic().getEncoded()))
            .substring(0, 32);
    return request(
        "/memoir-api/spaces/" + spaceId + "/billing/" + product,
        order.toString(),
        identity.getPublic(),
        identity.getPrivate());
  }

  void publish(String body) {
    // A call made while another publish is busy, or after close, is dropped without an event.
    if (closed || !busy.compareAndSet(false, true)) return;
    worker.execute(
        () -> {
          try {
            send(new JSONObject().put("busy", true).put("message", ""));
            KeyPair identity = identity();
            JSONObject space =
                request("/memoir-api/spaces", "{}",
                    identity.getPublic(), identity.getPrivate());
            remember(space);
            // The upload step runs only when "book" is a JSON object. Otherwise only the space is
            // created.
            if (!new JSONObject(body).isNull("book") && new JSONObject(body).optJSONObject("book") != null) {
              // 71303168 bytes is 68 MiB, checked on the UTF-8 body before any upload.
              if (body.getBytes(StandardCharsets.UTF_8).length > 71303168) {
                throw new IOException("照片过多，请减少照片后重试");
              }
              send(new JSONObject().put("busy", true).put("url", space.getString("url"))
                  .put("message", "正在上传回忆录和照片…"));
              space = request(
                  "/memoir-api/spaces/" + space.getString("spaceId") + "/publish",
                  body,
                  identity.getPublic(),
                  identity.getPrivate());
              remember(space);
            }
            // A publishedAt above 0 means the server reports a stored page, so the success message
            // is chosen from that.
            space.put("busy", false).put("message", space.optLong("publishedAt") > 0
                ? "回忆录主页已上传，可复制地址分享"
                : "空间已创建，整理回忆录后可上传主页");
            send(space);
          } catch (Exception error) {
            try {
              // The failure state is rebuilt from the cache, so a URL from an earlier success
              // stays visible.
              send(new JSONObject().put("busy", false).put("url", prefs.getString("url", ""))
                  .put("publishedAt", prefs.getLong("publishedAt", 0))
                  .put("message", error instanceof IOException && error.getMessage() != null
                          && error.getMessage().matches(".*[\\p{IsHan}].*")
                      ? error.getMessage() : "空间暂时无法连接，请稍后重试；本机回忆录已保留"));
            } catch (Exception ignored) {}
          } finally {
            // Cleared in finally so a failed publish does not block later ones.
            busy.set(false);
          }
        });
  }

  /**
   * A reply is kept only when its id is 32 lowercase hex digits and its URL is exactly BASE +
   * "/memoirs/" + id + "/". commit writes synchronously, so the cache is saved before the worker
   * goes on.
   */
  private void remember(JSONObject space) throws Exception {
    if (!space.optString("spaceId").matches("[a-f0-9]{32}")
        || !space.optString("url").equals(BASE + "/memoirs/" + space.getString("spaceId") + "/")) {
      throw new IOException("");
    }
    prefs.edit()
        .putString("url", space.getString("url"))
        .putLong("publishedAt", space.optLong("publishedAt"))
        .putString("uploadStamp", space.optString("uploadStamp"))
        .commit();
  }


  static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    // Masking to 0–255 gives two lowercase digits per byte. For example, byte -1 becomes "ff".
    for (byte value : bytes) builder.append(String.format("%02x", value & 255));
    return builder.toString();
  }

  // Text signed for each request: method, path, time, nonce and body digest.
  static String signedMessage(String path, String time, String nonce, byte[] body)
      throws Exception {
    return "POST\n"
        + path
        + "\n"
        + time
        + "\n"
        + nonce
        + "\n"
        + hex(MessageDigest.getInstance("SHA-256").digest(body));
  }

  /**
   * Synchronized so requests run one at a time and the connection field names only the current
   * one. The signature covers the exact bytes that are sent.
   */
  private synchronized JSONObject request(
      String path, String body, PublicKey publicKey, PrivateKey privateKey) throws Exception {
    if (closed) throw new IOException("");
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // The time is in epoch milliseconds from the device clock, which is why a 401 is reported as a
    // date and time problem.
    String time = Long.toString(System.currentTimeMillis());
    String nonce = UUID.randomUUID().toString().replace("-", "");
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(privateKey);
    signer.update(signedMessage(path, time, nonce, bytes).getBytes(StandardCharsets.UTF_8));
    HttpURLConnection http =
        (HttpURLConnection) new URL(BASE + path).openConnection();
    connection = http;
    http.setConnectTimeout(15000);
    http.setReadTimeout(120000);
    // Redirects are not followed, so a request is never sent to a host other than BASE.
    http.setInstanceFollowRedirects(false);
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    // The public key travels as its standard encoded form in Base64, so the server can check the
    // signature without an earlier key exchange.
    http.setRequestProperty("X-Space-Key", Base64.getEncoder().encodeToString(publicKey.getEncoded()));
    http.setRequestProperty("X-Space-Time", time);
    http.setRequestProperty("X-Space-Nonce", nonce);
    http.setRequestProperty(
        "X-Space-Signature", Base64.getEncoder().encodeToString(signer.sign()));
    // A fixed length means the body streams without being buffered first and must be exactly this
    // many bytes.
    http.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = http.getOutputStream()) {
        output.write(bytes);
      }
      int status = http.getResponseCode();
      InputStream input = status == 200 ? http.getInputStream() : http.getErrorStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      if (input != null)
        try (input) {
          byte[] buffer = new byte[4096];
          for (int read; (read = input.read(buffer)) != -1; ) {
            // Replies over 64 KiB are refused, both success and error bodies.
            if (received.size() + read > 65536) throw new IOException("");
            received.write(buffer, 0, read);
          }
        }
      // Known failure statuses become messages with Han characters, which the publish error
      // handler shows to the user.
      if (status != 200) {
        if (status == 503 && path.contains("/billing/"))
          throw new IOException("支付尚未开通，暂不能购买；不会扣款");
        if (status == 401) throw new IOException("手机授权失败，请确认手机日期和时间准确");
        if (status == 413) throw new IOException("照片或回忆录过大，请减少后重试");
        throw new IOException("回忆录空间暂不可用（" + status + "），请稍后重试");
      }
      return new JSONObject(new String(received.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      http.disconnect();
      // The field is cleared only if no other request has replaced it.
      if (connection == http) connection = null;
    }
  }

  void close() {
    // closed is set first so that no new request or event starts. Disconnecting the active
    // connection then unblocks any worker waiting on the network, and shutdownNow interrupts the
    // worker.
    closed = true;
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
    worker.shutdownNow();
  }
}
