/*
 * Keeps one login string encrypted with AES-GCM under a Keystore key that works only after a
 * biometric prompt, or a device credential from API 30. salvar and ler build a Cipher and pass it
 * to autenticar. autenticar shows the prompt on the UI thread and gives the unlocked cipher to a
 * callback, which writes or reads the Base64 ciphertext and IV in private SharedPreferences. The
 * key is created on the first save, and a key reported as permanently invalidated makes apagarTudo
 * drop both the key and the data.
 */
package br.com.pritetec.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cofre do celular: guarda o login criptografado com uma chave AES gerada
 * dentro do Android Keystore. A chave exige autenticação biométrica para ser
 * usada e deixa de valer se o cadastro de digitais/rosto mudar.
 */
@CapacitorPlugin(name = "Cofre")
public class CofrePlugin extends Plugin {

  private static final String ALIAS = "pritetec_login_salvo";
  private static final String PREFS = "pritetec_cofre";

  /**
   * Must match the auth types the key accepts, which chave sets only from API 30.
   */
  private int autenticadores() {
    if (Build.VERSION.SDK_INT >= 30) {
      return BiometricManager.Authenticators.BIOMETRIC_STRONG
          | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }
    return BiometricManager.Authenticators.BIOMETRIC_STRONG;
  }

  /**
   * Diz se a biometria está disponível (e por que não, se for o caso) e se
   * já existe um login salvo.
   */
  @PluginMethod
  public void disponivel(PluginCall call) {
    BiometricManager bm = BiometricManager.from(getContext());
    int status = bm.canAuthenticate(autenticadores());
    JSObject ret = new JSObject();
    ret.put("disponivel", status == BiometricManager.BIOMETRIC_SUCCESS);
    // Only the no-enrollment and no-hardware statuses get their own text; every other failure
    // shares a generic message, and success gives an empty reason.
    ret.put("motivo", status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ? "Cadastre uma digital ou o rosto nas configurações do celular."
        : status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
            ? "Este celular não tem leitor de biometria."
            : status == BiometricManager.BIOMETRIC_SUCCESS ? "" : "Biometria indisponível no momento.");
    // Reports only whether ciphertext is stored, not whether the key still exists or is still
    // valid.
    ret.put("salvo", prefs().contains("dados"));
    call.resolve(ret);
  }

