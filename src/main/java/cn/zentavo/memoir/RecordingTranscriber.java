/*
 * Picks a cloud or a local speech engine for a recording and tags the text with the model, the
 * route and why the local route was taken. When the online check passes, the cloud engine is tried
 * first, and any failure other than cancellation falls back to the local engine with reason
 * "cloud-unavailable"; with no network the reason is "offline". The context constructor wires the
 * cloud engine to QwenAsrClient and the check to system connectivity. The other constructor takes
 * all three parts and leaves client null.
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class RecordingTranscriber implements AutoCloseable {
  interface Engine {
    String transcribe(File source, BooleanSupplier shouldStop, Consumer<String> progress)
        throws Exception;
  }

  /**
   * reason is empty when the cloud route succeeds.
   */
  static final class Result {
    final String text;
    final String model;
    final String route;
    final String reason;

    Result(String text, String model, String route, String reason) {
      this.text = text;
      this.model = model;
      this.route = route;
      this.reason = reason;
    }
  }

  private final BooleanSupplier online;
  private final Engine cloud;
  private final Engine local;
  private QwenAsrClient client;

  RecordingTranscriber(Context context, Engine local) {
    this.local = local;
    Context application = context.getApplicationContext();
    client = new QwenAsrClient(application);
    cloud = client::transcribe;
    // Counts as online only when the active network both offers internet and is validated; any
    // exception, including a null manager, counts as offline.
    online =
        () -> {
          try {
            ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
          } catch (Exception ignored) {
            return false;
          }
        };
  }

  RecordingTranscriber(BooleanSupplier online, Engine cloud, Engine local) {
    this.online = online;
    this.cloud = cloud;
    this.local = local;
  }

  Result transcribe(File source, BooleanSupplier shouldStop, Consumer<String> progress)
      throws Exception {
    // Stops before probing connectivity or touching either engine.
    if (shouldStop.getAsBoolean()) throw new CancellationException();
    String reason = "offline";
    if (online.getAsBoolean()) {
      reason = "cloud-unavailable";
      // Only cancellation escapes; every other cloud failure is dropped and the code falls through
      // with reason "cloud-unavailable".
      try {
        return new Result(
            cloud.transcribe(source, shouldStop, progress), QwenAsrClient.MODEL, "cloud", "");
      } catch (CancellationException cancelled) {
        throw cancelled;
      } catch (Exception ignored) {
      }
    }
    // Checked again because a failed cloud attempt may have taken a long time.
    if (shouldStop.getAsBoolean()) throw new CancellationException();
    progress.accept(
        reason.equals("offline") ? "正在使用本地模型识别录音…" : "云端暂不可用，正在使用本地模型识别…");
    // The local route always reports this fixed model name.
    return new Result(
        local.transcribe(source, shouldStop, progress),
        "paraformer-zh-20230914-int8",
        "local",
        reason);
  }

  @Override
  public void close() {
    // client is null when the three-argument constructor was used, so closing then does nothing.
    if (client != null) client.close();
  }
}
