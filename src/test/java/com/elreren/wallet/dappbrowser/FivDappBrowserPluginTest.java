/*
 * Exercises the FivDappBrowser plugin through bridge calls made on a fresh AppStart for each test.
 * After each call it inspects the dialog the plugin shows, that dialog's WebView and the scripts
 * evaluated in it, all through Robolectric shadows. The dApp page is played through act with
 * {"page": ...} lines, which invoke the page's FivDappAndroid.request interface.
 * ShadowDialog.getLatestDialog tracks the most recent dialog, so a new open replaces what it
 * returns.
 */
package com.elreren.wallet.dappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elreren.wallet.AppStart;
import com.elreren.wallet.stubs.ShadowPersonAtPrompt;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPersonAtPrompt.class)
public class FivDappBrowserPluginTest {
  private AppStart app;

  @Before
  public void launch() {
    app = AppStart.launch();
  }

  /**
   * Options use single quotes, which the lenient org.json parser accepts. The result is null if no
   * answer came.
   */
  private JSONObject browser(String method, String options) throws Exception {
    return app.call("FivDappBrowser", method, options);
  }

  /**
   * Only the last evaluated script is kept. Callers use this only while a browser dialog shows,
   * because dappWebView gives null otherwise.
   */
  private String pageScript() {
    return shadowOf(app.dappWebView()).getLastEvaluatedJavascript();
  }

  /**
   * Views are collected depth-first in layout order. The tests rely on the first TextView being
   * the Cerrar button.
   */
  private static List<TextView> textViews(Dialog dialog) {
    return AppStart.views(dialog.getWindow().getDecorView(), TextView.class);
  }

  private static List<String> texts(Dialog dialog) {
    return textViews(dialog).stream()
      .map(view -> view.getText().toString()).collect(Collectors.toList());
  }

  /**
   * A back press is a key-down followed by a key-up. Both are dispatched, and the test counts one
   * goBack per pair.
   */
  private static void pressBack(Dialog dialog) {
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void opensTheDappWithItsTitleAndTheProviderInjected() throws Exception {
    // The provider name is expected both in the dialog title and in the script evaluated in the
    // page.
    assertTrue(browser("open", "{'url':'https://app.example.org/swap','provider':'Test Wallet'}")
      .getJSONObject("data").getBoolean("opened"));

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof FivDappBrowserDialog && dialog.isShowing());
    assertEquals("https://app.example.org/swap", shadowOf(app.dappWebView()).getLastLoadedUrl());
    // The texts come in layout order: the close label first, then the title taken from the
    // provider.
    assertEquals(List.of("Cerrar", "Test Wallet"), texts(dialog));
    assertTrue(pageScript().contains("var providerName=\"Test Wallet\";"));
  }

  @Test
  public void onlyHttpsOrHttpOnALocalHostIsOpened() throws Exception {
    // Plain http on a public host is answered with an error, and no dialog is created.
    assertEquals("Solo se permiten dApps HTTPS o localhost.",
      browser("open", "{'url':'http://app.example.org'}").getJSONObject("error").getString("message"));
    assertTrue(ShadowDialog.getLatestDialog() == null);

    for (String url : new String[] { "http://localhost:8080/", "http://127.0.0.1", "http://wallet.local" }) {
      assertTrue(url, FivDappBrowserPlugin.isAllowedUrl(url));
    }
    for (String url : new String[] { "http://127.0.0.2", "file:///sdcard/dapp.html", "" }) {
      assertFalse(url, FivDappBrowserPlugin.isAllowedUrl(url));
    }
  }

