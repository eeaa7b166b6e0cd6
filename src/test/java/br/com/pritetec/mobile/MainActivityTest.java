/*
 * Checks through Ponte that MainActivity's bridge exposes the four app plugins by name. It also
 * checks that Aparelho's id call returns the device's ANDROID_ID, and returns an empty string
 * instead of null when none is set.
 */
package br.com.pritetec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void abreOBridgeComOsQuatroPlugins() {
    // getPlugin looks plugins up by their registered names, which are the names the web side
    // calls.
    Bridge bridge = new Ponte().atividade.getBridge();
    for (String plugin : new String[] {"Aparelho", "Atualizador", "Cofre", "VozContinua"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
  }

  @Test
  public void aparelhoDevolveOAndroidId() throws Exception {
    Ponte ponte = new Ponte();
    // The value is set before the call, and the test expects id to return it unchanged.
    Settings.Secure.putString(ponte.atividade.getContentResolver(), Settings.Secure.ANDROID_ID,
        "a1b2c3d4e5f60718");
    JSONObject r = ponte.chamar("Aparelho", "id");
    assertTrue(r.getBoolean("success"));
    assertEquals("a1b2c3d4e5f60718", r.getJSONObject("data").getString("id"));
  }

  @Test
  public void aparelhoSemIdDevolveVazio() throws Exception {
    Ponte ponte = new Ponte();
    // Writing null clears the setting. The call must still succeed, with id "".
    Settings.Secure.putString(ponte.atividade.getContentResolver(), Settings.Secure.ANDROID_ID,
        null);
    JSONObject r = ponte.chamar("Aparelho", "id");
    assertTrue(r.getBoolean("success"));
    assertEquals("", r.getJSONObject("data").getString("id"));
  }
}
