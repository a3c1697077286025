/*
 * Gives the web layer a small encrypted key-value store in private SharedPreferences, plus an
 * optional copy of one key string per id that is gated by biometrics. Plain records are AES-GCM
 * encrypted under one Android Keystore key that needs no user authentication. Biometric records
 * use a second Keystore key that must be unlocked by a strong-biometric prompt: the cipher is
 * initialized first, handed to BiometricPrompt, and used only in the success callback. Each id
 * maps to an IV entry and a ciphertext entry. A shared flag allows only one prompt at a time. A
 * key voided by a new enrolment is deleted together with that id's stored values.
 */
package com.elreren.wallet.securevault;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "FivSecureVault")
public class FivSecureVaultPlugin extends Plugin {
  private static final String PREFS_NAME = "fiv_secure_vault";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "fiv_secure_vault_aes_key_v1";
  private static final String BIOMETRIC_KEY_ALIAS = "fiv_secure_vault_biometric_aes_key_v1";
  private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int GCM_TAG_LENGTH_BITS = 128;
  /**
   * Read and written only through the synchronized begin and finish methods. It is true from the
   * moment a prompt is accepted until that prompt's error, success or negative-button callback
   * runs.
   */
  private boolean biometricPromptActive = false;

  @PluginMethod
  public void getVaultRecord(PluginCall call) {
    String id = call.getString("id");
    // The trim is used only to test for emptiness. The untrimmed id goes into the keys, so " a"
    // and "a" name different records.
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }

