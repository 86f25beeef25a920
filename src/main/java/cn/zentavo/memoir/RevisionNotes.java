/*
 * Keeps a list of revision notes as a JSON array stored under "entries" in SharedPreferences.
 * Notes come from typed text or from saved recordings made by OfflineRecorder, and after each
 * change the list and its numbered combined text are pushed to events. Each mutating method is
 * synchronized: it re-reads the entries, edits them, checks that the combined text stays within
 * 16,000 characters, commits synchronously, then calls load(). IDs of deleted or imported
 * recordings collect in the "used" set so that the same recording is never imported twice. Save
 * failures are reported as revisionSaveError events.
 */
package cn.zentavo.memoir;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RevisionNotes {
  private final SharedPreferences prefs;
  private final OfflineRecorder recorder;
  private final OfflineRecorder.Events events;
  /**
   * Set by start() and then driven only by recorder state events in receive.
   */
  private volatile boolean busy;

  RevisionNotes(Context context, OfflineRecorder.Events events) {
    this(context, events, "revision-notes", new File(context.getFilesDir(), "revision-voice"));
  }

  RevisionNotes(Context context, OfflineRecorder.Events events, String name, File directory) {
    this.events = events;
    this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    // Recorder callbacks are routed into receive.
    this.recorder = new OfflineRecorder(context, this::receive, directory);
  }

  boolean isBusy() {
    return busy;
  }

  /**
   * When "entries" is absent, a single legacy "text" value becomes one entry with id "legacy", or
   * an empty list if there is none. The result is written back, so this migration runs once; its
   * commit result is ignored.
   */
  private JSONArray entries() throws JSONException {
    if (prefs.contains("entries")) return new JSONArray(prefs.getString("entries", "[]"));
    JSONArray migrated = new JSONArray();
    String legacy = prefs.getString("text", "").trim();
    if (!legacy.isEmpty()) {
      migrated.put(
          new JSONObject()
              .put("id", "legacy")
              .put("text", legacy)
              .put("created", System.currentTimeMillis()));
    }
    prefs.edit().putString("entries", migrated.toString()).commit();
    return migrated;
  }

  /**
   * Numbers use the array index, so blank entries still use up a number: "a", "" and "b" give
   * "修改意见 1：a\n修改意见 3：b".
   */
  static String combined(JSONArray items) throws JSONException {
    StringBuilder text = new StringBuilder();
    for (int index = 0; index < items.length(); index++) {
      String item = items.getJSONObject(index).optString("text").trim();
      if (item.isEmpty()) continue;
      if (text.length() > 0) text.append('\n');
      text.append("修改意见 ").append(index + 1).append("：").append(item);
    }
    return text.toString();
  }

  synchronized void update(String id, String updated) {
    // Null or over-long text is ignored without any error event.
    if (updated == null || updated.length() > 16_000) return;
    try {
      JSONArray items = entries();
      // An unknown id changes nothing, but the list is still saved and reloaded.
      for (int index = 0; index < items.length(); index++) {
        if (items.getJSONObject(index).getString("id").equals(id)) {
          items.getJSONObject(index).put("text", updated);
          break;
        }
      }
      // The limit applies to the combined text including the numbered prefixes, so it can be
      // reached before the raw notes total 16,000 characters.
      if (combined(items).length() > 16_000) throw new Exception("修改意见过长，请精简后保存");
      if (!prefs.edit().putString("entries", items.toString()).commit())
        throw new Exception("保存失败，请重试");
      load();
    } catch (Exception failure) {
      failure(failure.getMessage());
    }
  }

  synchronized void add(String text) {
    // Blank input is ignored; notes are stored trimmed under a fresh random UUID.
    if (text == null || text.trim().isEmpty()) return;
    try {
      JSONArray items = entries();
      items.put(
          new JSONObject()
              .put("id", UUID.randomUUID().toString())
              .put("text", text.trim())
              .put("created", System.currentTimeMillis()));
      if (combined(items).length() > 16_000) throw new Exception("修改意见过长，请精简后保存");
      if (!prefs.edit().putString("entries", items.toString()).commit())
        throw new Exception("保存失败，请重试");
      load();
    } catch (Exception failure) {
      failure(failure.getMessage());
    }
  }

  synchronized void delete(String id) {
    try {
      JSONArray current = entries();
      JSONArray items = new JSONArray();
      for (int index = 0; index < current.length(); index++) {
        if (!current.getJSONObject(index).getString("id").equals(id)) {
          items.put(current.getJSONObject(index));
        }
      }
      // The set is copied because the one returned by getStringSet must not be modified.
      Set<String> used = new HashSet<>(prefs.getStringSet("used", new HashSet<>()));
      // The id is marked used even if no entry matched, so a later records event cannot bring that
      // recording back.
      used.add(id);
      if (!prefs
          .edit()
          .putString("entries", items.toString())
          .putStringSet("used", used)
          .commit()) {
        throw new Exception("删除失败，请重试");
      }
      load();
      // Only UUID-shaped ids reach the recorder, so the "legacy" entry is never passed to it.
      if (id.matches("[0-9a-f-]{36}")) recorder.delete(id);
    } catch (Exception failure) {
      failure(failure.getMessage());
    }
  }

  /**
   * Exceptions without a message fall back to a generic save-error text.
   */
  private void failure(String message) {
    try {
      events.send(
          "revisionSaveError",
          new JSONObject()
              .put("message", message == null ? "修改意见未能保存，请重试" : message));
    } catch (Exception ignored) {
    }
  }

  synchronized void load() {
    try {
      JSONArray items = entries();
      events.send(
          "revisionNotes", new JSONObject().put("items", items).put("text", combined(items)));
    } catch (Exception ignored) {
    }
  }

  void start() {
    // Repeated calls while busy are ignored. busy is set before recording starts, and only a state
    // event outside preparing, recording and saving clears it; stop() does not.
    if (busy) return;
    busy = true;
    recorder.start();
  }

  void stop() {
    recorder.stop();
  }

  void close() {
    recorder.shutdown();
  }

  /**
   * Shares the object lock with the mutators, so imported recordings cannot interleave with typed
   * edits.
   */
  private synchronized void receive(String type, JSONObject payload) {
    try {
      if (type.equals("records")) {
        Set<String> used = new HashSet<>(prefs.getStringSet("used", new HashSet<>()));
        JSONArray items = entries();
        JSONArray changed = payload.optJSONArray("items");
        boolean added = false;
        if (changed != null) {
          // The payload is walked from its end, so its last item is appended first.
          for (int index = changed.length() - 1; index >= 0; index--) {
            JSONObject item = changed.getJSONObject(index);
            String id = item.getString("id");
            String text = item.optString("content").trim();
            // Only recordings marked saved that were not already imported or deleted are
            // considered.
            if ("saved".equals(item.optString("status")) && !used.contains(id)) {
              // The 40 characters leave room for the number prefix and newline. When the notes are
              // full, an error state is sent and the id is not marked used, so a later records
              // event can try that recording again.
              if (combined(items).length() + text.length() + 40 > 16_000) {
                events.send(
                    "revisionState",
                    new JSONObject()
                        .put("state", "error")
                        .put("message", "修改意见已满，请精简后重新打开回忆录；语音已保留"));
                continue;
              }
              // A recording with empty text adds no entry but is still marked used.
              if (!text.isEmpty()) {
                items.put(
                    new JSONObject()
                        .put("id", id)
                        .put("text", text)
                        .put("created", item.optLong("created", System.currentTimeMillis())));
              }
              used.add(id);
              added = true;
            }
          }
        }
        // Nothing is written unless something was marked; a failed commit silently skips the
        // reload.
        if (added
            && prefs.edit().putString("entries", items.toString()).putStringSet("used", used).commit()) {
          load();
        }
      } else if (type.equals("state")) {
        String state = payload.optString("state");
        // Any state other than these three, including an empty one, clears busy.
        busy =
            state.equals("preparing")
                || state.equals("recording")
                || state.equals("saving");
        events.send("revisionState", payload);
      }
    } catch (Exception ignored) {
    }
  }
}
