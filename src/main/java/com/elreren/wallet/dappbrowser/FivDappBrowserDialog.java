/*
 * Shows a full-screen dialog whose WebView loads an allowed dApp page and injects a JavaScript
 * wallet provider into each finished page. The page's provider calls reach NativeDappBridge
 * through the JavaScript interface; it stamps native url, origin and title on them and hands them
 * to the plugin's notifyDappRequest. Answers come back through deliverWalletResponse, which fires
 * an elreren:wallet-response event that the script matches by id to a pending promise. onCreate
 * must build the layout before configuring the WebView, because configuration reads the webView
 * field. dismiss destroys and nulls that field, so each later use checks it for null.
 */
package com.elreren.wallet.dappbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FivDappBrowserDialog extends Dialog {
  private final FivDappBrowserPlugin plugin;
  private final String startUrl;
  /**
   * Never null or blank after construction; shown as the toolbar title until the page reports its
   * own, and passed into the injected script.
   */
  private final String providerName;

  /**
   * Created in buildLayout and set to null by dismiss, so every later reader must handle null.
   */
  private WebView webView;
  private TextView titleView;
  /** The page's URL as the WebView last reported it on the UI thread, for the bridge's thread. */
  private volatile String pageUrl;

  public FivDappBrowserDialog(
    @NonNull Activity activity,
    @NonNull FivDappBrowserPlugin plugin,
    @NonNull String startUrl,
    @Nullable String providerName
  ) {
    super(activity);
    this.plugin = plugin;
    this.startUrl = startUrl;
    // A null name or one that is only whitespace, such as "  ", falls back to the default name.
    this.providerName = providerName == null || providerName.trim().isEmpty()
      ? "FIV LATAM Wallet"
      : providerName;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // buildLayout creates webView, so it must run before configureWebView, which dereferences it.
    buildLayout();
    configureWebView();
    configureWindow();

    setOnKeyListener((dialog, keyCode, event) -> {
      // Only ACTION_UP is handled, so a single press goes back one page. With no history the
      // listener returns false and the dialog's default back handling applies.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView != null && webView.canGoBack()) {
        webView.goBack();
        return true;
      }

      return false;
    });

    // Checked again here so the dialog never loads a start URL that fails isAllowedUrl, whoever
    // constructed it.
    if (FivDappBrowserPlugin.isAllowedUrl(startUrl)) {
      webView.loadUrl(startUrl);
    } else {
      dismiss();
    }
  }

  @Override
  public void show() {
    super.show();
    // onCreate runs only once, inside the first super.show; repeating configureWindow here also
    // covers later show calls.
    configureWindow();
  }

  @Override
  public void dismiss() {
    // The interface is removed and the WebView destroyed before super.dismiss. Nulling the field
    // makes pending posted scripts, injectProvider and the bridge see a closed dialog.
    if (webView != null) {
      webView.removeJavascriptInterface("FivDappAndroid");
      webView.destroy();
      webView = null;
    }

    super.dismiss();
  }

  private void configureWindow() {
    Window window = getWindow();
    if (window == null) {
      return;
    }

    // A transparent background with MATCH_PARENT in both directions lets the root layout fill the
    // screen instead of the default dialog frame.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
  }

  private void buildLayout() {
    LinearLayout root = new LinearLayout(getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(5, 7, 12));

    LinearLayout toolbar = new LinearLayout(getContext());
    toolbar.setOrientation(LinearLayout.HORIZONTAL);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(18, 14, 18, 14);
    toolbar.setBackgroundColor(Color.rgb(10, 13, 19));

    Button closeButton = new Button(getContext());
    closeButton.setText("Cerrar");
    closeButton.setOnClickListener(view -> dismiss());
    toolbar.addView(closeButton, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    titleView = new TextView(getContext());
    titleView.setText(providerName);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(16);
    titleView.setSingleLine(true);
    titleView.setPadding(18, 0, 0, 0);
    // Width 0 with weight 1 gives the title all toolbar width left after the close button; the
    // single line keeps long page titles from growing the toolbar.
    toolbar.addView(titleView, new LinearLayout.LayoutParams(
      0,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      1
    ));

    webView = new WebView(getContext());

    root.addView(toolbar, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    // Height 0 with weight 1 makes the WebView take all height below the toolbar.
    root.addView(webView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      0,
      1
    ));

    setContentView(root);
  }

  @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // File and content access and script-opened windows are turned off; only the bridge interface
    // added below is exposed to the page.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }

    // The name must match window.FivDappAndroid in the injected script and the name removed in
    // dismiss.
    webView.addJavascriptInterface(new NativeDappBridge(), "FivDappAndroid");
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        if (title != null && !title.trim().isEmpty()) {
          // A page title replaces the provider name; blank titles are ignored, so the previous
          // text stays.
          titleView.setText(title);
        }
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !FivDappBrowserPlugin.isAllowedUrl(url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !FivDappBrowserPlugin.isAllowedUrl(request.getUrl().toString());
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Runs on the UI thread for each history entry, including in-page URL changes; the bridge
        // reads the result from its own thread.
        pageUrl = url;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Runs on every finished page. The script's isElreRen check makes a second run on the
        // same document do nothing.
        injectProvider();
      }
    });
  }

  private void injectProvider() {
    if (webView == null) {
      return;
    }

    // The script's return value is not needed, so no callback is passed.
    webView.evaluateJavascript(buildProviderScript(providerName), null);
  }

  /**
   * The payload holds an id plus either result or error. Its JSON text is spliced in as an object
   * literal: {"id":"a","result":["0x1"]} becomes new
   * CustomEvent(...,{detail:{"id":"a","result":["0x1"]}}), and the script resolves the promise
   * stored under "a".
   */
  public void deliverWalletResponse(@Nullable JSONObject payload) {
    WebView view = webView;
    if (view == null || payload == null) {
      return;
    }

    // Posted to the WebView's thread, because evaluateJavascript must run there and callers may be
    // on other threads. The dialog may be dismissed before it runs.
    view.post(() -> {
      // The field is read again rather than the captured view, because dismiss may have run
      // between post and execution.
      if (webView == null) {
        return;
      }

      String script = "window.dispatchEvent(new CustomEvent('elreren:wallet-response',{detail:"
        + payload.toString()
        + "}));";
      webView.evaluateJavascript(script, null);
    });
  }

  /**
   * A null or empty id is replaced with a random UUID. The script ignores responses whose id has
   * no pending callback, so such an error reaches no promise. A JSONException is dropped and
   * nothing is sent.
   */
  private void deliverError(@Nullable String id, int code, @NonNull String message) {
    try {
      JSONObject error = new JSONObject();
      error.put("code", code);
      error.put("message", message);

      JSONObject payload = new JSONObject();
      payload.put("id", id == null || id.isEmpty() ? UUID.randomUUID().toString() : id);
      payload.put("error", error);
      deliverWalletResponse(payload);
    } catch (JSONException ignored) {
    }
  }

  private static String getOrigin(@Nullable String rawUrl) {
    Uri uri = Uri.parse(rawUrl);
    String scheme = uri.getScheme();
    String host = uri.getHost();
    int port = uri.getPort();
    if (scheme == null || host == null) {
      return "dapp://unknown";
    }

    String origin = scheme + "://" + host;
    if (port > 0) {
      origin += ":" + port;
    }

    return origin;
  }

  /**
   * JSONObject.quote returns a double-quoted, escaped literal that is valid JavaScript, so the
   * name cannot break out of the script; null becomes an empty literal.
   */
  private static String jsQuote(@Nullable String value) {
    return JSONObject.quote(value == null ? "" : value);
  }

  /**
   * The script returns early if a provider with isElreRen already exists. Each request gets an id,
   * stores its resolve and reject under that id, and calls the native bridge. A synchronous bridge
   * failure rejects with -32603, and after 120000 ms an unanswered call rejects with -32000. Array
   * results of eth_requestAccounts or eth_accounts set selectedAddress to the first entry and emit
   * accountsChanged.
   */
  private static String buildProviderScript(@Nullable String providerName) {
    // The provider becomes window.ethereum when none exists, is otherwise appended to
    // window.ethereum.providers, and is announced through the EIP-6963 event both at once and on
    // each requestProvider event.
    return "(function(){\n"
      + "if(window.elreRenWallet&&window.elreRenWallet.isElreRen)return;\n"
      + "var providerName="
      + jsQuote(providerName == null ? "FIV LATAM Wallet" : providerName)
      + ";\n"
      + "var callbacks={};var listeners={};var selectedAddress=null;\n"
      + "function emit(event,payload){(listeners[event]||[]).slice().forEach(function(fn){try{fn(payload);}catch(e){}});}\n"
      + "function request(args){\n"
      + " if(!args||!args.method)return Promise.reject({code:-32600,message:'Metodo requerido'});\n"
      + " var id='fiv_'+Date.now()+'_'+Math.random().toString(16).slice(2);\n"
      + " var payload={id:id,origin:location.origin,url:location.href,title:document.title,method:String(args.method),params:Array.isArray(args.params)?args.params:[]};\n"
      + " return new Promise(function(resolve,reject){\n"
      + "  callbacks[id]={resolve:resolve,reject:reject};\n"
      + "  try{window.FivDappAndroid.request(JSON.stringify(payload));}catch(error){delete callbacks[id];reject({code:-32603,message:error&&error.message?error.message:'Bridge nativo no disponible'});}\n"
      + "  setTimeout(function(){if(callbacks[id]){delete callbacks[id];reject({code:-32000,message:'Tiempo de espera agotado'});}},120000);\n"
      + " }).then(function(result){if((args.method==='eth_requestAccounts'||args.method==='eth_accounts')&&Array.isArray(result)){selectedAddress=result[0]||null;emit('accountsChanged',result);}return result;});\n"
      + "}\n"
      + "window.addEventListener('elreren:wallet-response',function(event){\n"
      + " var detail=event.detail||{};var cb=callbacks[detail.id];if(!cb)return;delete callbacks[detail.id];\n"
      + " if(detail.error)cb.reject(detail.error);else cb.resolve(detail.result);\n"
      + "});\n"
      + "var provider={isElreRen:true,isMetaMask:false,request:request,enable:function(){return request({method:'eth_requestAccounts'});},on:function(event,fn){listeners[event]=listeners[event]||[];listeners[event].push(fn);return provider;},removeListener:function(event,fn){listeners[event]=(listeners[event]||[]).filter(function(item){return item!==fn;});return provider;},send:function(methodOrPayload,params){if(typeof methodOrPayload==='string')return request({method:methodOrPayload,params:params||[]});return request(methodOrPayload||{});},sendAsync:function(payload,cb){request(payload||{}).then(function(result){cb&&cb(null,{id:payload&&payload.id,jsonrpc:'2.0',result:result});}).catch(function(error){cb&&cb(error);});}};\n"
      + "Object.defineProperty(provider,'selectedAddress',{get:function(){return selectedAddress;}});\n"
      + "window.elreRenWallet=provider;\n"
      + "try{if(!window.ethereum){window.ethereum=provider;}else if(Array.isArray(window.ethereum.providers)){window.ethereum.providers.push(provider);}else{window.ethereum.providers=[window.ethereum,provider];}}catch(e){}\n"
      + "function announce(){var detail={info:{uuid:'fiv-latam-wallet-mobile',name:providerName,icon:'',rdns:'com.elreren.wallet'},provider:provider};window.dispatchEvent(new CustomEvent('eip6963:announceProvider',{detail:detail}));}\n"
      + "window.addEventListener('eip6963:requestProvider',announce);announce();\n"
      + "})();";
  }

  /**
   * Methods of a JavaScript interface run on a WebView background thread rather than the UI
   * thread, which is why the URL is taken from the volatile pageUrl.
   */
  private class NativeDappBridge {
    @JavascriptInterface
    public void request(@Nullable String payload) {
      try {
        // A null payload is treated as an empty object, which then only gains the fields added
        // below.
        JSONObject json = new JSONObject(payload == null ? "{}" : payload);
        if (!json.has("id")) {
          json.put("id", UUID.randomUUID().toString());
        }

        // After dismiss the field is null and the start URL stands in. The url, origin and title
        // the page sent are overwritten with native values, and title is set to the origin.
        String currentUrl = webView != null ? pageUrl : startUrl;
        String origin = getOrigin(currentUrl);
        json.put("url", currentUrl);
        json.put("origin", origin);
        json.put("title", origin);
        plugin.notifyDappRequest(json);
      } catch (JSONException exception) {
        // Unparseable JSON has no usable id, so the error goes out with an empty id and is given a
        // random one.
        deliverError("", -32600, "Solicitud dApp invalida.");
      }
    }
  }
}
