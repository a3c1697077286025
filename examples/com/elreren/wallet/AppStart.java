package com.elreren.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elreren.wallet.stubs.AndroidKeyStoreStandIn;
import com.elreren.wallet.stubs.ShadowPersonAtPrompt;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app under Robolectric, its host here, and plays the other actors. Each line
 * of the input file is one of:
 * - a message as Capacitor's web layer posts it to the androidBridge interface;
 * - {"user":"succeed"}, {"user":"cancel"} or {"user":"<sensor error code>"}: the person at a showing
 *   biometric prompt;
 * - {"page":"<json text>"}: the open dApp page's script calling window.FivDappAndroid.request.
 * It prints every answer the bridge sends back, and what the dApp WebView is given.
 *
 * mvn -q test-compile exec:exec@start -Dinput=examples/start.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPersonAtPrompt.class)
public class AppStart {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  public MainActivity activity;
  public Bridge bridge;
  private final Map<String, Object> seen = new HashMap<>();
  /** How many calls were made through call(); each one's callbackId is its number. */
  public int calls;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(AppStart.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    AppStart app = launch();
    System.out.println("started: FLAG_SECURE " + ((app.activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_SECURE) != 0));
    System.out.println("theme after the splash: " + app.activity.getResources().getResourceEntryName(
      shadowOf(app.activity).callGetThemeResId()));
    System.out.println("plugins: " + app.bridge.getPlugin("FivDappBrowser").getId() + ", "
      + app.bridge.getPlugin("FivPushPrivacy").getId() + ", " + app.bridge.getPlugin("FivSecureVault").getId());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      if (!line.isBlank()) {
        System.out.println("> " + line);
        app.act(line).forEach(output -> System.out.println("< " + output));
      }
    }
  }

  /** The device as the harness sets it up, then the app as the launcher starts it. */
  public static AppStart launch() {
    Context context = RuntimeEnvironment.getApplication();
    AndroidKeyStoreStandIn.install();
    shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Robolectric creates no manifest providers: the system would create this one before the app.
    // Firebase's static instances would outlive the previous test's application.
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class);

    AppStart app = new AppStart();
    app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    app.bridge = app.activity.getBridge();
    app.collect(new ArrayList<>());
    return app;
  }

  /** One input line, played by its actor; returns what the WebViews were given meanwhile. */
  public List<String> act(String line) throws Exception {
    JSONObject input = new JSONObject(line);
    List<String> output = new ArrayList<>();
    if (input.has("user")) {
      ShadowPersonAtPrompt.answer(input.getString("user"));
    } else if (input.has("page")) {
      Object page = shadowOf(dappWebView()).getJavascriptInterface("FivDappAndroid");
      Method request = page.getClass().getMethod("request", String.class);
      request.setAccessible(true);
      request.invoke(page, input.getString("page"));
    } else {
      ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(line);
    }
    settle(output);
    String id = input.optString("callbackId", null);
    // Firebase answers from its own threads: a message waits until it is answered, or waits on the
    // person at the prompt or, as a listener, on later events.
    for (int waited = 0; id != null && answer(output, id) == null && !ShadowPersonAtPrompt.isShowing()
      && bridge.getSavedCall(id) == null && waited < 10_000; waited += 10) {
      Thread.sleep(10);
      settle(output);
    }
    return output;
  }

  /** Posts a message as the web layer does and returns the bridge's answer to it, if any came. */
  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    String id = String.valueOf(++calls);
    return answer(act("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
      + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}"), id);
  }

  /** The answer to a call among what the app's WebView was given. */
  public static JSONObject answer(List<String> output, String callbackId) throws JSONException {
    for (String script : output) {
      if (script.startsWith(FROM_NATIVE)) {
        JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) {
          return answer;
        }
      }
    }
    return null;
  }

  /** Runs the bridge's thread and the main looper until both are idle. */
  private void settle(List<String> output) throws InterruptedException {
    CountDownLatch bridgeIdle = new CountDownLatch(1);
    bridge.execute(bridgeIdle::countDown);
    bridgeIdle.await(10, TimeUnit.SECONDS);
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      collect(output);
    }
    collect(output);
  }

  /** What the app's and the dApp's WebViews were given since the last look. */
  private void collect(List<String> output) {
    String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    if (script != null && seen.put("app script", script) != script) {
      output.add(script);
    }
    WebView dapp = dappWebView();
    if (dapp == null) {
      return;
    }
    String url = shadowOf(dapp).getLastLoadedUrl();
    if (url != null && seen.put("dApp url", url) != url) {
      output.add("dApp loads " + url);
      // Plays the WebView engine: the page's URL is committed, then the page finished loading.
      shadowOf(dapp).getWebViewClient().doUpdateVisitedHistory(dapp, url, false);
      shadowOf(dapp).getWebViewClient().onPageFinished(dapp, url);
    }
    script = shadowOf(dapp).getLastEvaluatedJavascript();
    if (script != null && seen.put("dApp script", script) != script) {
      output.add("dApp runs " + (script.contains("\n") ? script.substring(0, script.indexOf('\n')) + "…" : script));
    }
  }

  /** The WebView of the showing dApp browser, if one shows. */
  public WebView dappWebView() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? views(dialog.getWindow().getDecorView(), WebView.class).get(0) : null;
  }

  /** The views of a type in a view tree, in layout order. */
  public static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    }
    return found;
  }
}