    try {
      SharedPreferences prefs = getPreferences();
      String iv = prefs.getString(keyFor(id, "iv"), null);
      String data = prefs.getString(keyFor(id, "data"), null);
      JSObject result = new JSObject();
      // A record with either half missing counts as absent and resolves with value null rather
      // than rejecting.
      if (iv == null || data == null) {
        result.put("value", JSObject.NULL);
        call.resolve(result);
        return;
      }

      // decrypt throws if the stored text fails Base64 decoding or GCM tag verification, and the
      // catch turns that into a rejection.
      result.put("value", decrypt(iv, data));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo leer el vault seguro.", error);
    }
  }

  @PluginMethod
  public void saveVaultRecord(PluginCall call) {
    String id = call.getString("id");
    String value = call.getString("value");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }
    // Empty values are rejected, so any record written here decrypts to a non-empty string.
    if (value == null || value.isEmpty()) {
      call.reject("value es obligatorio.");
      return;
    }

    try {
      EncryptedPayload payload = encrypt(value);
      // The IV and the ciphertext go through one editor so they are committed together. commit
      // writes synchronously and returns false when the write is not confirmed, which becomes a
      // rejection.
      boolean saved = getPreferences()
        .edit()
        .putString(keyFor(id, "iv"), payload.iv)
        .putString(keyFor(id, "data"), payload.ciphertext)
        .commit();
      if (!saved) {
        call.reject("No se pudo confirmar el guardado del vault seguro.");
        return;
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo guardar el vault seguro.", error);
    }
  }

  @PluginMethod
  public void deleteVaultRecord(PluginCall call) {
    String id = call.getString("id");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }

    // No Keystore work happens here, so there is no try block. Removing keys that are absent still
    // commits, so deleting an unknown id resolves.
    boolean deleted = getPreferences()
      .edit()
      .remove(keyFor(id, "iv"))
      .remove(keyFor(id, "data"))
      .commit();
    if (!deleted) {
      call.reject("No se pudo confirmar el borrado del vault seguro.");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void isBiometricAvailable(PluginCall call) {
    JSObject result = new JSObject();
    String reason = getBiometricUnavailableReason();
    // Both flags come from the same check, so they are always equal. The reason is an empty string
    // when biometrics are usable.
    result.put("supported", reason == null);
    result.put("available", reason == null);
    result.put("reason", reason == null ? "" : reason);
    call.resolve(result);
  }

  @PluginMethod
  public void hasBiometricUnlockKey(PluginCall call) {
    String id = call.getString("id");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }

    SharedPreferences prefs = getPreferences();
    JSObject result = new JSObject();
    // Only checks that both stored entries exist and does not unlock the key. Values whose key was
    // voided by a new enrolment still report enabled until a get or save call wipes them.
    result.put(
      "enabled",
      prefs.getString(keyFor(id, "biometric_iv"), null) != null
        && prefs.getString(keyFor(id, "biometric_data"), null) != null
    );
    call.resolve(result);
  }

  @PluginMethod
  public void saveBiometricUnlockKey(PluginCall call) {
    String id = call.getString("id");
    String keyBase64 = call.getString("keyBase64");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }
    if (keyBase64 == null || keyBase64.trim().isEmpty()) {
      call.reject("keyBase64 es obligatorio.");
      return;
    }

    // Checked before touching the Keystore, so a device that fails the check never gets a
    // biometric key generated.
    String unavailableReason = getBiometricUnavailableReason();
    if (unavailableReason != null) {
      call.reject(unavailableReason);
      return;
    }

    try {
      // Encrypt mode takes no IV because the key requires randomized encryption, so the Keystore
      // picks the IV and it is read back after doFinal. A key voided by a new enrolment fails
      // here, before any prompt is shown.
      Cipher cipher = createBiometricCipher(Cipher.ENCRYPT_MODE, null);
      runBiometricPrompt(
        call,
        cipher,
        call.getString("promptTitle", "Activar Face ID/huella"),
        call.getString("promptSubtitle", "Confirma tu identidad para proteger este dispositivo."),
        (authenticatedCipher) -> {
          try {
            // Runs on the main executor after authentication. The key string is stored as its
            // UTF-8 bytes and is not Base64-decoded first.
            byte[] encrypted = authenticatedCipher.doFinal(keyBase64.getBytes(StandardCharsets.UTF_8));
            boolean saved = getPreferences()
              .edit()
              .putString(
                keyFor(id, "biometric_iv"),
                Base64.encodeToString(authenticatedCipher.getIV(), Base64.NO_WRAP)
              )
              .putString(keyFor(id, "biometric_data"), Base64.encodeToString(encrypted, Base64.NO_WRAP))
              .commit();
            if (!saved) {
              call.reject("No se pudo confirmar el guardado biometrico.");
              return;
            }
            call.resolve();
          } catch (Exception error) {
            call.reject("No se pudo guardar la llave biometrica.", error);
          }
        }
      );
    } catch (KeyPermanentlyInvalidatedException error) {
      // A voided key can never be used again, so this id's stored values and the key itself are
      // dropped, and the next save generates a new key.
      deleteBiometricValues(id);
      deleteBiometricKey();
      call.reject("La biometria del dispositivo cambio. Activa Face ID/huella nuevamente.", error);
    } catch (Exception error) {
      call.reject("No se pudo preparar la biometria segura.", error);
    }
  }

  @PluginMethod
  public void getBiometricUnlockKey(PluginCall call) {
    String id = call.getString("id");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }

    SharedPreferences prefs = getPreferences();
    String iv = prefs.getString(keyFor(id, "biometric_iv"), null);
    String data = prefs.getString(keyFor(id, "biometric_data"), null);
    // With no stored values no prompt is shown, and keyBase64 resolves as null even on devices
    // without biometrics.
    if (iv == null || data == null) {
      JSObject result = new JSObject();
      result.put("keyBase64", JSObject.NULL);
      call.resolve(result);
      return;
    }

    String unavailableReason = getBiometricUnavailableReason();
    if (unavailableReason != null) {
      call.reject(unavailableReason);
      return;
    }

    try {
      // Decryption needs the IV saved alongside the data and the same 128-bit tag length used when
      // it was encrypted.
      Cipher cipher = createBiometricCipher(Cipher.DECRYPT_MODE, iv);
      runBiometricPrompt(
        call,
        cipher,
        call.getString("promptTitle", "Desbloquear FIV LATAM Wallet"),
        call.getString("promptSubtitle", "Confirma Face ID/huella para abrir este dispositivo."),
        (authenticatedCipher) -> {
          try {
            // GCM verifies the tag here, so altered stored data throws and rejects instead of
            // returning garbled text.
            byte[] decrypted = authenticatedCipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
            JSObject result = new JSObject();
            result.put("keyBase64", new String(decrypted, StandardCharsets.UTF_8));
            call.resolve(result);
          } catch (Exception error) {
            call.reject("No se pudo desbloquear la llave biometrica.", error);
          }
        }
      );
    } catch (KeyPermanentlyInvalidatedException error) {
      deleteBiometricValues(id);
      deleteBiometricKey();
      call.reject("La biometria del dispositivo cambio. Activa Face ID/huella nuevamente.", error);
    } catch (Exception error) {
      call.reject("No se pudo preparar el desbloqueo biometrico.", error);
    }
  }

  @PluginMethod
  public void deleteBiometricUnlockKey(PluginCall call) {
    String id = call.getString("id");
    if (id == null || id.trim().isEmpty()) {
      call.reject("id es obligatorio.");
      return;
    }

    // Only this id's stored values are removed. The shared biometric Keystore key stays for other
    // ids and later saves.
    deleteBiometricValues(id);
    call.resolve();
  }

  private SharedPreferences getPreferences() {
    // Every plain record and every biometric entry lives in this one private preferences file.
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private String keyFor(String id, String suffix) {
    // For id "abc" and suffix "iv" this gives "abc:iv". Each id can own four entries: iv, data,
    // biometric_iv and biometric_data.
    return id + ":" + suffix;
  }

  private void deleteBiometricValues(String id) {
    getPreferences().edit().remove(keyFor(id, "biometric_iv")).remove(keyFor(id, "biometric_data")).commit();
  }

  /**
   * Removes the biometric key once a new enrolment has voided it, so the next activation creates a
   * fresh one.
   */
  private void deleteBiometricKey() {
    try {
      KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
      keyStore.load(null);
      keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
    } catch (Exception ignored) {
      // The voided key then fails again at the next cipher init, which calls this again.
    }
  }

  private SecretKey getOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    // load(null) must run before an AndroidKeyStore instance can be queried or changed.
    keyStore.load(null);

    // The existing key is reused so that earlier records stay readable. A new key would make every
    // stored record fail GCM verification.
    if (keyStore.containsAlias(KEY_ALIAS)) {
      return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    // This key has no user-authentication requirement, so it works without a prompt. Randomized
    // encryption forbids caller-chosen IVs when encrypting.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .setKeySize(256)
      .build();

    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }

  private SecretKey getOrCreateBiometricKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    keyStore.load(null);

    // The same alias is shared by every id, so one key protects all biometric values.
    if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
      return (SecretKey) keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      BIOMETRIC_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .setKeySize(256)
      .setUserAuthenticationRequired(true);

    // Every use of the key requires a fresh biometric authentication
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // A timeout of 0 with BIOMETRIC_STRONG accepts only strong biometrics, not the device PIN or
      // pattern.
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    } else {
      builder.setUserAuthenticationValidityDurationSeconds(-1);
    }

    // Enrolling a new biometric permanently invalidates this key. The next use then fails at cipher
    // init, and the stored values and the key are wiped.
    builder.setInvalidatedByBiometricEnrollment(true);

    keyGenerator.init(builder.build());
    return keyGenerator.generateKey();
  }

  private Cipher createBiometricCipher(int mode, String ivBase64) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    if (mode == Cipher.ENCRYPT_MODE) {
      cipher.init(mode, getOrCreateBiometricKey());
      return cipher;
    }

    byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);
    cipher.init(mode, getOrCreateBiometricKey(), new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
    return cipher;
  }

  private String getBiometricUnavailableReason() {
    // android.hardware.biometrics.BiometricPrompt exists only from API 28.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return "Android requiere BiometricPrompt nativo API 28 o superior.";
    }

    Activity activity = getActivity();
    if (activity == null) {
      return "No hay Activity nativa disponible para biometria.";
    }

    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    // Only a secure lock screen is checked here. Whether a biometric is enrolled is left to key
    // generation and to the prompt.
    if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
      return "Configura bloqueo seguro y biometria en el dispositivo.";
    }

    return null;
  }

  private synchronized boolean beginBiometricPrompt(PluginCall call) {
    if (biometricPromptActive) {
      // The duplicate call is rejected here, so the caller only needs to return on false.
      call.reject("Ya hay una autenticacion biometrica en progreso.");
      return false;
    }
    biometricPromptActive = true;
    return true;
  }

  private synchronized void finishBiometricPrompt() {
    biometricPromptActive = false;
  }

  private void runBiometricPrompt(
    PluginCall call,
    Cipher cipher,
    String promptTitle,
    String promptSubtitle,
    AuthenticatedCipherHandler onAuthenticated
  ) {
    if (!beginBiometricPrompt(call)) {
      return;
    }

    Activity activity = getActivity();
    Executor executor = activity.getMainExecutor();
    // cancel is never called on this signal in the code shown, so the prompt ends only through its
    // callbacks.
    CancellationSignal cancellationSignal = new CancellationSignal();

    // The prompt is built and shown on the UI thread because plugin methods may be called off it.
    activity.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
        .setTitle(promptTitle)
        .setSubtitle(promptSubtitle)
        .setNegativeButton("Usar contrasena", executor, (dialog, which) -> {
          finishBiometricPrompt();
          call.reject("Autenticacion biometrica cancelada.");
        })
        .build();

      // Wrapping the cipher in a CryptoObject is what lets the Keystore authorize this auth-bound
      // key after a successful scan.
      prompt.authenticate(
        new BiometricPrompt.CryptoObject(cipher),
        cancellationSignal,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Every error ends the prompt and rejects the call with the system's message text.
            finishBiometricPrompt();
            call.reject("Autenticacion biometrica fallida: " + errString);
          }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // The flag is cleared before the handler runs, so a failing handler cannot leave a
            // prompt marked active.
            finishBiometricPrompt();
            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
            if (cryptoObject == null || cryptoObject.getCipher() == null) {
              call.reject("La biometria no devolvio una llave segura.");
              return;
            }
            onAuthenticated.handle(cryptoObject.getCipher());
          }
        }
      );
    });
  }

  private EncryptedPayload encrypt(String plaintext) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    // The Keystore generates a fresh random IV for each encryption. It must be read back and
    // stored with the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());

    byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    return new EncryptedPayload(
      Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
      Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    );
  }

  private String decrypt(String ivBase64, String dataBase64) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);
    byte[] ciphertext = Base64.decode(dataBase64, Base64.NO_WRAP);
    // The tag length must match the 128-bit tag appended on encryption. Any mismatch or altered
    // byte makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
    byte[] plaintext = cipher.doFinal(ciphertext);
    return new String(plaintext, StandardCharsets.UTF_8);
  }

  /**
   * Both fields hold Base64 text without line wraps, ready to be stored as preference strings.
   */
  private static class EncryptedPayload {
    final String iv;
    final String ciphertext;

    EncryptedPayload(String iv, String ciphertext) {
      this.iv = iv;
      this.ciphertext = ciphertext;
    }
  }

  // Receives the cipher unlocked by a successful biometric authentication
  private interface AuthenticatedCipherHandler {
    void handle(Cipher cipher);
  }
}
