package br.com.pritetec.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Abre o app web no bridge do Capacitor com os plugins próprios do app registrados.
 */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Capacitor loads no app plugin by itself: each one is registered before the bridge starts.
    registerPlugin(AparelhoPlugin.class);
    registerPlugin(AtualizadorPlugin.class);
    registerPlugin(CofrePlugin.class);
    registerPlugin(VozContinuaPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
