/*
 * Writes a Firebase Installations record for this device into the app's files, then asks the
 * FivPushPrivacy plugin to disable push. It checks that messaging auto-init goes from on to off,
 * and that the stored installation falls back to status 1. The file name uses the default
 * FirebaseApp's persistence key, which exists because launch creates Firebase's init provider.
 */
package com.elreren.wallet.pushprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elreren.wallet.AppStart;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FivPushPrivacyPluginTest {
  @Test
  public void turnsAutoInitOffAndDeletesTheInstallation() throws Exception {
    AppStart app = AppStart.launch();
    // An installation id made on the device (status 2) and not yet registered, so its deletion stays local.
    File installation = new File(app.activity.getFilesDir(),
      "PersistedInstallation." + FirebaseApp.getInstance().getPersistenceKey() + ".json");
    // The record is written before the call, so the deletion finds a local, unregistered
    // installation.
    Files.write(installation.toPath(), "{\"Fid\":\"fiv-test-installation\",\"Status\":2}".getBytes(StandardCharsets.UTF_8));
    assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());

    // Firebase answers from its own threads, so act polls for up to about ten seconds until this
    // answer shows up.
    JSONObject answer = app.call("FivPushPrivacy", "disableAndDeleteInstallation", "{}");
    assertTrue(String.valueOf(answer), answer.getBoolean("success"));
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    // Status 1: no installation generated on this device any more.
    assertEquals(1, new JSONObject(new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8)).getInt("Status"));
  }
}
