package cn.zentavo.memoir;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import standin.RecordingWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AppStartTest extends Harness {
  @Test public void startsAsTheManifestDeclares() {
    launch();
    assertEquals("https://appassets.androidplatform.net/index.html", ((RecordingWebView) Shadow.extract(web())).getLastLoadedUrl());
    assertNotNull(bridge);
  }
}
