package com.elreren.wallet.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks. On the test class path only:
 * the start example and the tests install it, the app never does. It holds only what the vault
 * calls: KeyStore load, containsAlias and getKey, and an AES KeyGenerator initialised with a
 * KeyGenParameterSpec, which makes a real key of the spec's size under the spec's alias. The
 * platform's own AES/GCM cipher then does the encryption with that key. A new biometric enrolment
 * invalidates the keys made to be invalidated by it, as on the device.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final Map<String, DeviceKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /**
   * A new device with no keys. Security is JVM-wide and keeps an earlier provider of the same
   * name, possibly one from another Robolectric sandbox, so that one is removed first.
   */
  public static void install() {
    KEYS.clear();
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  /** The person enrols a new biometric on the device. */
  public static void enrolNewBiometric() {
    KEYS.values().forEach(key -> key.invalidated = key.invalidatedByEnrolment);
  }

  /** Once invalidated, its material can no longer init a cipher: Cipher.init then throws. */
  private static final class DeviceKey extends SecretKeySpec {
    private final boolean invalidatedByEnrolment;
    private volatile boolean invalidated;

    DeviceKey(byte[] material, boolean invalidatedByEnrolment) {
      super(material, "AES");
      this.invalidatedByEnrolment = invalidatedByEnrolment;
    }

    @Override
    public byte[] getEncoded() {
      if (invalidated) {
        AndroidKeyStoreStandIn.<RuntimeException>raise(new KeyPermanentlyInvalidatedException());
      }
      return super.getEncoded();
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> void raise(Exception error) throws E {
    throw (E) error;
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    // Not called by the app: a device keystore takes no imported keys or certificates here.
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] material = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(material);
      DeviceKey key = new DeviceKey(material, spec.isInvalidatedByBiometricEnrollment());
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
