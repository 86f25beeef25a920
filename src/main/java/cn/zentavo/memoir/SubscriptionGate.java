/*
 * Counts memoir opens locally, gates generation on a server-signed receipt and starts payment
 * orders. The local "opens" counter in SharedPreferences is capped at 4. open() bumps it and at
 * once emits an unverified local state, then confirms with the server. Every server action runs on
 * one worker thread through call(). call() adds a random challenge and the local count, sends the
 * request through space.billingRequest, checks the receipt's signature and freshness in verify,
 * and checks its spaceId against the identity key. It then raises the local count to the server's
 * value, never lowering it. Results go out as "subscription" events and failures as
 * "subscriptionError".
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SubscriptionGate {
  private final Context context;
  private final MemoirSpace space;
  private final MemoirWriter.Events events;
  private final SharedPreferences prefs;
  /**
   * A single thread means server calls run one at a time, in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  SubscriptionGate(Context context, MemoirSpace space, MemoirWriter.Events events) {
    this(context, space, events, "subscription-gate");
  }

  SubscriptionGate(Context context, MemoirSpace space, MemoirWriter.Events events, String name) {
    this.context = context;
    this.space = space;
    this.events = events;
    prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Synchronized so reads line up with the counter writes in open() and call().
   */
  private synchronized int count() {
    return prefs.getInt("opens", 0);
  }

  private void send(JSONObject result) {
    events.send("subscription", result);
  }

  /**
   * Built from local state only, so membership is reported false and verified false. With
   * freeLimit 3, after three opens count is 3 and canGenerate is true; a fourth open makes it 4
   * and false.
   */
  private void local(boolean opening) {
    try {
      send(
          new JSONObject()
              .put("opensUsed", count())
              .put("freeLimit", 3)
              .put("canGenerate", count() <= 3)
              .put("memberActive", false)
              .put("opening", opening)
              .put("verified", false));
    } catch (Exception ignored) {
    }
  }

  void open() {
    synchronized (this) {
      // Capped at 4, so a fifth open leaves the counter at 4.
      prefs.edit().putInt("opens", Math.min(4, count() + 1)).commit();
    }
    local(true);
    // Each open gets its own 32-character hex request id, which is sent with the server call.
    String requestId = UUID.randomUUID().toString().replace("-", "");
    worker.execute(
        () -> {
          try {
            JSONObject receipt = call("open", new JSONObject().put("requestId", requestId));
            receipt.put("opening", true);
            send(receipt);
          } catch (Exception failure) {
            error(failure, false);
          }
        });
  }

  void load() {
    worker.execute(
        () -> {
          try {
            send(call("status", new JSONObject()));
          } catch (Exception failure) {
            error(failure, false);
          }
        });
  }

  void authorize(Runnable generate) {
    worker.execute(
        () -> {
          try {
            JSONObject authorization = call("authorize", new JSONObject());
            send(authorization);
            // generate runs on the worker thread, and only if the verified receipt allows it.
            // Failures here are flagged as generation errors.
            if (authorization.optBoolean("canGenerate")) {
              generate.run();
            } else {
              events.send(
                  "subscriptionRequired",
                  new JSONObject().put("message", "免费使用次数已用完，请订阅后继续生成回忆录"));
            }
          } catch (Exception failure) {
            error(failure, true);
          }
        });
  }

  void purchase(String plan, String channel) {
    worker.execute(
        () -> {
          try {
            // Unknown plans or channels fail locally before any network call.
            if ((!"monthly".equals(plan) && !"lifetime".equals(plan))
                || (!"alipay".equals(channel) && !"wechat".equals(channel))) {
              throw new IOException("请选择套餐和支付方式");
            }
            JSONObject order =
                call("order", new JSONObject().put("plan", plan).put("channel", channel));
            send(order);
            String checkoutUrl = order.optString("checkoutUrl");
            if (!checkoutUrl.startsWith("https://")) throw new IOException("支付地址验证失败");
            // The stored order id makes checkPayment query this order; a receipt without orderId
            // throws and is reported as an error.
            prefs.edit().putString("order", order.getString("orderId")).commit();
            events.send("subscriptionCheckout", new JSONObject().put("url", checkoutUrl));
          } catch (Exception failure) {
            error(failure, false);
          }
        });
  }

  void checkPayment() {
    worker.execute(
        () -> {
          try {
            // With no stored order, checkPayment falls back to a plain status call.
            String order = prefs.getString("order", "");
            JSONObject status =
                call(order.isEmpty() ? "status" : "query",
                    order.isEmpty() ? new JSONObject() : new JSONObject().put("orderId", order));
            send(status);
          } catch (Exception failure) {
            error(failure, false);
          }
        });
  }

  private JSONObject call(String action, JSONObject payload) throws Exception {
    String challenge = UUID.randomUUID().toString().replace("-", "");
    // The caller's payload object is modified in place.
    payload.put("challenge", challenge).put("localOpens", count());
    JSONObject response = space.billingRequest(action, payload);
    JSONObject receipt = verify(context, response, challenge);
    // The expected account id is the first 32 hex characters of the SHA-256 of the identity public
    // key's encoding, and the receipt must carry exactly that id.
    String spaceId =
        MemoirSpace.hex(
                MessageDigest.getInstance("SHA-256")
                    .digest(space.identity().getPublic().getEncoded()))
            .substring(0, 32);
    if (!spaceId.equals(receipt.optString("spaceId")))
      throw new IOException("订阅账户校验失败");
    synchronized (this) {
      // The counter only moves up and stays capped: local 2 with server 5 becomes 4, and local 3
      // with server 1 stays 3.
      prefs
          .edit()
          .putInt("opens", Math.max(count(), Math.min(4, receipt.optInt("opensUsed"))))
          .commit();
    }
    receipt.put("verified", true);
    return receipt;
  }

  /**
   * Loads the bundled PEM key and decodes it as an X.509 EC public key. It checks an ECDSA SHA-256
   * signature over the ASCII bytes of the base64 payload string, and only after that decodes the
   * payload into JSON.
   */
  static JSONObject verify(Context context, JSONObject response, String challenge)
      throws Exception {
    String pem;
    try (InputStream input = context.getAssets().open("www/billing-receipt-public.pem");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      pem = new String(output.toByteArray(), StandardCharsets.US_ASCII);
    }
    // Removes the BEGIN/END marker lines and all whitespace, leaving only the base64 key body.
    String encodedKey =
        pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
    PublicKey publicKey =
        KeyFactory.getInstance("EC")
            .generatePublic(
                new X509EncodedKeySpec(
                    Base64.getDecoder().decode(encodedKey)));
    String payload = response.getString("payload");
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(publicKey);
    verifier.update(payload.getBytes(StandardCharsets.US_ASCII));
    if (!verifier.verify(Base64.getDecoder().decode(response.getString("signature")))) {
      throw new IOException("订阅信息签名校验失败");
    }
    JSONObject receipt =
        new JSONObject(
            new String(
                Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
    // The receipt must echo this call's challenge, be issued within 300,000 ms (5 minutes) of the
    // phone clock either way, and not be past validUntil. A missing issuedAt or validUntil reads
    // as 0 and fails.
    long now = System.currentTimeMillis();
    if (!challenge.equals(receipt.optString("challenge"))
        || Math.abs(now - receipt.optLong("issuedAt")) > 300_000
        || now > receipt.optLong("validUntil")) {
      throw new IOException("订阅信息已过期，请校准手机时间后重试");
    }
    return receipt;
  }

  private void error(Exception failure, boolean generation) {
    try {
      // Only messages containing a Han character are shown as they are; any other message, such as
      // an English network error, is replaced by a generic connection message.
      events.send(
          "subscriptionError",
          new JSONObject()
              .put("generation", generation)
              .put(
                  "message",
                  failure.getMessage() != null && failure.getMessage().matches(".*[\\p{IsHan}].*")
                      ? failure.getMessage()
                      : "订阅服务暂时无法连接，请联网后重试"));
    } catch (Exception ignored) {
    }
  }

  /**
   * Interrupts the running task and discards queued ones; nothing can be submitted afterwards.
   */
  void close() {
    worker.shutdownNow();
  }
}
