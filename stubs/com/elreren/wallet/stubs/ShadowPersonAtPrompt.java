package com.elreren.wallet.stubs;

import android.hardware.biometrics.BiometricAuthenticator;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.os.CancellationSignal;
import android.os.RemoteException;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the person at the device's biometric prompt (and its sensor). On the test class path
 * only. Showing the prompt keeps what the platform keeps, so that the answer goes through the
 * prompt's own system receiver: the platform code then hands back the same cipher, runs the
 * negative button's listener, or reports the sensor's error.
 */
@Implements(BiometricPrompt.class)
public class ShadowPersonAtPrompt {
  private static BiometricPrompt showing;

  @RealObject private BiometricPrompt prompt;

  @Implementation
  protected void authenticate(
    BiometricPrompt.CryptoObject crypto,
    CancellationSignal cancel,
    Executor executor,
    BiometricPrompt.AuthenticationCallback callback
  ) {
    ReflectionHelpers.setField(prompt, "mCryptoObject", crypto);
    ReflectionHelpers.setField(prompt, "mExecutor", executor);
    ReflectionHelpers.setField(prompt, "mAuthenticationCallback", callback);
    showing = prompt;
  }

  @Resetter
  public static void reset() {
    showing = null;
  }

  public static boolean isShowing() {
    return showing != null;
  }

  /** "succeed", "cancel" (the negative button), or a sensor error code such as "7" (lockout). */
  public static void answer(String action) throws RemoteException {
    IBiometricServiceReceiver receiver = ReflectionHelpers.getField(showing, "mBiometricServiceReceiver");
    showing = null;
    if ("succeed".equals(action)) {
      receiver.onAuthenticationSucceeded(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    } else if ("cancel".equals(action)) {
      receiver.onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
    } else {
      receiver.onError(BiometricAuthenticator.TYPE_FINGERPRINT, Integer.parseInt(action), 0);
    }
  }
}
