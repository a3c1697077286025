/*
 * Exposes a Capacitor plugin that keeps at most one dApp browser dialog open and relays traffic
 * between it and the app's JavaScript. open checks the URL and, on the UI thread, replaces any
 * showing dialog with a new one. The dialog passes page requests to notifyDappRequest, which emits
 * them as dappRequest events. The app answers with resolveRequest, giving the request id and a
 * result or an error; this works only while a dialog is showing, so open must come first.
 */
package com.elreren.wallet.dappbrowser;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "FivDappBrowser")
public class FivDappBrowserPlugin extends Plugin {
  /**
   * Written on the UI thread by open and the dismiss listener, and read by resolveRequest on the
   * plugin call thread.
   */
  private FivDappBrowserDialog activeDialog;

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    if (!isAllowedUrl(url)) {
      call.reject("Solo se permiten dApps HTTPS o localhost.");
      return;
    }

    // Dialogs must be created and shown on the UI thread; the call resolves only after show.
    getActivity().runOnUiThread(() -> {
      if (activeDialog != null && activeDialog.isShowing()) {
        activeDialog.dismiss();
      }

      activeDialog = new FivDappBrowserDialog(
        getActivity(),
        this,
        url,
        call.getString("provider", "FIV LATAM Wallet")
      );
      // Solo se limpia si el dialogo cerrado sigue siendo el activo
      activeDialog.setOnDismissListener(dialog -> {
        if (activeDialog == dialog) {
          activeDialog = null;
        }
      });
      activeDialog.show();

      JSObject result = new JSObject();
      result.put("opened", true);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void resolveRequest(PluginCall call) {
    String id = call.getString("id", "");
    if (id.isEmpty()) {
      call.reject("Falta id de solicitud dApp.");
      return;
    }

    FivDappBrowserDialog dialog = activeDialog;
    if (dialog == null || !dialog.isShowing()) {
      call.reject("No hay navegador dApp activo.");
      return;
    }

    JSObject payload = new JSObject();
    payload.put("id", id);
    try {
      // When error is present it wins and any result is ignored; when neither is present the
      // result is null.
      if (call.getData().has("error")) {
        payload.put("error", call.getData().get("error"));
      } else {
        payload.put("result", call.getData().opt("result"));
      }
    } catch (JSONException exception) {
      call.reject("Respuesta dApp invalida.", exception);
      return;
    }

    dialog.deliverWalletResponse(payload);
    JSObject result = new JSObject();
    result.put("ok", true);
    call.resolve(result);
  }

  public void notifyDappRequest(@NonNull JSONObject payload) {
    try {
      // With false, an event fired while no listener is registered is dropped rather than kept.
      notifyListeners("dappRequest", JSObject.fromJSONObject(payload), false);
    } catch (JSONException ignored) {
      // El payload nativo se construye internamente; el fallo es un caso defensivo.
    }
  }

  static boolean isAllowedUrl(@Nullable String rawUrl) {
    if (rawUrl == null || rawUrl.trim().isEmpty()) {
      return false;
    }

    Uri uri = Uri.parse(rawUrl.trim());
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (scheme == null || host == null) {
      return false;
    }

    if ("https".equalsIgnoreCase(scheme)) {
      return true;
    }

    return "http".equalsIgnoreCase(scheme) && (
      "localhost".equalsIgnoreCase(host)
        || "127.0.0.1".equals(host)
        || host.endsWith(".local")
    );
  }
}
