/*
 * Checks the writer settings dialog and the key hand-off files, reading the results back through
 * WriterCredentials. settings() needs launch() first. It opens the dialog through the bridge, puts
 * the asr key in the EditText at child index 2 and the writer key at index 4, and presses the
 * positive button. It returns the dialog so a test can see whether the dialog closed.
 */
package cn.zentavo.memoir;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Harness {
  private final Context app = RuntimeEnvironment.getApplication();

  private AlertDialog settings(String asr, String writer) {
    // Idling the main looper runs the main-thread work queued so far, so the dialog is up before
    // getLatestDialog reads it.
    bridge.configureWriter(); shadowOf(android.os.Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
    ((EditText) box.getChildAt(2)).setText(asr); ((EditText) box.getChildAt(4)).setText(writer);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return dialog;
  }

  @Test public void modelSettingsKeepEncryptedKeys() throws Exception {
    launch();
    AlertDialog refused = settings(Host.QWEN_KEY, "not-a-key");
    assertTrue(refused.isShowing());
    assertNotNull(((EditText) ((LinearLayout) shadowOf(refused).getView()).getChildAt(4)).getError());
    // Nothing is saved when one field is refused: the valid qwen key entered alongside the bad
    // writer key is absent too.
    assertFalse(new WriterCredentials(app, "qwen-asr").configured());
    refused.dismiss();
    assertFalse(settings(Host.QWEN_KEY, Host.DEEPSEEK_KEY).isShowing());
    assertEquals(Host.QWEN_KEY, new WriterCredentials(app, "qwen-asr").get());
    assertEquals(Host.DEEPSEEK_KEY, new WriterCredentials(app).get());
    // The stored prefs must not hold the writer key as plain text.
    assertFalse(app.getSharedPreferences("credentials-deepseek", Context.MODE_PRIVATE).getAll().toString().contains(Host.DEEPSEEK_KEY));
    bridge.loadMemoir();
    assertTrue(last("writerConfig").getBoolean("configured"));
    // Blank fields keep the saved keys rather than clearing them, as the next two checks show.
    settings("", "");
    assertEquals(Host.DEEPSEEK_KEY, new WriterCredentials(app).get());
    assertEquals(Host.QWEN_KEY, new WriterCredentials(app, "qwen-asr").get());
  }

  @Test public void keyHandOffFilesAreSavedTrimmedAndDeleted() throws Exception {
    File writer = new File(app.getExternalFilesDir(null), ".deepseek-key-import"), asr = new File(app.getExternalFilesDir(null), ".qwen-asr-key-import");
    // The leading space, "\n" and "\r\n" must be trimmed from the saved keys, and both files must
    // be deleted once read.
    Files.write(writer.toPath(), (" " + Host.DEEPSEEK_KEY + "\n").getBytes(StandardCharsets.UTF_8));
    Files.write(asr.toPath(), (Host.QWEN_KEY + "\r\n").getBytes(StandardCharsets.UTF_8));
    launch(new Intent(app, MainActivity.class).putExtra("importWriterKey", true).putExtra("importAsrKey", true));
    assertEquals(Host.DEEPSEEK_KEY, new WriterCredentials(app).get());
    assertEquals(Host.QWEN_KEY, new WriterCredentials(app, "qwen-asr").get());
    assertFalse(writer.exists() || asr.exists());
  }
}
