/*
 * Exposes one call to the JavaScript side that resolves with the device's ANDROID_ID under "id". A
 * thrown exception or a null result becomes an empty string, so the call is never rejected.
 */
package br.com.pritetec.mobile;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Devolve o ANDROID_ID do aparelho (vazio se não for possível lê-lo).
 */
@CapacitorPlugin(name = "Aparelho")
public class AparelhoPlugin extends Plugin {

  @PluginMethod
  public void id(PluginCall call) {
    String androidId = "";
    try {
      androidId = Settings.Secure.getString(getContext().getContentResolver(),
          Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      androidId = "";
    }
    JSObject ret = new JSObject();
    ret.put("id", androidId == null ? "" : androidId);
    call.resolve(ret);
  }
}
