package cn.zentavo.memoir;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.Host;
import standin.RecordingWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the manifest declares it, with the stand-ins, and reads what it sends the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class Harness {
  private static final Pattern EVENT = Pattern.compile("(?s)window\\.memoirEvent\\((\"[^\"]*\"|'[^']*'),(.*)\\)$");
  ActivityController<MainActivity> controller;
  MainActivity activity;
  MainActivity.NativeBridge bridge;

  @Before public void host() throws Exception { Host.start(); Host.network(true); RecordingWebView.SCRIPTS.clear(); }
  @After public void close() { if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy(); }

  void grantMicrophone() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); }

  void keys() throws Exception { new WriterCredentials(RuntimeEnvironment.getApplication()).save(Host.DEEPSEEK_KEY); new WriterCredentials(RuntimeEnvironment.getApplication(), "qwen-asr").save(Host.QWEN_KEY); }

  MainActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    bridge = (MainActivity.NativeBridge) ((RecordingWebView) Shadow.extract(web())).getJavascriptInterface("MemoirNative");
    return activity;
  }

  MainActivity launch() { return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

  WebView web() { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  static List<JSONObject> events(String type) {
    List<JSONObject> found = new ArrayList<>();
    for (String script : RecordingWebView.SCRIPTS) {
      Matcher match = EVENT.matcher(script.replace("window.memoirEvent&&", ""));
      if (match.find() && match.group(1).substring(1, match.group(1).length() - 1).equals(type)) try { found.add(new JSONObject(match.group(2))); } catch (Exception e) { throw new AssertionError(script, e); }
    }
    return found;
  }

  static JSONObject last(String type) { List<JSONObject> found = events(type); return found.isEmpty() ? null : found.get(found.size() - 1); }

  /** Runs the main looper until the condition holds. */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what + ": " + RecordingWebView.SCRIPTS, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for an event of the type whose data contains the text. */
  static JSONObject await(String type, String text) throws InterruptedException {
    JSONObject[] found = new JSONObject[1];
    await(type + " with " + text, () -> { for (JSONObject event : events(type)) if (event.toString().contains(text)) { found[0] = event; return true; } return false; });
    return found[0];
  }

  /** Starts a recording, lets the microphone run past a second, stops it and returns the final state. */
  JSONObject record(Runnable begin) throws InterruptedException {
    int from = events("state").size();
    begin.run();
    await("a second of recording", () -> events("state").subList(from, events("state").size()).stream().anyMatch(s -> s.optString("state").equals("recording") && s.optDouble("seconds") >= 1));
    bridge.stopRecording();
    await("the end of the recording", () -> events("state").subList(from, events("state").size()).stream().anyMatch(s -> s.optString("state").matches("idle|error")));
    List<JSONObject> states = events("state");
    return states.get(states.size() - 1);
  }

  /** The activity's answer to a page request. */
  WebResourceResponse request(String url) { return client().shouldInterceptRequest(web(), get(url)); }

  WebViewClient client() { return ((RecordingWebView) Shadow.extract(web())).getWebViewClient(); }

  static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** 16 kHz mono 16-bit PCM: a tone of the given seconds. */
  static byte[] tone(double seconds) {
    byte[] pcm = new byte[(int) (seconds * 16000) * 2];
    for (int i = 0; i < pcm.length / 2; i++) { short sample = (short) (Math.sin(i * 2 * Math.PI * 440 / 16000) * 12000); pcm[i * 2] = (byte) sample; pcm[i * 2 + 1] = (byte) (sample >> 8); }
    return pcm;
  }
}
