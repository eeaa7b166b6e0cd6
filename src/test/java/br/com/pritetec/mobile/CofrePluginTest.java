/*
 * Exercises the Cofre plugin, which keeps one string behind the biometric prompt, using
 * Robolectric's biometric shadows and a key store provider installed for the tests. salvar and ler
 * reply only after the prompt is answered. So comPrompt sends the call, runs the loopers until the
 * prompt shows, lets the test answer it, and then waits for the reply. The tests cover the reasons
 * given for unavailability, that the saved value is not stored in readable form, and how cancel,
 * lockout, an empty store and apagar are reported.
 */
package br.com.pritetec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import keystore.ProvedorAndroidKeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class CofrePluginTest {

  /**
   * The accented and other non-ASCII characters check that the value comes back unchanged after
   * being encrypted and decrypted as UTF-8.
   */
  private static final String LOGIN = "joão.araújo@pritetec:senha-ç";
  private Ponte ponte;

  @Before
  public void abrir() {
    // The provider is installed before Ponte starts the activity, so it is already there when the
    // plugins load.
    ProvedorAndroidKeyStore.instalar();
    ponte = new Ponte();
  }

  private ShadowBiometricManager biometria() {
    return Shadow.extract(ponte.atividade.getSystemService(BiometricManager.class));
  }

  private JSONObject disponivel() throws Exception {
    return ponte.chamar("Cofre", "disponivel").getJSONObject("data");
  }

  /** Calls a method that shows the prompt, answers the prompt, and returns the reply. */
  private JSONObject comPrompt(String metodo, JSONObject opcoes, Runnable usuario)
      throws Exception {
    String id = ponte.enviar("Cofre", metodo, opcoes);
    // rodar lets the call reach the plugin and show the prompt. Without it, ShadowBiometricPrompt
    // would have no current session for the test to answer.
    ponte.rodar();
    usuario.run();
    return ponte.resposta(id);
  }

  private void salvar() throws Exception {
    JSONObject r = comPrompt("salvar", new JSONObject().put("valor", LOGIN),
        ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    assertTrue(r.toString(), r.getBoolean("success"));
  }

  @Test
  public void disponivelDizOMotivoEOQueEstaSalvo() throws Exception {
    JSONObject d = disponivel();
    assertTrue(d.getBoolean("disponivel"));
    assertEquals("", d.getString("motivo"));
    assertFalse(d.getBoolean("salvo"));

    salvar();
    assertTrue(disponivel().getBoolean("salvo"));

    // With no fingerprint or face enrolled, disponivel turns false and the reason asks the user to
    // enrol one.
    biometria().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    d = disponivel();
    assertFalse(d.getBoolean("disponivel"));
    assertEquals("Cadastre uma digital ou o rosto nas configurações do celular.",
        d.getString("motivo"));

    // Authenticator type 0 together with canAuthenticate false is reported as a phone without a
    // biometric reader.
    biometria().setAuthenticatorType(0);
    biometria().setCanAuthenticate(false);
    assertEquals("Este celular não tem leitor de biometria.", disponivel().getString("motivo"));
  }

  @Test
  public void salvaCifradoELeDepoisDoPrompt() throws Exception {
    salvar();
    // The test expects the value under key "dados" in the private preferences file
    // "pritetec_cofre", stored as Base64.
    String guardado = ponte.atividade.getSharedPreferences("pritetec_cofre", Context.MODE_PRIVATE)
        .getString("dados", "");
    // Neither the stored text nor its Base64-decoded bytes may equal the login.
    assertFalse(guardado.contains(LOGIN));
    assertNotEquals(LOGIN, new String(Base64.decode(guardado, Base64.NO_WRAP),
        StandardCharsets.UTF_8));

    JSONObject r = comPrompt("ler", new JSONObject(),
        ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    assertEquals(LOGIN, r.getJSONObject("data").getString("valor"));
  }

  @Test
  public void lerSemNadaSalvoRecusaAntesDoPrompt() throws Exception {
    // With nothing saved, ler replies VAZIO at once, and no prompt is shown.
    JSONObject r = ponte.chamar("Cofre", "ler");
    assertEquals("VAZIO", Ponte.codigo(r));
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test
  public void errosDoPromptRecusam() throws Exception {
    JSONObject opcoes = new JSONObject().put("valor", LOGIN);
    JSONObject r = comPrompt("salvar", opcoes, () -> ShadowBiometricPrompt
        .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x"));
    // Cancelling gives CANCELADO. Other prompt errors come back as ERRO_ followed by the error
    // code, which is 7 for lockout.
    assertEquals("CANCELADO", Ponte.codigo(r));

    r = comPrompt("salvar", opcoes, () -> ShadowBiometricPrompt
        .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "x"));
    assertEquals("ERRO_7", Ponte.codigo(r));
    // A failed prompt leaves nothing saved.
    assertFalse(disponivel().getBoolean("salvo"));
  }

  @Test
  public void apagarEsqueceOLogin() throws Exception {
    salvar();
    // apagar needs no prompt. Afterwards ler behaves as on an empty store.
    assertTrue(ponte.chamar("Cofre", "apagar").getBoolean("success"));
    assertEquals("VAZIO", Ponte.codigo(ponte.chamar("Cofre", "ler")));
    assertFalse(disponivel().getBoolean("salvo"));
  }
}
