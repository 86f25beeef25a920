package cn.zentavo.memoir;

import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.RecordingWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VoiceMemoryTest extends Harness {
  private final File memories = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memories");

  private void ready() throws Exception {
    // One second of tone is fed at 320000 bytes per second, ten times the 32000 bytes per second
    // of 16 kHz 16-bit mono, so it arrives in a tenth of a second. Waiting for idle makes each
    // test start from a settled state.
    keys(); grantMicrophone(); Host.microphone(tone(1), 320_000); launch(); await("state", "idle");
  }

  private static JSONObject item(int index) throws Exception { return last("records").getJSONArray("items").getJSONObject(index); }

  private static String states() {
    StringBuilder order = new StringBuilder();
    // Collapses repeated states into one. For example, idle, idle, preparing, recording,
    // recording, saving, idle gives " idle preparing recording saving idle", with a leading space,
    // which is the form the first test checks with endsWith.
    for (JSONObject state : events("state")) if (!order.toString().endsWith(state.optString("state"))) order.append(' ').append(state.optString("state"));
    return order.toString();
  }

  /** A WAV as OfflineRecorder writes it, the header giving dataSize. */
  static File wav(File file, byte[] pcm, int rate, int dataSize) throws IOException {
    // RandomAccessFile writes big-endian, so every number is byte-reversed into the little-endian
    // layout of the 44-byte header. The header holds RIFF size 36 + dataSize, a 16-byte fmt chunk
    // (PCM 1, mono 1, the rate, rate * 2 bytes per second, 2-byte frames, 16 bits), then dataSize.
    // Because dataSize is given apart from pcm, a header can disagree with its bytes, as the
    // recovery test's 0 does.
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes(36 + dataSize)); out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16));
      out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 1)); out.writeInt(Integer.reverseBytes(rate)); out.writeInt(Integer.reverseBytes(rate * 2));
      out.writeShort(Short.reverseBytes((short) 2)); out.writeShort(Short.reverseBytes((short) 16)); out.writeBytes("data"); out.writeInt(Integer.reverseBytes(dataSize)); out.write(pcm);
    }
    return file;
  }

  @Test public void recordsAndTranscribesInTheCloudWhenOnline() throws Exception {
    ready();
    assertEquals("", record(bridge::startRecording).getString("message"));
    assertTrue(states(), states().endsWith(" idle preparing recording saving idle"));
    JSONObject item = item(0);
    assertEquals("saved", item.getString("status")); assertEquals("cloud", item.getString("asrRoute")); assertEquals(QwenAsrClient.MODEL, item.getString("asrModel"));
    assertTrue(item.getString("content"), item.getString("content").matches("云端识别\\d+\\.\\d秒录音"));
    WebResourceResponse served = request("https://appassets.androidplatform.net/recordings/" + item.getString("id") + ".wav");
    assertEquals(200, served.getStatusCode()); assertEquals("audio/wav", served.getMimeType());
    PcmWaveFile wave = new PcmWaveFile(new File(memories, item.getString("id") + ".wav"));
    // Content-Length must be the data bytes plus the 44-byte header.
    assertEquals(wave.bytes + 44, Long.parseLong(served.getResponseHeaders().get("Content-Length")));
    // Seconds must equal data bytes over 32000, the size of one second of 16 kHz 16-bit mono.
    assertEquals(item.getDouble("seconds"), wave.bytes / 32000.0, 1e-9);
  }

  @Test public void transcribesOnThePhoneOfflineOrWhenTheCloudFails() throws Exception {
    ready(); Host.network(false);
    // Three seconds of PCM, with tone in the first and last second and silence between, so the
    // local transcript holds two sentences.
    byte[] twoParts = new byte[3 * 32000];
    System.arraycopy(tone(1), 0, twoParts, 0, 32000); System.arraycopy(tone(1), 0, twoParts, 2 * 32000, 32000);
    Host.microphone(twoParts, 320_000);
    record(bridge::startRecording);
    assertEquals("local", item(0).getString("asrRoute")); assertEquals("offline", item(0).getString("fallbackReason"));
    assertTrue(item(0).getString("content"), item(0).getString("content").matches("本地识别\\d+\\.\\d秒语音。本地识别\\d+\\.\\d秒语音。"));
    Host.network(true); new WriterCredentials(activity, "qwen-asr").save("sk-refused-by-the-stand-in");
    assertEquals("云端暂不可用，已使用本地识别", record(bridge::startRecording).getString("message"));
    assertEquals("local", item(0).getString("asrRoute")); assertEquals("cloud-unavailable", item(0).getString("fallbackReason"));
  }

  @Test public void aStopWhileTheMicrophoneIsPreparedEndsTheCapture() throws Exception {
    // from counts the state events so far, so the wait below looks only at states that follow the
    // stop.
    ready(); int from = events("state").size();
    synchronized (ReflectionHelpers.getField(activity, "recorder")) { // the capture waits at its first persist, past the early check
      bridge.startRecording();
      await("the capture to wait", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED && java.util.Arrays.toString(e.getValue()).contains("OfflineRecorder.persist")));
      bridge.stopRecording();
    }
    await("the end of the capture", () -> events("state").subList(from, events("state").size()).stream().anyMatch(s -> s.optString("state").equals("idle")));
    // The stopped capture is saved with zero seconds of audio.
    assertEquals(0, item(0).getDouble("seconds"), 0);
  }

  @Test public void rerecordKeepsTheMemoryAndTakesTheNewAudio() throws Exception {
    ready(); record(bridge::startRecording);
    String id = item(0).getString("id"); long created = item(0).getLong("created");
    bridge.updateMemoryDetails(id, "外婆家", "1980年夏", "绍兴", "旧的文字");
    await("records", "外婆家");
    // Rerecord keeps the single memory's id, created time and edited details. The audio moves to a
    // new file named by audioId, and the old id's wav is removed.
    record(() -> bridge.rerecord(id, created));
    JSONObject item = item(0);
    assertEquals(1, last("records").getJSONArray("items").length());
    assertEquals(id, item.getString("id")); assertEquals(created, item.getLong("created"));
    assertEquals("外婆家", item.getString("title")); assertEquals("1980年夏", item.getString("eventTime")); assertEquals("绍兴", item.getString("eventPlace"));
    assertFalse(new File(memories, id + ".wav").exists());
    assertTrue(new File(memories, item.getString("audioId") + ".wav").exists());
    // With a microphone whose reads return nothing, the rerecord is too short. It ends in the
    // error state, and the saved memory is left exactly as it was.
    Host.microphone(null, 1); RecordingWebView.SCRIPTS.clear();
    bridge.rerecord(id, created);
    await("state", "recording");
    bridge.stopRecording();
    await("state", "录音过短，请重新录制");
    assertEquals("error", events("state").get(events("state").size() - 1).getString("state"));
    assertEquals(item.toString(), item(0).toString());
  }

  @Test public void deleteRemovesTheMemoryAndItsFiles() throws Exception {
    ready(); record(bridge::startRecording);
    String id = item(0).getString("id");
    bridge.deleteRecording(id);
    await("notice", "已删除");
    assertEquals(0, last("records").getJSONArray("items").length());
    assertFalse(new File(memories, id + ".wav").exists() || new File(memories, id + ".json").exists());
  }

  @Test public void editsChangeOnlyTheGivenFields() throws Exception {
    ready(); record(bridge::startRecording);
    String id = item(0).getString("id");
    bridge.updateMemoryDetails(id, " 渡口 ", "1975年", "江边", "第一次坐船");
    await("records", "第一次坐船");
    bridge.updateTranscript(id, "改过的文字");
    await("records", "改过的文字");
    // updateMemoryText sets the title, time and text but leaves the place set by
    // updateMemoryDetails, which the last check relies on.
    bridge.updateMemoryText(id, "渡船", "1976年", "又改了一次");
    await("records", "又改了一次");
    JSONObject item = item(0);
    assertEquals("渡船", item.getString("title")); assertEquals("1976年", item.getString("eventTime")); assertEquals("江边", item.getString("eventPlace"));
  }

  @Test public void anInterruptedRecordingIsRecoveredAtTheNextStart() throws Exception {
    memories.mkdirs();
    String id = UUID.randomUUID().toString();
    // The header claims 0 data bytes and the json says status recording, as an interrupted
    // recording leaves them. At launch the app must finish it, rewriting the header to 48000 bytes
    // (1.5 s × 32000) and transcribing it.
    wav(new File(memories, id + ".wav"), tone(1.5), 16000, 0);
    Files.write(new File(memories, id + ".json").toPath(), new JSONObject().put("id", id).put("kind", "voice").put("created", 1L).put("title", "一段回忆").put("content", "").put("seconds", 0).put("status", "recording").toString().getBytes());
    keys(); launch();
    JSONObject item = await("records", "saved").getJSONArray("items").getJSONObject(0);
    assertEquals(id, item.getString("id")); assertEquals("云端识别1.5秒录音", item.getString("content"));
    assertEquals(48000, new PcmWaveFile(new File(memories, id + ".wav")).bytes);
  }

  @Test public void aRefusedMicrophoneIsReported() throws Exception {
    launch();
    bridge.startRecording();
    // The denial goes straight into the activity's permission callback, and the state message must
    // report it.
    activity.onRequestPermissionsResult(21, new String[] {android.Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(last("state").getString("message").startsWith("需要麦克风权限才能录音"));
  }

  @Test public void waveFilesOutsideTheFormatAreRefused() throws Exception {
    File folder = Files.createTempDirectory("wav").toFile();
    // A rate of 8000 is refused, and so is an odd data size of 3 bytes, which cannot hold whole
    // 16-bit samples.
    for (File bad : new File[] {wav(new File(folder, "rate.wav"), new byte[4], 8000, 4), wav(new File(folder, "odd.wav"), new byte[3], 16000, 3)})
      try { new PcmWaveFile(bad); fail(bad.getName()); } catch (IOException expected) {}
    PcmWaveFile good = new PcmWaveFile(wav(new File(folder, "good.wav"), new byte[8], 16000, 8));
    // On the 8-byte good file, three slices are refused: a negative start, an odd length of 3, and
    // 4 + 6 running past the end. slice(2, 4) yields a WAV with 4 data bytes.
    for (long[] slice : new long[][] {{-2, 2}, {0, 3}, {4, 6}})
      try { good.slice(slice[0], (int) slice[1]); fail(slice[0] + "+" + slice[1]); } catch (IOException expected) {}
    assertEquals(4, new PcmWaveFile(writeSlice(folder, good.slice(2, 4))).bytes);
  }

  private static File writeSlice(File folder, byte[] wav) throws IOException { File file = new File(folder, "slice.wav"); Files.write(file.toPath(), wav); return file; }

  @Test public void longRecordingsGoToTheCloudInPartsSplitAtAQuietPoint() throws Exception {
    keys();
    // 250.05 s of tone with second 236 silenced. The client must send two requests, and since the
    // second part is 14.0 s, the first is 236.05 s, cut inside the silence.
    byte[] pcm = tone(250.05);
    java.util.Arrays.fill(pcm, 236 * 32000, 237 * 32000, (byte) 0);
    File file = wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.wav"), pcm, 16000, pcm.length);
    int before = Host.qwen.requests.get();
    String text = new QwenAsrClient(RuntimeEnvironment.getApplication()).transcribe(file, () -> false, message -> {});
    assertEquals(2, Host.qwen.requests.get() - before);
    String[] parts = text.split("\n");
    assertTrue(text, parts.length == 2 && parts[0].startsWith("云端识别236.") && parts[1].equals("云端识别14.0秒录音"));
  }

  @Test public void qwenAnswersAreReadFromTextThenSentence() throws Exception {
    // parse prefers output.text over output.sentence.text. No output gives QWEN_RESPONSE_INVALID,
    // and an output with neither text gives QWEN_RESPONSE_INCOMPLETE.
    assertEquals("一", QwenAsrClient.parse(new JSONObject("{\"output\":{\"text\":\"一\",\"sentence\":{\"text\":\"二\"}}}")));
    assertEquals("二", QwenAsrClient.parse(new JSONObject("{\"output\":{\"sentence\":{\"text\":\"二\"}}}")));
    for (String[] bad : new String[][] {{"{}", "QWEN_RESPONSE_INVALID"}, {"{\"output\":{}}", "QWEN_RESPONSE_INCOMPLETE"}})
      try { QwenAsrClient.parse(new JSONObject(bad[0])); fail(bad[0]); } catch (IOException expected) { assertEquals(bad[1], expected.getMessage()); }
  }
}
