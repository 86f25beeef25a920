// The host's parts that Robolectric lacks, set up for the start and the tests: the AndroidKeyStore
// stand-in, the three stand-in servers with the app's settings pointed at them, a validated or
// missing network, and a microphone fed from PCM bytes.
package standin;

import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
  public static final String QWEN_KEY = "sk-loopback-qwen-asr-0001", DEEPSEEK_KEY = "sk-loopback-deepseek-0001";
  public static QwenAsrServer qwen;
  public static DeepSeekServer deepseek;
  public static MemoirSpaceServer space;

  private Host() {}

  /** Registers a fresh AndroidKeyStore, starts the servers once per class loader and sets the settings. */
  public static synchronized void start() throws Exception {
    AndroidKeyStoreProvider.register();
    if (qwen == null) { LoopbackServer.trust(); qwen = new QwenAsrServer(QWEN_KEY); deepseek = new DeepSeekServer(DEEPSEEK_KEY); space = new MemoirSpaceServer(); }
    System.setProperty("memoir.qwen.endpoint", qwen.endpoint());
    System.setProperty("memoir.deepseek.url", deepseek.url());
    System.setProperty("memoir.space.base", space.base);
    deepseek.delayMillis = 0; space.receiptSpaceId = null;
  }

  /** A network with INTERNET, and VALIDATED only when asked. */
  public static void network(boolean validated) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /**
   * Every AudioRecord reads these 16-bit PCM bytes from their start, paced at bytesPerSecond, then
   * silence; with no bytes (null) its reads return nothing. Robolectric asks for the source on every
   * read, so each record keeps its own.
   */
  public static void microphone(byte[] pcm, int bytesPerSecond) {
    Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
    ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, created -> new ShadowAudioRecord.AudioRecordSource() {
      private long started = -1, sent;
      // The blocking argument is ignored: every read waits until its bytes are due. A non-blocking
      // AudioRecord read returns at once with whatever is available.
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          if (started < 0) started = System.nanoTime();
          if (pcm == null) { Thread.sleep(10); return 0; }
          long wait = started + (sent + size) * 1_000_000_000L / bytesPerSecond - System.nanoTime();
          if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        for (int i = 0; i < size; i++) data[offset + i] = sent + i < pcm.length ? pcm[(int) (sent + i)] : 0;
        sent += size;
        return size;
      }
    }));
  }
}
