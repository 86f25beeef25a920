package cn.zentavo.memoir;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.RecordingWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MemoirWriterTest extends Harness {
  private final File bookFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memoir-book.json");

  private static String source(String id, String kind, String title, String content) throws Exception {
    return new JSONObject().put("id", id).put("kind", kind).put("title", title).put("eventTime", "").put("content", content).toString();
  }

  private static String payload(String stamp, String... sources) { return "{\"sources\":[" + String.join(",", sources) + "],\"revisionNotes\":\"修改意见 1：多写外婆\",\"previousBook\":null,\"sourceStamp\":\"" + stamp + "\"}"; }

  private static final String SOURCES = payload("stamp-1", "{\"id\":\"v1\",\"kind\":\"voice\",\"title\":\"渡口\",\"eventTime\":\"1975年\",\"content\":\"我在江边长大。\"}",
      "{\"id\":\"t1\",\"kind\":\"text\",\"title\":\"一段文字回忆\",\"eventTime\":\"\",\"content\":\"外婆会做桂花糕。\"}", "{\"id\":\"p1\",\"kind\":\"photo\",\"title\":\"\",\"eventTime\":\"\",\"content\":\"老渡船的照片\"}");

  /** Writes a memoir through the bridge and returns the book event. */
  private JSONObject write(String payload, String done) throws Exception {
    int from = events("writerState").size();
    bridge.openMemoirTrial(); bridge.generateMemoir(payload);
    await("writer " + done, () -> events("writerState").subList(from, events("writerState").size()).stream().anyMatch(state -> state.optString("message").equals(done)));
    return last("book");
  }

  @Test public void writesTheMemoirFromAllSources() throws Exception {
    keys(); launch();
    JSONObject event = write(SOURCES, "回忆录已整理完成"), book = event.getJSONObject("book");
    assertTrue(event.getBoolean("generated"));
    assertTrue(events("writerState").stream().anyMatch(state -> state.optBoolean("busy") && state.optString("message").equals("DeepSeek 正在串联往事，润色回忆录…")));
    assertEquals("[[\"v1\"],[\"t1\"],[\"p1\"]]", new JSONArray().put(book.getJSONArray("chapters").getJSONObject(0).get("sourceIds")).put(book.getJSONArray("chapters").getJSONObject(1).get("sourceIds")).put(book.getJSONArray("chapters").getJSONObject(2).get("sourceIds")).toString());
    assertEquals("stamp-1", book.getString("sourceStamp")); assertEquals(3, book.getInt("sourceCount")); assertEquals(MemoirWriter.MODEL, book.getString("model"));
    assertEquals("修改意见 1：多写外婆", book.getString("subtitle"));
    assertEquals(book.toString(), new JSONObject(new String(Files.readAllBytes(bookFile.toPath()), "UTF-8")).toString());
  }

  @Test public void loadsTheSavedMemoirAfterARestart() throws Exception {
    keys(); launch();
    JSONObject book = write(SOURCES, "回忆录已整理完成").getJSONObject("book");
    controller.pause().stop().destroy(); RecordingWebView.SCRIPTS.clear();
    launch(); bridge.loadMemoir();
    assertTrue(last("writerConfig").getBoolean("configured"));
    assertEquals(book.toString(), last("book").getJSONObject("book").toString());
  }

  @Test public void refusesWithoutSourcesOrKeyAndKeepsTheBook() throws Exception {
    Files.write(bookFile.toPath(), "{\"title\":\"旧书\"}".getBytes("UTF-8"));
    launch();
    write(SOURCES, "请先在模型设置中填写 DeepSeek API Key");
    keys();
    write(payload("s", source("v1", "voice", "一段回忆", " "), source("t1", "text", "", "")), "请先录下可转写的回忆，或给照片补充文字说明");
    assertEquals("{\"title\":\"旧书\"}", new String(Files.readAllBytes(bookFile.toPath()), "UTF-8"));
  }

  @Test public void condensesLongMaterialBeforeWriting() throws Exception {
    keys(); launch();
    int notes = Host.deepseek.noteRequests.get();
    JSONObject book = write(payload("long", source("a", "voice", "长谈", "江".repeat(30_000)), source("b", "text", "家书", "信".repeat(45_000)), source("c", "text", "短", "短短一句")), "回忆录已整理完成").getJSONObject("book");
    assertEquals(3 + 4, Host.deepseek.noteRequests.get() - notes);
    assertTrue(events("writerState").stream().anyMatch(state -> state.optString("message").equals("正在梳理第 2 段素材的经历和时间…")));
    assertEquals(3, book.getInt("sourceCount"));
  }

  @Test public void cancelKeepsThePreviousBook() throws Exception {
    keys(); launch();
    write(SOURCES, "回忆录已整理完成");
    byte[] saved = Files.readAllBytes(bookFile.toPath());
    Host.deepseek.delayMillis = 5000; RecordingWebView.SCRIPTS.clear();
    bridge.openMemoirTrial(); bridge.generateMemoir(payload("new", source("x", "text", "新", "新的素材")));
    await("writerState", "DeepSeek 正在串联往事");
    bridge.cancelMemoir();
    await("writerState", "已停止整理，原有回忆录已保留");
    assertArrayEquals(saved, Files.readAllBytes(bookFile.toPath()));
  }

  @Test public void sourcesWithOnlyAPlaceholderTitleAreDroppedBeforeNumbering() throws Exception {
    keys(); launch();
    JSONObject book = write(payload("s", source("empty", "voice", "一段回忆", ""), source("kept", "text", "一段文字回忆", "我记得那条船。")), "回忆录已整理完成").getJSONObject("book");
    assertEquals(1, book.getInt("sourceCount"));
    assertEquals("[\"kept\"]", book.getJSONArray("chapters").getJSONObject(0).getJSONArray("sourceIds").toString());
  }

  @Test public void aRefusedKeyIsReported() throws Exception {
    new WriterCredentials(RuntimeEnvironment.getApplication()).save("sk-refused-by-the-stand-in"); launch();
    write(SOURCES, "DeepSeek 连接授权失败，请检查 API Key");
    assertFalse(bookFile.exists());
  }

  @Test public void validateRefusesBadCitations() throws Exception {
    JSONArray sources = new JSONArray("[{\"number\":1,\"id\":\"a\"},{\"number\":2,\"id\":\"b\"}]");
    String good = "{\"title\":\"书\",\"chapters\":[{\"title\":\"一\",\"paragraphs\":[\"段\"],\"sources\":[1,2]}]}";
    assertEquals("[\"a\",\"b\"]", MemoirWriter.validate(new JSONObject(good), sources).getJSONArray("chapters").getJSONObject(0).getJSONArray("sourceIds").toString());
    for (String[] bad : new String[][] {{"[1,3]", "Unknown source"}, {"[1]", "有素材未被编入回忆录，请重新整理；原有版本已保留"}})
      try { MemoirWriter.validate(new JSONObject(good.replace("[1,2]", bad[0])), sources); fail(bad[0]); } catch (IOException | JSONException expected) { assertEquals(bad[1], expected.getMessage()); }
    try { MemoirWriter.validate(new JSONObject(good.replace("[\"段\"]", "[\" \"]")), sources); fail(); } catch (JSONException expected) { assertEquals("Empty chapter", expected.getMessage()); }
  }

  @Test public void typedRevisionNotesAreKeptNumbered() throws Exception {
    launch();
    bridge.addRevisionNote(" 多写外婆 "); bridge.addRevisionNote("删掉第二章");
    JSONArray items = last("revisionNotes").getJSONArray("items");
    bridge.updateRevisionNote(items.getJSONObject(1).getString("id"), "第二章写短些");
    assertEquals("修改意见 1：多写外婆\n修改意见 2：第二章写短些", last("revisionNotes").getString("text"));
    bridge.deleteRevisionNote(items.getJSONObject(0).getString("id"));
    bridge.loadRevisionNotes();
    assertEquals("修改意见 1：第二章写短些", last("revisionNotes").getString("text"));
    bridge.addRevisionNote("长".repeat(15_995));
    assertEquals("修改意见过长，请精简后保存", last("revisionSaveError").getString("message"));
  }

  @Test public void theLegacyNoteIsMigratedOnce() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("revision-notes", Context.MODE_PRIVATE).edit().putString("text", " 旧的意见 ").commit();
    launch();
    bridge.loadRevisionNotes();
    assertEquals("legacy", last("revisionNotes").getJSONArray("items").getJSONObject(0).getString("id"));
    bridge.deleteRevisionNote("legacy");
    bridge.loadRevisionNotes();
    assertEquals("", last("revisionNotes").getString("text"));
  }

  @Test public void spokenRevisionNotesAreTranscribedAndAdded() throws Exception {
    keys(); grantMicrophone(); Host.microphone(tone(1), 320_000); launch();
    bridge.startRevisionVoice();
    await("revisionState", "recording");
    Thread.sleep(300);
    bridge.stopRevisionVoice();
    assertTrue(await("revisionNotes", "云端识别").getString("text").matches("修改意见 1：云端识别\\d+\\.\\d秒录音"));
    int states = events("revisionState").size();
    bridge.startRecording(); await("state", "recording");
    bridge.startRevisionVoice();
    bridge.stopRecording(); await("records", "saved");
    Host.deepseek.delayMillis = 2000; bridge.openMemoirTrial(); bridge.generateMemoir(SOURCES); await("writerState", "DeepSeek");
    bridge.startRevisionVoice();
    bridge.cancelMemoir(); await("writerState", "已停止整理");
    assertEquals(states, events("revisionState").size());
  }

  @Test public void aRefusedMicrophoneIsReportedForRevisionVoice() throws Exception {
    launch();
    bridge.startRevisionVoice();
    activity.onRequestPermissionsResult(22, new String[] {android.Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("需要麦克风权限才能语音输入修改意见", last("revisionState").getString("message"));
  }
}
