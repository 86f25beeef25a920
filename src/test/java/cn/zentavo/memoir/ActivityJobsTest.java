package cn.zentavo.memoir;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.RecordingWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ActivityJobsTest.RecordingPrintManager.class)
public class ActivityJobsTest extends Harness {
  /** Robolectric has no print service: this records the call. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    static String job;
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) { job = name; return null; }
  }

  private static final String ORIGIN = "https://appassets.androidplatform.net";

  private WebChromeClient chrome() { return ((RecordingWebView) Shadow.extract(web())).getWebChromeClient(); }
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void servesOnlyTheAppsOwnPages() throws Exception {
    launch();
    for (String page : new String[] {"/", "/index.html"}) {
      WebResourceResponse served = request(ORIGIN + page);
      assertEquals("text/html", served.getMimeType());
      assertTrue(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8).contains("MemoirNative"));
    }
    for (String refused : new String[] {"https://example.com/index.html", ORIGIN + "/../index.html", ORIGIN + "/missing.js", ORIGIN + "/recordings/00000000-0000-0000-0000-000000000000.wav"})
      assertEquals(refused, 404, request(refused).getStatusCode());
    assertTrue(client().shouldOverrideUrlLoading(web(), get("https://example.com/")));
    assertFalse(client().shouldOverrideUrlLoading(web(), get(ORIGIN + "/index.html")));
  }

  @Test public void dictationAsksTheRecognizerAndHandsTheFirstResultToThePage() {
    launch();
    bridge.dictate();
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction()); assertEquals("zh-CN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("门前有条河", "门前有条和"))));
    assertEquals("window.memoirDictation(\"门前有条河\")", RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1));
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.dictate(); idle();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("手机尚无语音识别服务"));
  }

  @Test public void photosArePickedThroughTheDocumentChooser() {
    launch();
    List<Object> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? null : Arrays.asList(uris));
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
    assertTrue(chrome().onShowFileChooser(web(), callback, params));
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction()); assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    assertArrayEquals(new String[] {"image/*"}, asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Intent chosen = new Intent(); chosen.setClipData(ClipData.newRawUri("", Uri.parse("content://photos/1"))); chosen.getClipData().addItem(new ClipData.Item(Uri.parse("content://photos/2")));
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, chosen);
    chrome().onShowFileChooser(web(), callback, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/3")));
    chrome().onShowFileChooser(web(), callback, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    chrome().onShowFileChooser(web(), callback, params);
    chrome().onShowFileChooser(web(), callback, params);
    assertEquals("[[content://photos/1, content://photos/2], [content://photos/3], null, null]", answers.toString());
  }

  @Test public void exportsWriteTheChosenDocument() throws Exception {
    launch();
    File target = new File(activity.getCacheDir(), "书.txt");
    bridge.saveFile("5rGf6L65", "江边.txt", "text/plain");
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction()); assertEquals("江边.txt", asked.getStringExtra(Intent.EXTRA_TITLE));
    bridge.saveFile("AA==", "another.txt", "text/plain"); idle();
    assertEquals("请先完成当前文件保存", ShadowToast.getTextOfLatestToast());
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    await("the saved file", () -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("江边", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    bridge.saveFile("AA==", "next.txt", "text/plain");
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    bridge.saveFile("AA==", "after.txt", "text/plain");
    assertEquals("after.txt", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test public void readsAloudInPiecesOnceTheEngineIsReady() {
    launch();
    bridge.speak("还没准备好"); idle();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("系统中文朗读尚未就绪"));
    ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    bridge.speak("字".repeat(3200));
    List<Integer> pieces = new ArrayList<>(); for (String piece : speech.getSpokenTextList()) pieces.add(piece.length());
    assertEquals(Arrays.asList(1500, 1500, 200), pieces); assertEquals(TextToSpeech.QUEUE_ADD, speech.getQueueMode());
    bridge.stopSpeech();
    assertTrue(speech.isStopped());
  }

  @Test public void printsThePageUnderTheAppsName() {
    launch();
    bridge.printBook();
    assertEquals("拾光成书", RecordingPrintManager.job);
  }

  @Test public void backClosesAPageDialogOrAsksBeforeLeaving() {
    launch();
    activity.onBackPressed();
    ((RecordingWebView) Shadow.extract(web())).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestDialog());
    activity.onBackPressed();
    ((RecordingWebView) Shadow.extract(web())).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertFalse(activity.isFinishing());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    assertTrue(activity.isFinishing());
  }

  private static final class Asking extends PermissionRequest {
    final String origin; final String[] resources; String answer;
    Asking(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] granted) { answer = Arrays.toString(granted); }
    public void deny() { answer = "denied"; }
  }

  @Test public void thePageGetsOnlyTheMicrophoneOnlyForItself() {
    launch();
    Asking elsewhere = new Asking("https://example.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE), video = new Asking(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked = new Asking(ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    for (Asking request : new Asking[] {elsewhere, video, asked}) chrome().onPermissionRequest(request);
    assertEquals("denied", elsewhere.answer); assertEquals("denied", video.answer); assertNull(asked.answer);
    assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(20, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("[" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", asked.answer);
    grantMicrophone();
    Asking granted = new Asking(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(granted);
    assertEquals("[" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", granted.answer);
  }

  @Test public void pauseStopsRecordingAndDestroyLeavesThePageAlone() throws Exception {
    keys(); grantMicrophone(); Host.microphone(tone(1), 32_000); launch();
    await("state", "idle");
    bridge.startRecording(); await("state", "recording");
    controller.pause();
    await("records", "saved");
    controller.resume();
    bridge.startRevisionVoice(); await("revisionState", "recording");
    controller.pause();
    await("revisionNotes", "云端识别");
    controller.resume(); RecordingWebView.SCRIPTS.clear();
    bridge.startRecording(); await("state", "recording");
    int sent = RecordingWebView.SCRIPTS.size();
    controller.pause().stop().destroy();
    Thread.sleep(500); idle();
    bridge.loadMemoir(); bridge.loadRevisionNotes(); idle();
    assertEquals(sent, RecordingWebView.SCRIPTS.size());
  }
}