  @Test
  public void aSecondOpenClosesTheFirstAndBackOrCerrarCloseIt() throws Exception {
    // Opening a second time closes the first dialog rather than stacking a second one on top of
    // it.
    browser("open", "{'url':'https://one.example.org','provider':'One'}");
    Dialog first = ShadowDialog.getLatestDialog();
    browser("open", "{'url':'https://two.example.org'}");
    Dialog second = ShadowDialog.getLatestDialog();
    assertFalse(first.isShowing());
    assertTrue(second.isShowing());
    // With no provider given, the title falls back to the wallet's own name.
    assertEquals(List.of("Cerrar", "FIV LATAM Wallet"), texts(second));

    WebView webView = app.dappWebView();
    // Two history entries let the WebView go back once. The first back press goes back inside the
    // page and leaves the dialog showing. With no earlier entry left, the second press closes the
    // dialog.
    shadowOf(webView).pushEntryToHistory("https://two.example.org");
    shadowOf(webView).pushEntryToHistory("https://two.example.org/next");
    pressBack(second);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(second.isShowing());
    pressBack(second);
    assertFalse(second.isShowing());

    browser("open", "{'url':'https://three.example.org'}");
    Dialog third = ShadowDialog.getLatestDialog();
    // Clicking the first TextView, the Cerrar button, closes the dialog.
    textViews(third).get(0).performClick();
    assertFalse(third.isShowing());
  }

  @Test
  public void thePageRequestReachesTheWebLayerWithNativeUrlOriginAndTitle() throws Exception {
    // The listener's callbackId is the call count at this moment. Every dappRequest event is later
    // answered under that id, which is how the request is found below.
    browser("addListener", "{'eventName':'dappRequest'}");
    String listener = String.valueOf(app.calls);
    browser("open", "{'url':'https://app.example.org:8443/swap'}");

    // The page claims another origin, but the event carries the WebView's URL and an origin built
    // from its scheme, host and port. Here the title equals that origin too.
    JSONObject request = AppStart.answer(app.act(
      "{'page':'{\"id\":\"r1\",\"method\":\"eth_accounts\",\"origin\":\"https://other.example\"}'}"), listener)
      .getJSONObject("data");
    assertEquals("r1", request.getString("id"));
    assertEquals("eth_accounts", request.getString("method"));
    assertEquals("https://app.example.org:8443/swap", request.getString("url"));
    assertEquals("https://app.example.org:8443", request.getString("origin"));
    assertEquals("https://app.example.org:8443", request.getString("title"));

    // Text that is not JSON is answered back to the page with a JSON-RPC error of code -32600.
    app.act("{'page':'not json'}");
    assertTrue(pageScript(), pageScript().contains("\"error\":{\"code\":-32600,"));
  }

  @Test
  public void theAnswerIsDeliveredToThePageAsAnEvent() throws Exception {
    browser("open", "{'url':'https://app.example.org'}");

    // The answer reaches the page as an elreren:wallet-response CustomEvent whose detail holds the
    // id and the result.
    assertTrue(browser("resolveRequest", "{'id':'r1','result':['0xabc']}").getJSONObject("data").getBoolean("ok"));
    assertEquals("window.dispatchEvent(new CustomEvent('elreren:wallet-response',"
      + "{detail:{\"id\":\"r1\",\"result\":[\"0xabc\"]}}));", pageScript());

    // When an error is given, the result is dropped and the detail carries only the id and the
    // error.
    browser("resolveRequest", "{'id':'r2','result':1,'error':{'code':4001}}");
    assertTrue(pageScript(), pageScript().contains("{\"id\":\"r2\",\"error\":{\"code\":4001}}"));

    // The person taps Cerrar while an answer is on its way to the page.
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The posted click runs on the main looper while act settles this call, so the dialog closes
    // while the answer is being delivered. The call still answers ok.
    new Handler(Looper.getMainLooper()).post(() -> textViews(dialog).get(0).performClick());
    assertTrue(browser("resolveRequest", "{'id':'r3','result':1}").getJSONObject("data").getBoolean("ok"));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void resolveRequestIsRejectedWithoutAnIdOrAnOpenBrowser() throws Exception {
    // With no browser open, resolveRequest is rejected before the id is even checked.
    assertEquals("No hay navegador dApp activo.",
      browser("resolveRequest", "{'id':'r1','result':1}").getJSONObject("error").getString("message"));

    browser("open", "{'url':'https://app.example.org'}");
    // Once a browser is open, a missing id is rejected on its own.
    assertEquals("Falta id de solicitud dApp.",
      browser("resolveRequest", "{'result':1}").getJSONObject("error").getString("message"));
  }
}
