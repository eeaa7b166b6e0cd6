package br.com.pritetec.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and talks to its bridge the way the JavaScript side does: a message
 * {callbackId, pluginId, methodName, options} posted to the "androidBridge" interface, and the
 * replies and events read from the scripts that the WebView is handed.
 */
class Ponte {

  /** Keeps every script the WebView evaluates; Robolectric's own shadow keeps only the last. */
  @Implements(WebView.class)
  public static class Gravador extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** How the bridge hands a reply or an event to the WebView. */
  private static final String RESPOSTA = "window.Capacitor.fromNative(";

  final MainActivity atividade;
  private final MessageHandler bridge;
  private int chamadas = 0;

  Ponte() {
    Gravador.scripts.clear();
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webview);
    atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (MessageHandler) shadowOf(atividade.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
  }

  /** Posts a call and returns its callbackId at once. */
  String enviar(String plugin, String metodo, JSONObject opcoes) throws Exception {
    String id = String.valueOf(++chamadas);
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", metodo).put("options", opcoes).toString());
    return id;
  }

  /** Calls and waits for the reply: {success, data} or {success:false, error:{message, code}}. */
  JSONObject chamar(String plugin, String metodo, JSONObject opcoes) throws Exception {
    return resposta(enviar(plugin, metodo, opcoes));
  }

  JSONObject chamar(String plugin, String metodo) throws Exception {
    return chamar(plugin, metodo, new JSONObject());
  }

  /** The code of a rejected call's reply. */
  static String codigo(JSONObject resposta) throws Exception {
    return resposta.getJSONObject("error").getString("code");
  }

  /** Starts listening to an event; its data are read with eventos(). */
  String ouvir(String plugin, String evento) throws Exception {
    return enviar(plugin, "addListener", new JSONObject().put("eventName", evento));
  }

  JSONObject resposta(String id) throws Exception {
    for (int i = 0; i < 1000; i++) {
      rodar();
      List<JSONObject> r = recebidas(id);
      if (!r.isEmpty()) return r.get(0);
      Thread.sleep(10);
    }
    fail("no reply to call " + id);
    return null;
  }

  boolean respondeu(String id) throws Exception {
    rodar();
    return !recebidas(id).isEmpty();
  }

  List<JSONObject> eventos(String ouvinte) throws Exception {
    rodar();
    List<JSONObject> dados = new ArrayList<>();
    for (JSONObject r : recebidas(ouvinte)) dados.add(r.getJSONObject("data"));
    return dados;
  }

  /** Runs what the plugins' thread and the main thread have due now. */
  void rodar() {
    for (int i = 0; i < 3; i++) {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != Looper.getMainLooper()) shadowOf(l).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static List<JSONObject> recebidas(String id) throws Exception {
    List<JSONObject> r = new ArrayList<>();
    for (String s : Gravador.scripts) {
      if (!s.startsWith(RESPOSTA)) continue;
      JSONObject m = new JSONObject(s.substring(RESPOSTA.length(), s.length() - 1));
      if (id.equals(m.getString("callbackId"))) r.add(m);
    }
    return r;
  }
}
