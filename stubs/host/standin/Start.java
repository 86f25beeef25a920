// The start (stubs/start [memory.wav]): launches the manifest's launcher activity under Robolectric,
// the app's host here, with the stand-ins of stubs/ and the settings pointed at them; the keys reach
// the app through its own one-time hand-off files. Robolectric's WebView runs no JavaScript, so this
// plays the page's part and no more: it prints each window.memoirEvent(...) / window.memoirDictation(...)
// that the activity evaluates, one line each, and each stdin line `name [json args...]` calls that
// method of the MemoirNative bridge. End of input destroys the activity. It is not a test.
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Start {
  private static final String END = new String("end of input");

  public static void main(String[] args) {
    System.setProperty("memoir.start.wav", args.length > 0 ? new File(args[0]).getAbsolutePath() : "");
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    Host.start(); Host.network(true);
    String wav = System.getProperty("memoir.start.wav", "");
    Host.microphone(wav.isEmpty() ? new byte[0] : pcm(Files.readAllBytes(new File(wav).toPath())), 32000);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Files.write(new File(app.getExternalFilesDir(null), ".deepseek-key-import").toPath(), Host.DEEPSEEK_KEY.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(app.getExternalFilesDir(null), ".qwen-asr-key-import").toPath(), Host.QWEN_KEY.getBytes(StandardCharsets.UTF_8));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("importWriterKey", true).putExtra("importAsrKey", true);
    RecordingWebView.listener = script -> System.out.println(script.replace("window.memoirEvent&&", ""));
    @SuppressWarnings("unchecked") ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    Object bridge = ((RecordingWebView) Shadow.extract(web)).getJavascriptInterface("MemoirNative");
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) { for (String line; (line = in.readLine()) != null; ) lines.add(line); }
      catch (Exception ignored) {}
      lines.add(END);
    });
    reader.setDaemon(true); reader.start();
    boolean open = true; int seen = 0; long quiet = System.currentTimeMillis();
    // After the end of input the looper keeps running until the workers have been quiet for 3 s.
    while (open || System.currentTimeMillis() - quiet < 3000) {
      shadowOf(Looper.getMainLooper()).idle();
      String line = lines.poll(20, TimeUnit.MILLISECONDS);
      if (line == END) open = false; else if (line != null && !line.trim().isEmpty()) call(bridge, line.trim());
      if (RecordingWebView.SCRIPTS.size() != seen) { seen = RecordingWebView.SCRIPTS.size(); quiet = System.currentTimeMillis(); }
    }
    controller.pause().stop().destroy();
  }

  /** Calls the bridge method named by the line's first word with the JSON values after it. */
  private static void call(Object bridge, String line) {
    String name = line.split("\\s+", 2)[0];
    try {
      List<Object> values = new ArrayList<>();
      JSONTokener tokens = new JSONTokener(line.substring(name.length()));
      while (tokens.nextClean() != 0) { tokens.back(); values.add(tokens.nextValue()); }
      for (Method method : bridge.getClass().getMethods()) {
        if (!method.getName().equals(name) || method.getParameterCount() != values.size() || !method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) continue;
        Object[] args = new Object[values.size()];
        for (int i = 0; i < args.length; i++) args[i] = method.getParameterTypes()[i] == long.class ? ((Number) values.get(i)).longValue() : String.valueOf(values.get(i));
        method.invoke(bridge, args);
        return;
      }
      System.err.println("MemoirNative has no method " + name + " taking " + values.size() + " arguments");
    } catch (Exception failure) { System.err.println(line + ": " + failure); }
  }

  /** The data chunk of a 16-bit PCM WAV file. */
  static byte[] pcm(byte[] wav) {
    int at = new String(wav, StandardCharsets.ISO_8859_1).indexOf("data", 12);
    if (at < 0) throw new IllegalArgumentException("not a WAV file");
    int size = (wav[at + 4] & 255) | (wav[at + 5] & 255) << 8 | (wav[at + 6] & 255) << 16 | (wav[at + 7] & 255) << 24;
    return Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + size));
  }
}
