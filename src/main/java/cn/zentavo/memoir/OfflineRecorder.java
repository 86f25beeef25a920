/*
 * Records microphone audio into 16 kHz mono 16-bit WAV files, each with a JSON record beside it,
 * then turns the audio into text and keeps a list of records for the caller. Public calls only
 * queue work on one worker thread, so capture, recovery, transcription, edits and deletes run one
 * at a time in queue order. The busy flag admits one capture at a time, and the volatile
 * recording, cancelled and closing flags let other threads stop it. Replacement recordings are
 * saved as drafts that are then either committed over the original record or discarded.
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.AtomicFile;

import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.Vad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Records voice memories as WAV files with JSON metadata; recording and file work run on a single worker thread, and persist/read are synchronized. */
public final class OfflineRecorder {
  private static final int RATE = 16000;
  /**
   * Receives every outgoing event: "state" for progress, "records" for the full list and "notice"
   * for delete results.
   */
  public interface Events { void send(String type, JSONObject data); }
  private final Context context; private final Events events; private final File directory; private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * The local engine is created on first local decode and closed by the last task that shutdown
   * queues on the worker.
   */
  private final RecordingTranscriber transcriber; private volatile boolean recording, cancelled, closing; private LocalAsrEngine model;

  OfflineRecorder(Context c, Events e, File dir) {
    context = c; events = e; transcriber = new RecordingTranscriber(c, this::decodeLocally);
    // Recovery is queued first, so it finishes before any capture queued later; idle is only
    // reported if no capture has claimed busy meanwhile.
    directory = dir; directory.mkdirs(); worker.execute(() -> { try { recover(); } finally { refresh(); if (!busy.get()) state("idle", "", "", 0); } });
  }
  public OfflineRecorder(Context c, Events e) { this(c, e, new File(c.getFilesDir(), "memories")); }
  /**
   * Failures while building or sending the event are swallowed so a status update can never abort
   * the caller.
   */
  private void state(String s,String m,String t,double sec){ try{ events.send("state", new JSONObject().put("state",s).put("message",m).put("text",t).put("seconds",sec)); }catch(Exception ignored){} }
  public void start(){ start(null,0); }
  public void start(String replacing, long created) {
    // A replacement target must look like a 36-character UUID string; anything else is dropped
    // silently.
    if (replacing != null && !replacing.matches("[0-9a-f-]{36}")) return;
    // The compare-and-set lets only one capture be queued or running; a second start call returns
    // until the finally block resets busy.
    if (closing || !busy.compareAndSet(false, true)) return;
    cancelled = false; worker.execute(() -> capture(replacing, created));
  }
  /**
   * Setting cancelled also stops a capture still preparing. Before its record is made it ends with
   * the message "已取消"; after, before the mic starts, as an empty recording.
   */
  public void stop() { cancelled = true; recording = false; }
  /**
   * Text stays empty during capture, so live states send ""; only the transcript appended after
   * recording reaches the final state.
   */
  private void capture(String replacing,long replacingCreated) {
    StringBuffer text = new StringBuffer(); long bytes = 0; JSONObject record = null; String fatal = ""; String notice = ""; boolean active = false; RandomAccessFile wav = null; AudioRecord mic = null;
    try {
      state("preparing", "正在准备录音…", "", 0); if (closing) return; if (cancelled) return;
      int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (min <= 0) throw new IOException("手机不支持 16kHz 录音");
      // The buffer is twice the platform minimum but at least 8192 bytes.
      mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 8192));
      if (mic.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("麦克风初始化失败");
      String id = UUID.randomUUID().toString();
      record = new JSONObject().put("id", id).put("kind", "voice").put("created", System.currentTimeMillis()).put("title", "一段回忆").put("content", "").put("seconds", 0).put("status", "recording");
      if (replacing != null) record.put("replacementFor", replacing).put("replacementCreated", replacingCreated);
      wav = new RandomAccessFile(new File(directory, id + ".wav"), "rw");
      // A header with size 0 is written first so the file is a valid WAV even if nothing is
      // recorded.
      header(wav, 0);
      persist(record);
      // Recording is set true before cancelled is checked; a stop that arrived earlier would
      // otherwise be overwritten and the loop would run.
      recording = true; if (cancelled) return;
      mic.startRecording();
      if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("无法启动麦克风");
      active = true;
      state("recording", "", "", 0);
      byte[] buffer = new byte[4096]; long lastSave = System.currentTimeMillis(), lastState = 0;
      // The loop ends when stop or shutdown clears recording or sets closing; audio bytes are
      // appended after the 44-byte header.
      while (recording && !closing) {
        int count = mic.read(buffer, 0, buffer.length);
        if (count < 0) throw new IOException("麦克风读取中断");
        if (count == 0) continue;
        wav.write(buffer, 0, count);
        bytes += count;
        long now = System.currentTimeMillis();
        // Live progress goes out at most every 450 ms; seconds are bytes / 32000, since 16000
        // samples of 2 bytes make one second, so 64000 bytes is 2.0 s.
        if (now - lastState >= 450) { state("recording", "", text.toString(), bytes / 32000.0); lastState = now; }
        // About once a second the header gets the real size and is synced, and the JSON is saved,
        // so a crash leaves a playable file that recover can repair.
        if (now - lastSave >= 1000) {
          header(wav, bytes);
          wav.getFD().sync();
          record.put("content", text.toString()).put("seconds", bytes / 32000.0);
          persist(record);
          lastSave = now;
        }
      }
      state("saving", "正在完成文字转写…", text.toString(), bytes / 32000.0);
    } catch (Exception | LinkageError e) { fatal = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
    finally {
      // Stop is only called if recording started; release happens whenever the mic object exists.
      recording = false; if (mic != null) { if (active) try { mic.stop(); } catch (Exception ignored) {} mic.release(); }
      // A replacement with no audio becomes an error so the original record is left untouched.
      if (replacing != null && record != null && bytes == 0 && fatal.isEmpty()) fatal = "录音过短，请重新录制";
      try { if (wav != null) try { header(wav, bytes); wav.getFD().sync(); } finally { wav.close(); }
        if (record != null) {
          double seconds = bytes / 32000.0;
          // The record is saved as pending before transcription, so if it fails or the app dies,
          // recover retries it on the next launch.
          record.put("content", "").put("seconds", seconds).put("status", fatal.isEmpty() ? "pending" : "interrupted").put("error", fatal); persist(record);
          // Empty recordings are saved with no model; an error always wins as interrupted; then a
          // replacement is discarded if closing, a new recording is saved, a successful
          // replacement is committed, and any other replacement is discarded.
          if (fatal.isEmpty() && !closing && bytes > 0) { File source = new File(directory, record.getString("id") + ".wav"); RecordingTranscriber.Result result = transcriber.transcribe(source, () -> closing, message -> state("saving", message, "", seconds)); applyTranscript(record, result); text.append(result.text); if (result.reason.equals("cloud-unavailable")) notice = "云端暂不可用，已使用本地识别"; } else if (bytes == 0) record.put("status","saved").put("asrModel","none"); if (!fatal.isEmpty()) record.put("status", "interrupted"); if (closing && replacing != null) discardDraft(record); else if (replacing == null) persist(record); else if (fatal.isEmpty() && bytes > 0) commitReplacement(record); else discardDraft(record);
        }
      } catch (CancellationException cancelled) { if (record != null && replacing != null) try { discardDraft(record); } catch (Exception ignored) {} } catch (Exception e) { if (record != null && replacing != null) try { discardDraft(record); } catch (Exception ignored) {} fatal = "文字转写未完成，录音已保留，下次打开会重试"; }
      // Busy is cleared before the list refresh and final state, so the UI may start again as soon
      // as it sees idle or error; a null record means capture ended before one was made.
      busy.set(false); refresh(); state(fatal.isEmpty() ? "idle" : "error", fatal.isEmpty() ? (record == null ? "已取消" : notice) : (replacing == null ? "录音已停止 · " : "重录未完成，原录音已保留 · ") + fatal, text.toString(), bytes / 32000.0);
    }
  }
  /**
   * Success clears any earlier error, and the cloud route chooses a different correction mode than
   * the local one.
   */
  private static void applyTranscript(JSONObject record, RecordingTranscriber.Result result) throws Exception { record.put("content", result.text).put("rawTranscript", result.text).put("asrModel", result.model).put("asrRoute", result.route).put("fallbackReason", result.reason).put("correctionMode", result.route.equals("cloud") ? "qwen-native" : "local").put("status", "saved").put("error", ""); }
  /**
   * Streams the WAV data through voice activity detection in 4096-byte chunks and decodes each
   * speech segment as it is completed, then flushes for the tail.
   */
  private String decodeLocally(File source, BooleanSupplier cancelled, Consumer<String> status) throws Exception {
    if (cancelled.getAsBoolean()) throw new CancellationException();
    if (model == null) model = new LocalAsrEngine(context);
    PcmWaveFile wave = new PcmWaveFile(source); byte[] chunk = new byte[4096]; long offset = 0; StringBuffer out = new StringBuffer(); Vad vad = model.newVad();
    try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
      in.seek(wave.offset);
      while (offset < wave.bytes) {
        if (cancelled.getAsBoolean()) throw new CancellationException();
        int read = (int) Math.min(chunk.length, wave.bytes - offset); in.readFully(chunk, 0, read); offset += read; float[] samples = new float[read / 2];
        // Little-endian bytes become signed 16-bit samples scaled to [-1, 1); bytes 0x00, 0x80
        // give -32768 and so -1.0.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) ((chunk[i * 2] & 255) | (chunk[i * 2 + 1] << 8)) / 32768f;
        vad.acceptWaveform(samples); decodeSegments(vad, wave, out, offset, cancelled);
      }
      vad.flush(); decodeSegments(vad, wave, out, wave.bytes, cancelled);
    } finally { vad.release(); }
    return out.toString();
  }
  /**
   * Available is the byte count read so far, so available / 2 is the last sample that may be
   * included.
   */
  private void decodeSegments(Vad vad, PcmWaveFile wave, StringBuffer out, long available, BooleanSupplier cancelled) throws Exception {
    while (!vad.empty()) {
      if (cancelled.getAsBoolean()) throw new CancellationException();
      // Each segment is widened by 4800 samples (0.3 s) before and 3200 (0.2 s) after; a segment
      // starting at 16000 with 8000 samples spans 11200 to 27200 unless fewer samples are read.
      SpeechSegment segment = vad.front(); int start = Math.max(0, segment.getStart() - 4800);
      int end = (int) Math.min(available / 2, segment.getStart() + segment.getSamples().length + 3200L); vad.pop();
      float[] samples = new float[end - start]; byte[] bytes = wave.slice(start * 2L, samples.length * 2);
      for (int i = 0; i < samples.length; i++) samples[i] = (short) ((bytes[i * 2 + 44] & 255) | (bytes[i * 2 + 45] << 8)) / 32768f;
      // Empty results add nothing; text not ending in a sentence mark gets a Chinese full stop so
      // segments stay separated.
      String text = model.decode(samples); if (!text.isEmpty()) { out.append(text); if (!text.matches("(?s).*[。！？.!?]$")) out.append("。"); }
    }
  }
  /**
   * Values are byte-reversed because RandomAccessFile writes big-endian and WAV fields are
   * little-endian; the RIFF size is 36 plus data size, the byte rate 32000 and the block align 2,
   * and the pointer returns to at least byte 44 so appends follow the header.
   */
  private static void header(RandomAccessFile out, long size) throws IOException { long pos = Math.max(44, out.getFilePointer()); out.seek(0); out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes((int) (36 + size))); out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16)); out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 1)); out.writeInt(Integer.reverseBytes(RATE)); out.writeInt(Integer.reverseBytes(RATE * 2)); out.writeShort(Short.reverseBytes((short) 2)); out.writeShort(Short.reverseBytes((short) 16)); out.writeBytes("data"); out.writeInt(Integer.reverseBytes((int) size)); out.seek(pos); }
  /**
   * AtomicFile replaces the JSON as a whole; on failure the partial write is rolled back and the
   * error rethrown. Persist and read lock the same instance, so they never overlap.
   */
  private synchronized void persist(JSONObject value) throws Exception { AtomicFile file = new AtomicFile(new File(directory, value.getString("id") + ".json")); FileOutputStream out = file.startWrite(); try { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); } catch (Exception error) { file.failWrite(out); throw error; } }
  private synchronized JSONObject read(File source) throws Exception { try (InputStream in = new AtomicFile(source).openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] data = new byte[8192]; for (int count; (count = in.read(data)) != -1; ) out.write(data, 0, count); return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)); } }
  /**
   * Drafts are always discarded, deleted items cleaned up again, and records left recording get a
   * header rebuilt from the file length and become interrupted, or pending if they have no text
   * but have audio.
   */
  private void recover() { File[] files = directory.listFiles((d, n) -> n.endsWith(".json")); if (files == null) return; for (File file : files) try { JSONObject item = read(file); if (item.has("replacementFor")) discardDraft(item); else if (item.optBoolean("deleted")) cleanupDeleted(item); else { if ("recording".equals(item.optString("status"))) { File audio = new File(directory, item.getString("id") + ".wav"); if (audio.exists() && audio.length() >= 44) { try (RandomAccessFile out = new RandomAccessFile(audio, "rw")) { header(out, audio.length() - 44); } item.put("seconds", (audio.length() - 44) / 32000.0); } item.put("status", "interrupted").put("error", "上次录音意外中断，已恢复现有音频和文字"); if (item.optString("content").isEmpty() && audio.length() > 44) item.put("status", "pending"); persist(item); }
      // Audio is found through audioId when set, because a committed replacement keeps its own
      // file; a failed retry stays pending with an error, and errors per file are swallowed so one
      // bad file doesn't stop the rest.
      if ("pending".equals(item.optString("status")) && !closing) { File source = new File(directory, item.optString("audioId", item.getString("id")) + ".wav"); if (source.isFile() && source.length() > 44) { try { applyTranscript(item, transcriber.transcribe(source, () -> closing, m -> state("saving", m, "", item.optDouble("seconds")))); persist(item); } catch (Exception error) { item.put("error", "转写尚未完成，录音已保留"); persist(item); } } } } } catch (Exception ignored) {} }
  /**
   * Drafts and deleted records are hidden, and the list is sent newest first by created time.
   */
  public void refresh() { try { File[] files = directory.listFiles((d, n) -> n.endsWith(".json")); List<JSONObject> items = new ArrayList<>(); if (files != null) for (File file : files) { JSONObject item = read(file); if (!item.optBoolean("deleted") && !item.has("replacementFor")) items.add(item); } items.sort((left,right)->Long.compare(right.optLong("created"),left.optLong("created"))); events.send("records", new JSONObject().put("items", new JSONArray(items))); } catch (Exception error) { state("error", "记录读取失败，请重启后重试", "", 0); } }
  /**
   * The saved record keeps the original id and creation time but points audioId at the draft
   * audio; if the original is gone, the time given to start is used instead.
   */
  private void commitReplacement(JSONObject replacement) throws Exception { String id = replacement.getString("replacementFor"); File originalFile = new File(directory, id + ".json"); JSONObject original = originalFile.exists() ? read(originalFile) : null; String oldAudio = original == null ? null : original.optString("audioId", id); JSONObject saved = new JSONObject(replacement.toString()); saved.put("id", id).put("audioId", replacement.getString("id")).put("created", original == null ? replacement.optLong("replacementCreated", replacement.getLong("created")) : original.getLong("created")).put("rerecordedAt", System.currentTimeMillis()); saved.remove("replacementFor"); saved.remove("replacementCreated");
    if (original != null) for (String key : new String[]{"title", "eventTime", "eventPlace"}) if (original.has(key)) saved.put(key, original.get(key)); persist(saved);
    // The merged record is saved before the draft JSON goes; discardDraft then sees the draft
    // audio in use and keeps it, and only the old audio file is removed.
    try { discardDraft(replacement); } catch (Exception ignored) {} if (oldAudio != null && !oldAudio.equals(saved.getString("audioId"))) new File(directory, oldAudio + ".wav").delete(); }
  /**
   * The draft audio is deleted only if the original does not already point to it.
   */
  private void discardDraft(JSONObject replacement) throws Exception { File original = new File(directory, replacement.getString("replacementFor") + ".json"); boolean active = original.exists() && replacement.getString("id").equals(read(original).optString("audioId")); if (!active) new File(directory, replacement.getString("id") + ".wav").delete(); new AtomicFile(new File(directory, replacement.getString("id") + ".json")).delete(); }
  /**
   * The JSON is removed only once the audio is gone, so a failed delete leaves the deleted flag
   * for recover to retry.
   */
  private void cleanupDeleted(JSONObject item) throws Exception { File audio = new File(directory, item.optString("audioId", item.getString("id")) + ".wav"); if (!audio.exists() || audio.delete()) new AtomicFile(new File(directory, item.getString("id") + ".json")).delete(); }
  /**
   * Refused while a capture is busy; the record is flagged deleted and saved first, so the flag
   * survives a failed cleanup.
   */
  public void delete(String id) { if (!id.matches("[0-9a-f-]{36}") || busy.get() || closing) return; worker.execute(() -> { try { JSONObject item = read(new File(directory, id + ".json")); item.put("deleted", true); persist(item); cleanupDeleted(item); refresh(); events.send("notice", new JSONObject().put("message", "已删除，剩余回忆已重新排号")); } catch(Exception ignored){ try{events.send("notice", new JSONObject().put("message", "删除未完成，请重试"));}catch(Exception e2){} } }); }
  public void edit(String id, String content) { editDetails(id, null, null, null, content); }
  /**
   * Oversized input is dropped silently; null fields stay unchanged, given ones are trimmed, and
   * content is stored as given.
   */
  public void editDetails(String id, String title, String eventTime, String eventPlace, String content) { if (!id.matches("[0-9a-f-]{36}") || content.length() > 100_000 || (title != null && title.length() > 100) || (eventTime != null && eventTime.length() > 100) || (eventPlace != null && eventPlace.length() > 200)) return; worker.execute(() -> { try { JSONObject item = read(new File(directory, id + ".json")); item.put("content", content); if (title != null) item.put("title", title.trim()); if (eventTime != null) item.put("eventTime", eventTime.trim()); if (eventPlace != null) item.put("eventPlace", eventPlace.trim()); persist(item); refresh(); } catch (Exception e) { state("error","文字保存失败", "", 0); } }); }
  /**
   * Queued tasks still run after shutdown; the engine close is queued last so it happens after
   * them, while closing makes them end early.
   */
  public void shutdown() { closing = true; recording = false; transcriber.close(); worker.execute(() -> { if (model != null) model.close(); }); worker.shutdown(); }
}
