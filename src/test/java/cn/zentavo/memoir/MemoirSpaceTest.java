package cn.zentavo.memoir;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MemoirSpaceTest extends Harness {
  static final String BOOK = "{\"title\":\"江边的日子\",\"subtitle\":\"\",\"chapters\":[{\"title\":\"渡口\",\"paragraphs\":[\"我在江边长大。\"],\"sourceIds\":[\"p1\"]}],\"questions\":[],\"sourceStamp\":\"s1\"}";

  private String publish() throws Exception {
    bridge.publishMemoirSpace("{\"book\":" + BOOK + ",\"photos\":[{\"id\":\"p1\",\"data\":\"data:image/png;base64,AA==\",\"content\":\"老渡船\"}],\"uploadStamp\":\"s1\"}");
    return await("spaceState", "回忆录主页已上传，可复制地址分享").getString("url");
  }

  @Test public void publishesTheMemoirHomepage() throws Exception {
    launch();
    bridge.loadMemoirSpace();
    assertEquals("", last("spaceState").getString("url"));
    bridge.publishMemoirSpace("{\"book\":null,\"photos\":[],\"uploadStamp\":\"\"}");
    assertEquals(0, await("spaceState", "空间已创建，整理回忆录后可上传主页").getLong("publishedAt"));
    String url = publish();
    assertTrue(events("spaceState").stream().anyMatch(state -> state.optBoolean("busy") && state.optString("message").equals("正在上传回忆录和照片…")));
    assertTrue(url.matches(MemoirSpace.BASE + "/memoirs/[a-f0-9]{32}/"));
    assertTrue(last("spaceState").getLong("publishedAt") > 0);
    try (InputStream page = new URL(url).openStream()) {
      String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html, html.contains("<h1>江边的日子</h1>") && html.contains("老渡船"));
    }
  }

  @Test public void opensCopiesAndSharesOnlyTheHomepage() throws Exception {
    launch();
    String url = publish();
    bridge.openMemoirSpace("http://example.com/memoirs/0123456789abcdef0123456789abcdef/");
    bridge.copyMemoirSpace(url + "x");
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge.openMemoirSpace(url);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(url, view.getDataString());
    bridge.copyMemoirSpace(url);
    assertEquals(url, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("主页地址已复制", ShadowToast.getTextOfLatestToast());
    bridge.shareMemoirSpace(url);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void theFreeTrialAllowsThreeMemoirs() throws Exception {
    launch();
    bridge.loadSubscription();
    JSONObject status = await("subscription", "verified\":true");
    assertEquals(0, status.getInt("opensUsed")); assertEquals(3, status.getInt("freeLimit"));
    for (int open = 1; open <= 3; open++) {
      bridge.openMemoirTrial(); bridge.generateMemoir("{}");
      int reached = open;
      await("generation " + open, () -> events("writerState").stream().filter(state -> state.optString("message").equals("请先在模型设置中填写 DeepSeek API Key")).count() == reached);
    }
    bridge.openMemoirTrial(); bridge.generateMemoir("{}");
    assertEquals("免费使用次数已用完，请订阅后继续生成回忆录", await("subscriptionRequired", "免费").getString("message"));
    assertEquals(3, events("writerState").stream().filter(state -> state.optString("message").equals("请先在模型设置中填写 DeepSeek API Key")).count());
    assertEquals(4, last("subscription").getInt("opensUsed")); assertFalse(last("subscription").getBoolean("memberActive"));
    assertEquals(4, activity.getSharedPreferences("subscription-gate", Context.MODE_PRIVATE).getInt("opens", 0));
  }

  @Test public void purchaseOpensTheCheckoutAndStaysUnpaid() throws Exception {
    launch();
    bridge.purchaseSubscription("yearly", "alipay");
    assertEquals("请选择套餐和支付方式", await("subscriptionError", "请选择").getString("message"));
    bridge.purchaseSubscription("monthly", "alipay");
    String url = await("subscriptionCheckout", "https:").getString("url");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(url, view.getDataString());
    String order = last("subscription").getString("orderId");
    bridge.checkSubscriptionPayment();
    JSONObject paid = await("subscription", "\"paid\":false");
    assertEquals(order, paid.getString("orderId")); assertFalse(paid.getBoolean("memberActive"));
  }

  private static JSONObject signed(JSONObject receipt, boolean tamper) throws Exception {
    JSONObject signed = Host.space.sign(receipt);
    return tamper ? signed.put("payload", Base64.getEncoder().encodeToString(receipt.put("opensUsed", 0).toString().getBytes(StandardCharsets.UTF_8))) : signed;
  }

  @Test public void receiptsAreCheckedBeforeTheyCount() throws Exception {
    launch();
    long now = System.currentTimeMillis();
    JSONObject good = new JSONObject().put("challenge", "c1").put("issuedAt", now).put("validUntil", now + 60_000).put("opensUsed", 2);
    assertEquals(2, SubscriptionGate.verify(activity, signed(good, false), "c1").getInt("opensUsed"));
    Object[][] refused = {{signed(new JSONObject(good.toString()), true), "订阅信息签名校验失败"}, {signed(good, false), "订阅信息已过期，请校准手机时间后重试", "c2"},
        {signed(new JSONObject(good.toString()).put("issuedAt", now - 600_000), false), "订阅信息已过期，请校准手机时间后重试"},
        {signed(new JSONObject(good.toString()).put("validUntil", now - 1), false), "订阅信息已过期，请校准手机时间后重试"}};
    for (Object[] receipt : refused)
      try { SubscriptionGate.verify(activity, (JSONObject) receipt[0], receipt.length > 2 ? (String) receipt[2] : "c1"); fail((String) receipt[1]); } catch (IOException expected) { assertEquals(receipt[1], expected.getMessage()); }
    Host.space.receiptSpaceId = "0123456789abcdef0123456789abcdef";
    bridge.loadSubscription();
    assertEquals("订阅账户校验失败", await("subscriptionError", "订阅").getString("message"));
  }
}