  @PluginMethod
  public void salvar(PluginCall call) {
    String valor = call.getString("valor", "");
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // chave(true) creates the key on first use. A key invalidated by a new biometric enrollment
      // throws at init, which is why the first catch below wipes everything.
      cipher.init(Cipher.ENCRYPT_MODE, chave(true));
      autenticar(call, cipher, "Salvar login neste celular",
          "Confirme com sua digital ou rosto", cifra -> {
            // In encrypt mode GCM generates a fresh IV at init. That IV is read back with getIV
            // and stored beside the ciphertext, which carries the authentication tag at its end.
            byte[] cifrado = cifra.doFinal(valor.getBytes(StandardCharsets.UTF_8));
            prefs().edit()
                .putString("dados", Base64.encodeToString(cifrado, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cifra.getIV(), Base64.NO_WRAP))
                .apply();
            call.resolve();
          });
    } catch (KeyPermanentlyInvalidatedException e) {
      apagarTudo();
      call.reject("A biometria do celular mudou. Tente salvar de novo.", "INVALIDADA");
    } catch (Exception e) {
      call.reject("Não foi possível usar o cofre do celular: " + e.getMessage(), "ERRO");
    }
  }

  @PluginMethod
  public void ler(PluginCall call) {
    SharedPreferences prefs = prefs();
    // With no stored data the call is rejected before any prompt appears.
    if (!prefs.contains("dados")) {
      call.reject("Nenhum login salvo neste celular.", "VAZIO");
      return;
    }
    try {
      byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // chave(false) never creates a key; a missing key throws IllegalStateException, which is
      // reported as ERRO.
      cipher.init(Cipher.DECRYPT_MODE, chave(false), new GCMParameterSpec(128, iv));
      autenticar(call, cipher, "Entrar no PriteTec", "Use sua digital ou rosto", cifra -> {
        // doFinal also checks the GCM tag, so altered or mismatched data throws and ends in the
        // callback's ERRO rejection.
        byte[] texto = cifra.doFinal(
            Base64.decode(prefs.getString("dados", ""), Base64.NO_WRAP));
        JSObject ret = new JSObject();
        ret.put("valor", new String(texto, StandardCharsets.UTF_8));
        call.resolve(ret);
      });
    } catch (KeyPermanentlyInvalidatedException e) {
      apagarTudo();
      call.reject("Uma biometria nova foi cadastrada no celular: por segurança, "
          + "entre com a senha e salve o login de novo.", "INVALIDADA");
    } catch (Exception e) {
      call.reject("Não foi possível abrir o login salvo: " + e.getMessage(), "ERRO");
    }
  }

  @PluginMethod
  public void apagar(PluginCall call) {
    apagarTudo();
    call.resolve();
  }

  // --- autenticação biométrica ---

  private interface Depois {
    /**
     * Called with the unlocked cipher after a successful prompt; anything it throws becomes an
     * ERRO rejection.
     */
    void com(Cipher cifra) throws Exception;
  }

  /**
   * BiometricPrompt needs a FragmentActivity and has to be created and shown on the main thread,
   * so the setup is posted there; its callbacks also run on the main executor.
   */
  private void autenticar(PluginCall call, Cipher cipher, String titulo, String sub, Depois depois) {
    FragmentActivity activity = getActivity();
    activity.runOnUiThread(() -> {
      BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(titulo)
          .setSubtitle(sub)
          .setAllowedAuthenticators(autenticadores());
      if (Build.VERSION.SDK_INT < 30) {
        // sem PIN do celular junto: o usuário precisa de um botão para sair
        info.setNegativeButtonText("Cancelar");
      }
      BiometricPrompt prompt = new BiometricPrompt(activity,
          ContextCompat.getMainExecutor(getContext()),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              try {
                // Prefers the cipher returned through the CryptoObject and falls back to the
                // instance passed in.
                Cipher usado = result.getCryptoObject() != null
                    && result.getCryptoObject().getCipher() != null
                    ? result.getCryptoObject().getCipher() : cipher;
                depois.com(usado);
              } catch (Exception e) {
                call.reject("Falha ao proteger/abrir o login salvo: " + e.getMessage(), "ERRO");
              }
            }

            @Override
            public void onAuthenticationError(int codigo, CharSequence msg) {
              // User cancellation and the Cancelar button map to CANCELADO; any other code passes
              // through, so code 7 gives ERRO_7.
              boolean cancelado = codigo == BiometricPrompt.ERROR_USER_CANCELED
                  || codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
              call.reject(msg.toString(), cancelado ? "CANCELADO" : "ERRO_" + codigo);
            }
          });
      // Wrapping the cipher in a CryptoObject is what unlocks the auth-bound key for this single
      // operation.
      prompt.authenticate(info.build(), new BiometricPrompt.CryptoObject(cipher));
    });
  }

  // --- chave no Android Keystore ---

  private SecretKey chave(boolean criar) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // An existing key is reused whatever the criar flag says.
    if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
    if (!criar) throw new IllegalStateException("chave ausente");

    KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(true)
        // se o cadastro de digitais mudar, a chave deixa de valer
        .setInvalidatedByBiometricEnrollment(true);
    if (Build.VERSION.SDK_INT >= 30) {
      // A timeout of 0 makes every use need its own authentication, and the device credential is
      // accepted too, matching autenticadores.
      spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG
          | KeyProperties.AUTH_DEVICE_CREDENTIAL);
    }
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    gen.init(spec.build());
    return gen.generateKey();
  }

  private void apagarTudo() {
    // Clears both stored values first, and errors while deleting the key are ignored so apagar
    // still resolves.
    prefs().edit().clear().apply();
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
    } catch (Exception ignorar) { }
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
