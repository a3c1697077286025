/*
 * Installs the androidx splash screen and sets the secure window flag before calling
 * super.onCreate, so both are in place before the Capacitor bridge activity builds its content.
 */
package com.elreren.wallet;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Bloquear capturas y vista en la lista de recientes
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    );
    super.onCreate(savedInstanceState);
  }
}
