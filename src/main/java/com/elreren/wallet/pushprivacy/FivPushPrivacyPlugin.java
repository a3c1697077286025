/*
 * Turns off Firebase push registration in two chained asynchronous steps. First auto-init is
 * disabled and the messaging token is deleted. Only after that deletion succeeds is the Firebase
 * installation deleted. The call resolves only when both steps succeed, and it rejects on the
 * first failure.
 */
package com.elreren.wallet.pushprivacy;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "FivPushPrivacy")
public class FivPushPrivacyPlugin extends Plugin {
  @PluginMethod
  public void disableAndDeleteInstallation(PluginCall call) {
    try {
      FirebaseMessaging messaging = FirebaseMessaging.getInstance();
      // Auto-init is turned off before deleting so that a fresh token is not generated
      // automatically on a later start.
      messaging.setAutoInitEnabled(false);
      messaging.deleteToken().addOnCompleteListener(deleteTask -> {
        if (!deleteTask.isSuccessful()) {
          call.reject("No se pudo revocar el registro de notificaciones Firebase.");
          return;
        }

        try {
          FirebaseInstallations.getInstance().delete().addOnCompleteListener(installTask -> {
            if (installTask.isSuccessful()) {
              call.resolve();
            } else {
              call.reject("No se pudo solicitar la eliminación de la instalación Firebase.");
            }
          });
        } catch (RuntimeException error) {
          call.reject("No se pudo solicitar la eliminación de la instalación Firebase.", error);
        }
      });
    } catch (RuntimeException error) {
      // Only synchronous throws reach this catch. Failures of the asynchronous tasks arrive
      // through the listeners instead.
      call.reject("No se pudo revocar el registro de notificaciones Firebase.", error);
    }
  }
}
