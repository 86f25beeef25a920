/*
 * Hosts the app's whole interface as local web pages inside a WebView and connects them to native
 * helpers for recording, revision notes, memoir generation, publishing and subscriptions. Pages
 * are served only from the fixed appassets origin: from the "www" assets folder, or, for
 * recordings, from the private memories directory. Page script calls native code through the
 * MemoirNative bridge. Each helper reports back through a callback that hops to the UI thread and
 * forwards an event name and JSON data to window.memoirEvent. Permission prompts, file pickers,
 * exports and dictation use numbered request codes, and their results are routed back in
 * onRequestPermissionsResult and onActivityResult.
 */
package cn.zentavo.memoir;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Any request whose scheme and host differ from this origin gets an empty 404, and navigation
     * outside it is cancelled. Page microphone requests must also come from this origin.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private WebView web;
    private MemoirWriter writer;
    private MemoirSpace memoirSpace;
    private SubscriptionGate subscriptions;
    private RevisionNotes revisions;
    private OfflineRecorder recorder;
    /**
     * Set only from recorder "state" events. It is true while the recorder is preparing, recording
     * or saving. It blocks generation and revision voice and keeps the screen on.
     */
    private boolean memoryRecordingBusy;
    /**
     * Set first in onDestroy so that callbacks already posted to the UI thread skip the torn-down
     * WebView.
     */
    private boolean destroyed;
    /**
     * The pending file chooser callback, held until request 10 returns. The WebView expects each
     * callback to be answered exactly once.
     */
    private ValueCallback<Uri[]> fileCallback;
    private TextToSpeech speech;
    private boolean speechReady;
    /**
     * Decoded export data waiting for the user to pick a target in request 11. While it is
     * non-null, a second saveFile call is refused.
     */
    private byte[] exportBytes;
    /**
     * Holds the arguments of a recording start while the RECORD_AUDIO prompt (code 21) is shown,
     * so that a grant can start the same recording. A null id means a new recording.
     */
    private String pendingReplacement;
    private long pendingReplacementCreated;
    /**
     * A page audio-capture request waiting on the system permission prompt with code 20. Only one
     * is kept; a newer request replaces it.
     */
    private PermissionRequest microphoneRequest;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFFF5FAFF);
        getWindow().setNavigationBarColor(0xFFF5FAFF);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        web = new WebView(this);
        // Both key hand-offs run before the helpers are built and before the page loads, so an
        // imported key is already stored when the page first asks the writer to load.
        importWriterKey();
        importAsrKey();
        setContentView(web);
        WebSettings s = web.getSettings();
        // File URLs are refused, so every page resource arrives through shouldInterceptRequest
        // below.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Lets page script start audio playback, such as the recordings served below, without a
        // tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Bridge methods are invoked on a WebView background thread, so those that touch views or
        // activity state post to the UI thread.
        web.addJavascriptInterface(new NativeBridge(), "MemoirNative");
        // The writer's busy flag toggles keep-screen-on. Every event is then forwarded as a script
        // call. For example, "writerState" with {"busy":true} becomes
        // window.memoirEvent&&window.memoirEvent("writerState",{"busy":true}).
        writer = new MemoirWriter(this, (event, data) -> runOnUiThread(() -> {
            if (destroyed) return;
            if (event.equals("writerState")) { if (data.optBoolean("busy")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            web.evaluateJavascript("window.memoirEvent&&window.memoirEvent(" + JSONObject.quote(event) + "," + data.toString() + ")", null);
        }));
        recorder = new OfflineRecorder(this, (event, data) -> runOnUiThread(() -> {
            // The busy flag is updated before the destroyed check, so it stays current even when
            // the page is no longer told.
            if (event.equals("state")) { String state = data.optString("state"); memoryRecordingBusy = state.equals("preparing") || state.equals("recording") || state.equals("saving"); if (memoryRecordingBusy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            if (!destroyed) web.evaluateJavascript("window.memoirEvent&&window.memoirEvent(" + JSONObject.quote(event) + "," + data.toString() + ")", null);
        }));
        revisions = new RevisionNotes(this, (event, data) -> runOnUiThread(() -> {
            if (destroyed) return;
            // When revision voice ends, the screen may sleep only if the writer and the recorder
            // are also idle. This keeps a running generation or recording from being cut off by
            // sleep.
            if (event.equals("revisionState")) { String state = data.optString("state"); if (state.equals("preparing") || state.equals("recording") || state.equals("saving")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else if (!writer.isBusy() && !memoryRecordingBusy) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            web.evaluateJavascript("window.memoirEvent&&window.memoirEvent(" + JSONObject.quote(event) + "," + data.toString() + ")", null);
        }));
        memoirSpace = new MemoirSpace(this, (event, data) -> runOnUiThread(() -> {
            if (destroyed) return;
            web.evaluateJavascript("window.memoirEvent&&window.memoirEvent(" + JSONObject.quote(event) + "," + data.toString() + ")", null);
        }));
        subscriptions = new SubscriptionGate(this, memoirSpace, (event, data) -> runOnUiThread(() -> {
            if (destroyed) return;
            if (event.equals("subscriptionCheckout")) {
                String url = data.optString("url");
                if (url.startsWith("https://")) try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { message("无法打开支付页面，请安装浏览器后重试"); }
            }
            web.evaluateJavascript("window.memoirEvent&&window.memoirEvent(" + JSONObject.quote(event) + "," + data.toString() + ")", null);
        }));
        web.setWebViewClient(new WebViewClient() {
            // Checks run in order: origin first, then the recording route, then the asset route.
            // Anything that fails gets the empty 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (!ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return blocked();
                String p = u.getPath();
                // Matches "/recordings/" plus 36 hex or dash characters plus ".wav", the shape of
                // a UUID file name, and serves it from files/memories. A missing file throws
                // FileNotFoundException, which is an IOException and so gets the 404.
                if (p != null && !p.contains("..") && p.matches("/recordings/[0-9a-f-]{36}\\.wav")) try {
                    java.io.File recording = new java.io.File(new java.io.File(getFilesDir(), "memories"), p.substring("/recordings/".length()));
                    Map<String,String> headers = new java.util.HashMap<>(); headers.put("Content-Length", String.valueOf(recording.length()));
                    return new WebResourceResponse("audio/wav", null, 200, "OK", headers, new FileInputStream(recording));
                } catch (IOException e) { return blocked(); }
                // Reached by every path that is not a recording, including a recording path whose
                // name has the wrong shape.
                if (p == null || p.contains("..")) return blocked();
                // The bare root maps to the start page.
                if (p.equals("/")) p = "/index.html";
                try {
                    // The content type is chosen by extension, and anything unrecognised is sent
                    // as text/html. For example, "/app.js" is served from "www/app.js" as
                    // text/javascript.
                    String type = p.endsWith(".js") ? "text/javascript" : p.endsWith(".css") ? "text/css" : p.endsWith(".svg") ? "image/svg+xml" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open("www" + p));
                } catch (IOException e) { return blocked(); }
            }
            // Returning true cancels the navigation, so any URL not under ORIGIN/ is neither
            // loaded nor opened elsewhere.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !r.getUrl().toString().startsWith(ORIGIN + "/"); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true means this code now owns cb. Any earlier unanswered callback is
            // released with null before it is replaced.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                String[] accepted = p.getAcceptTypes();
                if (accepted != null && accepted.length > 0 && !accepted[0].isEmpty()) {
                    java.util.ArrayList<String> mime = new java.util.ArrayList<>();
                    for (String type : accepted) if (type.contains("/")) mime.add(type);
                    if (!mime.isEmpty()) i.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
                }
                // Request 10 is completed in onActivityResult. If no picker exists, the callback
                // is answered with null here instead.
                try { startActivityForResult(i, 10); } catch (android.content.ActivityNotFoundException e) { cb.onReceiveValue(null); fileCallback = null; message("没有可用的文件选择器"); }
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> {
                // The origin is compared after stripping one trailing slash. Only audio capture is
                // granted, even when the page also asked for other resources.
                if (!ORIGIN.equals(request.getOrigin().toString().replaceAll("/$", "")) || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) { request.deny(); return; }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                else { microphoneRequest = request; requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 20); }
            }); }
            // Clears a cancelled request so a later permission result is not applied to it.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (microphoneRequest == request) microphoneRequest = null; }
        });
        // speechReady stays false until initialisation succeeds, and speak refuses until then.
        speech = new TextToSpeech(this, status -> { speechReady = status == TextToSpeech.SUCCESS; if (speechReady) speech.setLanguage(Locale.SIMPLIFIED_CHINESE); });
        web.loadUrl(ORIGIN + "/index.html");
    }

    /**
     * An empty 404 used for every refused or failed request.
     */
    private WebResourceResponse blocked() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * Posts to the UI thread, so it can be called from bridge threads and worker threads.
     */
    private void message(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

    // Reads a one-time key hand-off file from external app storage, then deletes it.
    private void importWriterKey() {
        // Runs only when the launching intent carries this flag.
        if (!getIntent().getBooleanExtra("importWriterKey", false)) return;
        java.io.File base = getExternalFilesDir(null); if (base == null) return;
        // Files larger than 256 bytes return before the try block, so they are neither imported
        // nor deleted.
        java.io.File file = new java.io.File(base, ".deepseek-key-import"); if (!file.isFile() || file.length() > 256) return;
        try (java.io.InputStream in = new java.io.FileInputStream(file); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[256]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            // The whole file is decoded as UTF-8 and saved untrimmed. Whether saving succeeds or
            // throws, the finally block deletes the file and removes the flag, so the hand-off is
            // used once.
            new WriterCredentials(this).save(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) { message("DeepSeek 连接信息未能保存，请在回忆录设置中重新填写"); }
        finally { file.delete(); getIntent().removeExtra("importWriterKey"); }
    }

    /**
     * Builds the key dialog. Each hint shows whether a key is already saved, checked through
     * configured() on a fresh credentials object for that slot.
     */
    private void configureWriter() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(40, 16, 40, 0);
        TextView hint = new TextView(this); hint.setText("录音优先交给千问云端转写，云端不可用时使用本地模型。回忆录整理使用 DeepSeek，按服务实际用量计费。连接信息加密保存在手机。"); box.addView(hint);
        TextView asrLabel = new TextView(this); asrLabel.setText("千问语音识别 API Key"); box.addView(asrLabel);
        EditText asrInput = new EditText(this); asrInput.setSingleLine(true); asrInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        asrInput.setHint(new WriterCredentials(this, "qwen-asr").configured() ? "已保存，留空保留" : "阿里云百炼 API Key"); box.addView(asrInput);
        TextView writerLabel = new TextView(this); writerLabel.setText("DeepSeek 回忆录 API Key"); box.addView(writerLabel);
        EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(new WriterCredentials(this).configured() ? "已保存，填写新 Key 可更换" : "DeepSeek API Key"); box.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("模型设置")
            .setView(box)
            .setNegativeButton("返回", null)
            .setPositiveButton("保存", null)
            .create();
        // The positive button is rebound so invalid input keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // An empty field keeps the stored key. A non-empty field must be "sk-" followed by 16
            // to 500 letters, digits, "_", "." or "-". Both fields are checked before either is
            // saved, so one bad field saves nothing and the dialog stays open with a field error.
            try {
                String value = input.getText().toString().trim();
                String asrValue = asrInput.getText().toString().trim();
                if (!asrValue.isEmpty() && !asrValue.matches("sk-[A-Za-z0-9_.-]{16,500}")) { asrInput.setError("请输入有效的千问 API Key"); return; }
                if (!value.isEmpty() && !value.matches("sk-[A-Za-z0-9_.-]{16,500}")) { input.setError("请输入有效的 DeepSeek API Key"); return; }
                if (!asrValue.isEmpty()) new WriterCredentials(this, "qwen-asr").save(asrValue);
                if (!value.isEmpty()) new WriterCredentials(this).save(value);
                // The writer reloads so that it picks up the newly saved key.
                input.setText(""); asrInput.setText(""); dialog.dismiss(); writer.load(); message("模型设置已保存");
            } catch (Exception e) { message("模型设置保存失败，请重试"); }
        }));
        dialog.show();
    }

    /**
     * Same one-time hand-off as importWriterKey, but for the speech-recognition slot. It has a
     * 1024-byte limit and its own file and flag.
     */
    private void importAsrKey() {
        if (!getIntent().getBooleanExtra("importAsrKey", false)) return;
        java.io.File base = getExternalFilesDir(null); if (base == null) return;
        java.io.File file = new java.io.File(base, ".qwen-asr-key-import"); if (!file.isFile() || file.length() > 1024) return;
        try (java.io.InputStream in = new java.io.FileInputStream(file); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[512]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            new WriterCredentials(this, "qwen-asr").save(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) { message("千问连接信息未能保存，请在模型设置中重新填写"); }
        finally { file.delete(); getIntent().removeExtra("importAsrKey"); }
    }

    /**
     * Code 22 resumes revision voice, 21 resumes a recording, and 20 answers a parked page
     * microphone request.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == 22) {
            // A denial reaches the page as a revisionState error event.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) revisions.start();
            else web.evaluateJavascript("window.memoirEvent('revisionState',{state:'error',message:'需要麦克风权限才能语音输入修改意见'})", null);
        }
        if (requestCode == 21) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) recorder.start(pendingReplacement, pendingReplacementCreated);
            else web.evaluateJavascript("window.memoirEvent('state',{state:'error',message:'需要麦克风权限才能录音，请再次点击录音并允许权限。'})", null);
            // The pending recording arguments are cleared whether permission was granted or not.
            pendingReplacement = null; pendingReplacementCreated = 0L;
        }
        // The page request is answered with the system result and then dropped.
        if (requestCode == 20 && microphoneRequest != null) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) microphoneRequest.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else microphoneRequest.deny();
            microphoneRequest = null;
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 10 && fileCallback != null) {
            Uri[] result = null;
            if (res == RESULT_OK && data != null) {
                // Multiple picks arrive as ClipData and a single pick arrives as getData. A cancel
                // or empty result leaves null, which tells the WebView that no files were chosen.
                if (data.getClipData() != null) { result = new Uri[data.getClipData().getItemCount()]; for (int i = 0; i < result.length; i++) result[i] = data.getClipData().getItemAt(i).getUri(); }
                else if (data.getData() != null) result = new Uri[] { data.getData() };
            }
            fileCallback.onReceiveValue(result); fileCallback = null;
        }
        if (req == 11) {
            // The bytes are taken and cleared before the result is checked, so a cancelled save
            // also ends the export and allows a new one.
            byte[] bytes = exportBytes; exportBytes = null;
            if (res == RESULT_OK && data != null && data.getData() != null && bytes != null) {
                Uri uri = data.getData();
                // The write runs off the UI thread. A null stream is treated as a failed save.
                new Thread(() -> { try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new java.io.IOException(); out.write(bytes); message("文件已保存"); } catch (java.io.IOException e) { message("保存失败，请重试"); } }).start();
            }
        }
        if (req == 12 && res == RESULT_OK && data != null) {
            java.util.ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is sent, quoted as a JavaScript string.
            if (words != null && !words.isEmpty()) web.evaluateJavascript("window.memoirDictation(" + JSONObject.quote(words.get(0)) + ")", null);
        }
    }

    // Back first closes an open page dialog; otherwise it asks before leaving.
    @Override public void onBackPressed() {
        // The script closes an open dialog element and returns true. evaluateJavascript delivers
        // that as the string "true", and any other result, including null, shows the exit
        // confirmation.
        web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()", result -> {
            if (!"true".equals(result)) new AlertDialog.Builder(this)
                .setMessage("退出拾光成书？请先保存当前编辑。")
                .setPositiveButton("退出", (dialog, which) -> finish())
                .setNegativeButton("继续", null)
                .show();
        });
    }

    public class NativeBridge {
        @JavascriptInterface public void loadMemoir() { writer.load(); }
        @JavascriptInterface public void loadMemoirSpace() { memoirSpace.load(); }
        @JavascriptInterface public void publishMemoirSpace(String body) { memoirSpace.publish(body); }
        @JavascriptInterface public void openMemoirSpace(String url) { runOnUiThread(() -> {
            // The URL is accepted only as BASE plus "/memoirs/", 32 lowercase hex digits and a
            // trailing slash. Pattern.quote makes BASE match literally, and a URL without the
            // final slash is ignored.
            if (url.matches(java.util.regex.Pattern.quote(MemoirSpace.BASE) + "/memoirs/[a-f0-9]{32}/")) try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { message("未找到浏览器，请复制地址打开"); }
        }); }
        @JavascriptInterface public void copyMemoirSpace(String url) { runOnUiThread(() -> {
            if (url.matches(java.util.regex.Pattern.quote(MemoirSpace.BASE) + "/memoirs/[a-f0-9]{32}/")) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("回忆录主页", url)); message("主页地址已复制"); }
        }); }
        @JavascriptInterface public void shareMemoirSpace(String url) { runOnUiThread(() -> {
            if (!url.matches(java.util.regex.Pattern.quote(MemoirSpace.BASE) + "/memoirs/[a-f0-9]{32}/")) return;
            Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_SUBJECT, "拾光成书回忆录主页"); share.putExtra(Intent.EXTRA_TEXT, url);
            try { startActivity(Intent.createChooser(share, "分享回忆录主页")); } catch (android.content.ActivityNotFoundException e) { message("没有可用的分享应用，请复制地址后分享"); }
        }); }
        @JavascriptInterface public void generateMemoir(String payload) {
            // Generation is ignored while revision voice or a recording is busy. Otherwise the
            // generate call is handed to the subscription gate as a callback.
            if (revisions.isBusy() || memoryRecordingBusy) return;
            subscriptions.authorize(() -> writer.generate(payload));
        }
        @JavascriptInterface public void openMemoirTrial() { subscriptions.open(); }
        @JavascriptInterface public void loadSubscription() { subscriptions.load(); }
        @JavascriptInterface public void purchaseSubscription(String plan, String channel) { subscriptions.purchase(plan, channel); }
        @JavascriptInterface public void checkSubscriptionPayment() { subscriptions.checkPayment(); }
        @JavascriptInterface public void loadRevisionNotes() { revisions.load(); }
        @JavascriptInterface public void updateRevisionNote(String id, String content) { revisions.update(id, content); }
        @JavascriptInterface public void deleteRevisionNote(String id) { revisions.delete(id); }
        @JavascriptInterface public void addRevisionNote(String content) { revisions.add(content); }
        @JavascriptInterface public void startRevisionVoice() {
            // Refused while any of the three helpers is busy. Without permission, code 22 lets
            // onRequestPermissionsResult start revision voice after a grant.
            runOnUiThread(() -> { if (memoryRecordingBusy || writer.isBusy() || revisions.isBusy()) return;
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 22); else revisions.start(); });
        }
        @JavascriptInterface public void stopRevisionVoice() { revisions.stop(); }
        @JavascriptInterface public void cancelMemoir() { writer.cancel(); }
        @JavascriptInterface public void configureWriter() { runOnUiThread(MainActivity.this::configureWriter); }
        @JavascriptInterface public void startRecording() { beginRecording(null, 0); }
        /**
         * The id must have the same 36-character hex-and-dash shape as recording file names.
         */
        @JavascriptInterface public void rerecord(String memoryId, long createdAt) { if (!memoryId.matches("[0-9a-f-]{36}")) return; beginRecording(memoryId, createdAt); }
        @JavascriptInterface public void deleteRecording(String memoryId) { recorder.delete(memoryId); }

        /**
         * Revision voice or generation blocks recording. A null memoryId starts a new recording,
         * while an id re-records that memory.
         */
        private void beginRecording(String memoryId, long createdAt) { runOnUiThread(() -> {
            if (revisions.isBusy() || writer.isBusy()) return;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                pendingReplacement = memoryId; pendingReplacementCreated = createdAt;
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 21);
            } else recorder.start(memoryId, createdAt);
        }); }
        @JavascriptInterface public void stopRecording() { recorder.stop(); }
        @JavascriptInterface public void refreshRecordings() { recorder.refresh(); }
        @JavascriptInterface public void updateTranscript(String id, String text) { recorder.edit(id, text); }
        @JavascriptInterface public void updateMemoryDetails(String id, String title, String date, String place, String lesson) { recorder.editDetails(id, title, date, place, lesson); }
        /**
         * Reuses editDetails with no place, passing the text in the lesson position.
         */
        @JavascriptInterface public void updateMemoryText(String id, String title, String date, String text) { recorder.editDetails(id, title, date, null, text); }

        @JavascriptInterface public void saveFile(String body, String fileName, String mime) {
            // The limit applies to the Base64 text before decoding: 210,000,000 characters decode
            // to about 157.5 million bytes.
            if (body.length() > 210_000_000) { message("文件过大，请分批导出"); return; }
            runOnUiThread(() -> {
                // Only one export can wait for its target at a time.
                if (exportBytes != null) { message("请先完成当前文件保存"); return; }
                // A decode failure clears exportBytes so that later exports are not blocked. The
                // save picker returns through request 11.
                try { exportBytes = Base64.decode(body, Base64.DEFAULT); Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(mime); i.putExtra(Intent.EXTRA_TITLE, fileName); startActivityForResult(i, 11); }
                catch (Exception e) { exportBytes = null; message("无法保存文件"); }
            });
        }
        @JavascriptInterface public void printBook() {
            // Prints whatever the WebView currently shows.
            runOnUiThread(() -> ((PrintManager) getSystemService(PRINT_SERVICE)).print("拾光成书", web.createPrintDocumentAdapter("我的回忆录"), null));
        }

        // Long text is queued in 1500-character chunks.
        @JavascriptInterface public void speak(String text) {
            runOnUiThread(() -> {
                if (!speechReady) { message("系统中文朗读尚未就绪，请检查手机语音设置"); return; }
                // Stopping first drops any queued speech. For 4000 characters, the loop queues the
                // ranges 0–1500, 1500–3000 and 3000–4000 with ids memoir-0, memoir-1500 and
                // memoir-3000.
                speech.stop(); speech.setSpeechRate(.85f);
                for (int start = 0; start < text.length(); start += 1500) speech.speak(text.substring(start, Math.min(start + 1500, text.length())), TextToSpeech.QUEUE_ADD, null, "memoir-" + start);
            });
        }
        @JavascriptInterface public void stopSpeech() { runOnUiThread(() -> speech.stop()); }
        @JavascriptInterface public void dictate() {
            runOnUiThread(() -> {
                // The recognizer returns through request 12, and its result goes to
                // window.memoirDictation.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说一段回忆，识别结果可继续校对");
                try { startActivityForResult(intent, 12); }
                catch (android.content.ActivityNotFoundException e) { message("手机尚无语音识别服务，可用输入法语音输入或手动填写"); }
            });
        }
    }

    @Override protected void onDestroy() {
        // destroyed is set before anything closes so that posted callbacks skip the WebView. The
        // helpers close before the WebView is destroyed.
        destroyed = true; recorder.shutdown(); revisions.close(); writer.close(); memoirSpace.close(); subscriptions.close();
        if (speech != null) { speech.stop(); speech.shutdown(); }
        web.destroy(); super.onDestroy();
    }
    /**
     * Leaving the foreground stops recording and revision voice, but memoir generation keeps
     * running.
     */
    @Override protected void onPause() { recorder.stop(); revisions.stop(); super.onPause(); }
}
