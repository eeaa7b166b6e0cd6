/*
 * STAND-IN for the phone's Android Keystore, which the host here (Robolectric) lacks. It is a JCA
 * provider named "AndroidKeyStore" with only what CofrePlugin calls: a KeyStore that keeps secret
 * keys by alias (load(null), containsAlias, getKey, deleteEntry) and an AES KeyGenerator that takes
 * the alias and the key size from a KeyGenParameterSpec and keeps the new key under that alias.
 * The keys are real AES keys, held in memory; no user authentication is enforced here. The tests
 * install it; the app on a phone uses the real keystore.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class ProvedorAndroidKeyStore extends Provider {

  private static final Map<String, SecretKey> chaves = new ConcurrentHashMap<>();

  public ProvedorAndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Loja.class.getName());
    put("KeyGenerator.AES", GeradorAes.class.getName());
  }

  /** Registers the provider, empty, with this sandbox's classes. */
  public static void instalar() {
    chaves.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new ProvedorAndroidKeyStore());
  }

  public static final class Loja extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] senha) { }
    @Override public boolean engineContainsAlias(String alias) { return chaves.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] senha) { return chaves.get(alias); }
    @Override public void engineDeleteEntry(String alias) { chaves.remove(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return chaves.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(chaves.keySet());
    }
    @Override public int engineSize() { return chaves.size(); }

    // Not called by CofrePlugin: this keystore holds no certificates and takes no imported keys.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] s, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String a, Certificate c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream out, char[] senha) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class GeradorAes extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom aleatorio = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
      if (random != null) aleatorio = random;
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("the Android Keystore needs a KeyGenParameterSpec");
    }

    @Override protected void engineInit(int tamanho, SecureRandom random) {
      engineInit(random);
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      aleatorio.nextBytes(bytes);
      SecretKey chave = new SecretKeySpec(bytes, "AES");
      chaves.put(spec.getKeystoreAlias(), chave);
      return chave;
    }
  }
}
