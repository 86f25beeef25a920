package cn.zentavo.memoir;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.RecordingWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AppStartTest extends Harness {
  @Test public void startsAsTheManifestDeclares() {
    Context app = RuntimeEnvironment.getApplication();
    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals(MainActivity.class.getName(), activity.getComponentName().getClassName());
    assertEquals("https://appassets.androidplatform.net/index.html", ((RecordingWebView) Shadow.extract(web())).getLastLoadedUrl());
    assertNotNull(bridge);
  }
}
