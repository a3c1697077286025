package com.elreren.wallet.securevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.elreren.wallet.AppStart;
import com.elreren.wallet.stubs.AndroidKeyStoreStandIn;
import com.elreren.wallet.stubs.ShadowPersonAtPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPersonAtPrompt.class)
public class FivSecureVaultPluginTest {
  private AppStart app;

  @Before
  public void launch() {
    app = AppStart.launch();
  }

  private JSONObject vault(String method, String options) throws Exception {
    return app.call("FivSecureVault", method, options);
  }

  /**
   * A user line has no callbackId, so act settles once without polling. The answer belongs to the
   * call that showed the prompt, whose id equals the call count.
   */
  private JSONObject person(String action) throws Exception {
    // The answer goes to the call that showed the prompt, the last one made.
    return AppStart.answer(app.act("{'user':'" + action + "'}"), String.valueOf(app.calls));
  }

  private SharedPreferences prefs() {
    return app.activity.getSharedPreferences("fiv_secure_vault", Context.MODE_PRIVATE);
  }

  @Test
  public void recordIsStoredEncryptedAndReadBackUntilDeleted() throws Exception {
    assertTrue(vault("saveVaultRecord", "{'id':'main','value':'seed words'}").getBoolean("success"));
    String data = prefs().getString("main:data", "");
    assertTrue(prefs().contains("main:iv"));
    // The stored data must be non-empty and must not hold the plaintext in readable form, which
    // shows it went through the cipher.
    assertFalse(data.isEmpty() || data.contains("seed") || data.equals("c2VlZCB3b3Jkcw=="));

    assertEquals("seed words", vault("getVaultRecord", "{'id':'main'}").getJSONObject("data").getString("value"));
    assertTrue(vault("deleteVaultRecord", "{'id':'main'}").getBoolean("success"));
    // Once deleted, a read answers with a null value rather than an error.
    assertTrue(vault("getVaultRecord", "{'id':'main'}").getJSONObject("data").isNull("value"));
  }

  @Test
  public void emptyIdOrValueIsRejectedAndAHalfRecordReadsAsNull() throws Exception {
    // An id of only spaces is rejected just like a missing one.
    assertEquals("id es obligatorio.",
      vault("saveVaultRecord", "{'id':' ','value':'x'}").getJSONObject("error").getString("message"));
    assertEquals("value es obligatorio.",
      vault("saveVaultRecord", "{'id':'main','value':''}").getJSONObject("error").getString("message"));
    assertEquals("id es obligatorio.", vault("getVaultRecord", "{}").getJSONObject("error").getString("message"));

    vault("saveVaultRecord", "{'id':'main','value':'seed words'}");
    // Only the data half is removed and the iv stays, yet the read still gives null instead of
    // failing.
    prefs().edit().remove("main:data").commit();
    assertTrue(vault("getVaultRecord", "{'id':'main'}").getJSONObject("data").isNull("value"));
  }

  @Test
  public void biometricsAreUnavailableWithoutASecureLockScreen() throws Exception {
    // Set after launch, which shows that availability is checked on each call and not cached at
    // start.
    shadowOf((KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);

    JSONObject data = vault("isBiometricAvailable", "{}").getJSONObject("data");
    assertFalse(data.getBoolean("available"));
    assertEquals("Configura bloqueo seguro y biometria en el dispositivo.", data.getString("reason"));
  }

  @Test
  public void unlockKeyIsStoredAndHandedBackAfterThePersonSucceeds() throws Exception {
    // Saving waits on the prompt, so act stops polling once the prompt shows and call returns
    // null.
    assertNull(vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}"));
    assertTrue(ShadowPersonAtPrompt.isShowing());
    assertTrue(person("succeed").getBoolean("success"));
    assertTrue(vault("hasBiometricUnlockKey", "{'id':'main'}").getJSONObject("data").getBoolean("enabled"));

    // Reading the key also prompts. The person's success then hands back the stored key unchanged.
    assertNull(vault("getBiometricUnlockKey", "{'id':'main'}"));
    assertEquals("a2V5", person("succeed").getJSONObject("data").getString("keyBase64"));

    vault("deleteBiometricUnlockKey", "{'id':'main'}");
    assertFalse(vault("hasBiometricUnlockKey", "{'id':'main'}").getJSONObject("data").getBoolean("enabled"));
  }

  @Test
  public void negativeButtonOrSensorErrorRejects() throws Exception {
    vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}");
    // The negative button rejects the call, and nothing is stored.
    assertEquals("Autenticacion biometrica cancelada.", person("cancel").getJSONObject("error").getString("message"));
    assertFalse(vault("hasBiometricUnlockKey", "{'id':'main'}").getJSONObject("data").getBoolean("enabled"));

    vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}");
    // Sensor error 7 rejects the call with a fixed prefix followed by the platform's error text.
    assertTrue(person("7").getJSONObject("error").getString("message").startsWith("Autenticacion biometrica fallida: "));
  }

  @Test
  public void nothingStoredGivesNullWithoutAPromptAndPromptsDoNotOverlap() throws Exception {
    // With nothing stored, the read is answered with null at once and no prompt is shown.
    assertTrue(vault("getBiometricUnlockKey", "{'id':'main'}").getJSONObject("data").isNull("keyBase64"));
    assertFalse(ShadowPersonAtPrompt.isShowing());

    vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}");
    // While the first prompt still shows, a second save is rejected immediately.
    assertEquals("Ya hay una autenticacion biometrica en progreso.",
      vault("saveBiometricUnlockKey", "{'id':'other','keyBase64':'a2V5'}").getJSONObject("error").getString("message"));
  }

  @Test
  public void changedEnrolmentWipesTheKeyAndRejects() throws Exception {
    vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}");
    person("succeed");
    // Invalidated key material throws KeyPermanentlyInvalidatedException when a cipher is
    // initialised with it.
    AndroidKeyStoreStandIn.enrolNewBiometric();

    // The read fails without a prompt, and the key is wiped, as the following check shows.
    assertEquals("La biometria del dispositivo cambio. Activa Face ID/huella nuevamente.",
      vault("getBiometricUnlockKey", "{'id':'main'}").getJSONObject("error").getString("message"));
    assertFalse(vault("hasBiometricUnlockKey", "{'id':'main'}").getJSONObject("data").getBoolean("enabled"));
    // Activating again, as the message asks, works with a fresh key, also when saving comes first.
    assertNull(vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}"));
    assertTrue(person("succeed").getBoolean("success"));
    // A save that meets an invalidated key fails at once and wipes that key. The next save then
    // prompts with a fresh key and succeeds.
    AndroidKeyStoreStandIn.enrolNewBiometric();
    assertEquals("La biometria del dispositivo cambio. Activa Face ID/huella nuevamente.",
      vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}").getJSONObject("error").getString("message"));
    vault("saveBiometricUnlockKey", "{'id':'main','keyBase64':'a2V5'}");
    assertTrue(person("succeed").getBoolean("success"));
  }
}
