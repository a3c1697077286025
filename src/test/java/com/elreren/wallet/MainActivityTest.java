/*
 * Launches the app through AppStart and checks the state it starts in, all in one test. The window
 * is marked secure, the splash screen is installed, the theme has moved on to the app theme, and
 * the bridge holds all three plugins. A first call then completes a round trip through the bridge.
 * The device is set secure during launch, which is why biometrics report as available.
 */
package com.elreren.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.elreren.wallet.stubs.ShadowPersonAtPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPersonAtPrompt.class)
public class MainActivityTest {
  @Test
  public void startsSecureWithTheSplashAndTheBridgeHoldingThePlugins() throws Exception {
    AppStart app = AppStart.launch();

    // FLAG_SECURE is one bit of the window flags, so a nonzero result of the mask means it is set.
    assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    // The splash screen, once installed, watches the decor view for its splash view.
    assertNotNull(ReflectionHelpers.getField(app.activity.getWindow().getDecorView(), "mOnHierarchyChangeListener"));
    assertEquals("AppTheme.NoActionBar",
      app.activity.getResources().getResourceEntryName(shadowOf(app.activity).callGetThemeResId()));
    for (String plugin : new String[] { "FivDappBrowser", "FivPushPrivacy", "FivSecureVault" }) {
      assertNotNull(plugin, app.bridge.getPlugin(plugin));
    }

    // This is the first call made on this launch, so it carries callbackId "1". It returns null if
    // no answer arrives within the wait in act.
    JSONObject answer = app.call("FivSecureVault", "isBiometricAvailable", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    assertTrue(answer.getJSONObject("data").getBoolean("available"));
  }
}
