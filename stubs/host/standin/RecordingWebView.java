// Stand-in for the WebView's JavaScript engine, which Robolectric lacks: a shadow that keeps every
// script the activity evaluates (window.memoirEvent / window.memoirDictation calls) and hands each to
// a listener, so that the start and the tests can play the page's part.
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  public static volatile Consumer<String> listener;

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    SCRIPTS.add(script);
    Consumer<String> current = listener;
    if (current != null) current.accept(script);
  }
}
