/*
 * Drives the Atualizador plugin through Ponte the way the web side would, against a local HTTPS
 * update server that publishes a temporary folder holding one random APK. Each test starts a fresh
 * activity whose package manager refuses installs from unknown sources until the test allows them,
 * so info and instalar are checked both with and without that permission. Download outcomes are
 * compared as the reply's error code, with the empty string standing for success. Installs are
 * judged by the intents the activity starts and by what is left in the cache folder.
 */
package br.com.pritetec.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import atualizacoes.ServidorAtualizacoes;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

// The JDK's HTTPS server stand-in can't start with Robolectric's Conscrypt as the first provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AtualizadorPluginTest {

  /**
   * One name serves as the published file on the server and as the name baixar is asked to save
   * under, so a successful download lands at pasta()/NOME.
   */
  private static final String NOME = "PriteTec-Mobile-1.2.0.apk";

  /**
   * JUnit creates this folder before each test and deletes it afterwards, so every test serves a
   * folder holding only the APK written in abrir.
   */
  @Rule public TemporaryFolder publicado = new TemporaryFolder();
  private Ponte ponte;
  private ServidorAtualizacoes servidor;
  /**
   * 300 * 1024 = 307200 bytes. The reply's tamanho and the last progress event's baixado and total
   * must all equal this length.
   */
  private final byte[] apk = new byte[300 * 1024];

  @Before
  public void abrir() throws Exception {
    ponte = new Ponte();
    // Installs from unknown sources start refused, and tests that need them allowed switch this on
    // themselves.
    shadowOf(ponte.atividade.getPackageManager()).setCanRequestPackageInstalls(false);
    // The fixed seed 7 gives the same bytes, and so the same SHA-256, on every run.
    new Random(7).nextBytes(apk);
    Files.write(publicado.getRoot().toPath().resolve(NOME), apk);
    // The server publishes the temporary folder, with its key store read from the target folder.
    servidor = new ServidorAtualizacoes(publicado.getRoot().toPath(),
        Paths.get("target/atualizacoes.p12"), "atualizacoes");
  }

  @After
  public void fechar() {
    // Closing the server after every test stops it before the next test starts its own.
    servidor.close();
  }

  private String url(int porta, String arquivo) {
    // Every URL from this helper uses HTTPS and the host atualizacoes.example, so a refusal in a
    // test comes only from the part that test changes.
    return "https://atualizacoes.example:" + porta + "/" + arquivo;
  }

  private JSONObject opcoes(String url, String sha, String nome) throws Exception {
    // putOpt leaves the key out when nome is null, so baixar(url, sha, null) sends options with no
    // nome at all.
    return new JSONObject().put("url", url).put("sha256", sha).putOpt("nome", nome);
  }

  private String baixar(String url, String sha, String nome) throws Exception {
    JSONObject r = ponte.chamar("Atualizador", "baixar", opcoes(url, sha, nome));
    // Folds a reply into one string, "" when success is true and the error code otherwise, so each
    // case fits in a single assertEquals.
    return r.getBoolean("success") ? "" : Ponte.codigo(r);
  }

  private static String sha256(byte[] dados) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(dados)) {
      // Two upper-case hex digits per byte, so the 32-byte digest becomes 64 characters. For
      // example, byte 0x0A becomes "0A".
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }

  private File pasta() {
    // The tests expect baixar to save into this cache subfolder and instalar to accept files only
    // from it.
    return new File(ponte.atividade.getCacheDir(), "atualizacao");
  }

  /** Puts an APK built here where baixar would have saved it, and asks to install it. */
  private JSONObject instalar(String apk) throws Exception {
    pasta().mkdirs();
    File destino = new File(pasta(), NOME);
    // REPLACE_EXISTING lets one test call instalar twice on the same destination, first without
    // and then with the install permission.
    Files.copy(Paths.get("target", apk), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Robolectric's package manager can't collect an archive's certificates, which instalar asks
    // for: it is handed what it reads of the same file without them.
    PackageManager pm = ponte.atividade.getPackageManager();
    shadowOf(pm).setPackageArchiveInfo(destino.getAbsolutePath(),
        pm.getPackageArchiveInfo(destino.getAbsolutePath(), 0));
    return ponte.chamar("Atualizador", "instalar",
        new JSONObject().put("caminho", destino.getAbsolutePath()));
  }

  @Test
  public void infoDizAVersaoEAPermissao() throws Exception {
    // info reports the version name, version code and SDK level. podeInstalar follows the package
    // manager's canRequestPackageInstalls.
    JSONObject d = ponte.chamar("Atualizador", "info").getJSONObject("data");
    assertEquals("1.0.0", d.getString("versao"));
    assertEquals(1, d.getLong("build"));
    assertEquals(35, d.getInt("android"));
    assertFalse(d.getBoolean("podeInstalar"));
    // The permission is switched on the same activity, so the second reply shows that podeInstalar
    // is read again on each call.
    shadowOf(ponte.atividade.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(ponte.chamar("Atualizador", "info").getJSONObject("data")
        .getBoolean("podeInstalar"));
  }

  @Test
  public void baixaConfereEGuardaOApk() throws Exception {
    // The listener is registered before baixar, so every progresso event of the download is stored
    // under this callback id.
    String progresso = ponte.ouvir("Atualizador", "progresso");
    JSONObject r = ponte.chamar("Atualizador", "baixar",
        opcoes(url(servidor.porta(), NOME), sha256(apk), NOME));
    File salvo = new File(pasta(), NOME);
    assertEquals(salvo.getAbsolutePath(), r.getJSONObject("data").getString("caminho"));
    assertEquals(apk.length, r.getJSONObject("data").getLong("tamanho"));
    assertArrayEquals(apk, Files.readAllBytes(salvo.toPath()));

    List<JSONObject> eventos = ponte.eventos(progresso);
    // The test only needs more than one event. The last one must report the whole file, with
    // baixado equal to total equal to the APK's length.
    assertTrue(eventos.size() >= 2);
    JSONObject ultimo = eventos.get(eventos.size() - 1);
    assertEquals(apk.length, ultimo.getLong("baixado"));
    assertEquals(apk.length, ultimo.getLong("total"));
  }

  @Test
  public void baixarRecusaOQueNaoConfere() throws Exception {
    int porta = servidor.porta();
    String sha = sha256(apk);
    // Each of these three URLs changes one thing from a valid one: another host, plain http, or a
    // user part before the host. All three are refused with URL.
    assertEquals("URL", baixar("https://outro.example:" + porta + "/" + NOME, sha, NOME));
    assertEquals("URL", baixar("http://atualizacoes.example:" + porta + "/" + NOME, sha, NOME));
    assertEquals("URL", baixar("https://eu@atualizacoes.example:" + porta + "/" + NOME, sha, NOME));
    // A malformed hash such as "abc123" gives SHA, which is distinct from a well-formed hash that
    // does not match the file.
    assertEquals("SHA", baixar(url(porta, NOME), "abc123", NOME));
    // A missing name and a name that climbs out with ../ both give ARQUIVO.
    assertEquals("ARQUIVO", baixar(url(porta, NOME), sha, null));
    assertEquals("ARQUIVO", baixar(url(porta, NOME), sha, "../" + NOME));

    // The hash of a single zero byte is well formed but does not match the served file, so the
    // failure only shows after downloading, as DOWNLOAD. The next assertion expects nothing to be
    // left in the folder.
    assertEquals("DOWNLOAD", baixar(url(porta, NOME), sha256(new byte[1]), NOME));
    assertEquals(0, pasta().list().length);
    // A file that the server does not publish also ends as DOWNLOAD.
    assertEquals("DOWNLOAD", baixar(url(porta, "PriteTec-Mobile-9.9.apk"), sha,
        "PriteTec-Mobile-9.9.apk"));
  }

  @Test
  public void umDownloadPorVez() throws Exception {
    // A server that accepts and never answers keeps the first download running.
    try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // enviar returns without waiting, so the first download is still pending while the second
      // call is sent.
      String primeiro = ponte.enviar("Atualizador", "baixar",
          opcoes(url(mudo.getLocalPort(), NOME), sha256(apk), NOME));
      // The second call, to the real server, is refused with OCUPADO while the first is pending,
      // and the first still has no reply.
      assertEquals("OCUPADO", baixar(url(servidor.porta(), NOME), sha256(apk), NOME));
      assertFalse(ponte.respondeu(primeiro));
      // Accepting and closing the connection ends the first download, which then replies DOWNLOAD.
      mudo.accept().close();
      assertEquals("DOWNLOAD", Ponte.codigo(ponte.resposta(primeiro)));
    }
  }

  @Test
  public void instalarPedeAPermissaoEEntregaAoInstalador() throws Exception {
    // With installs refused, the reply is PERMISSAO, and the unknown-sources settings screen is
    // opened for this app's package.
    JSONObject r = instalar("res.ap_");
    assertEquals("PERMISSAO", Ponte.codigo(r));
    Intent ajuste = shadowOf(ponte.atividade).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
    assertEquals("package:br.com.pritetec.mobile", ajuste.getDataString());

    shadowOf(ponte.atividade.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once the permission is granted, the same file is handed to the installer and the call
    // succeeds.
    assertTrue(instalar("res.ap_").getBoolean("success"));
    Intent instalador = shadowOf(ponte.atividade).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, instalador.getAction());
    assertEquals("application/vnd.android.package-archive", instalador.getType());
    // The installer gets a content URI from the app's FileProvider authority with read permission
    // granted, not a file path.
    assertEquals("content", instalador.getData().getScheme());
    assertEquals("br.com.pritetec.mobile.fileprovider", instalador.getData().getAuthority());
    assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void instalarRecusaOutroArquivo() throws Exception {
    // This is a valid APK placed directly in the cache folder, outside the atualizacao subfolder.
    File fora = new File(ponte.atividade.getCacheDir(), NOME);
    Files.copy(Paths.get("target/res.ap_"), fora.toPath());
    // Three paths are refused with ARQUIVO: one outside the folder, one inside it that does not
    // exist, and one that climbs out through /../ to the same outside file.
    for (String caminho : new String[] {fora.getAbsolutePath(),
        new File(pasta(), "PriteTec-Mobile-0.apk").getAbsolutePath(),
        pasta().getAbsolutePath() + "/../" + NOME}) {
      JSONObject r = ponte.chamar("Atualizador", "instalar",
          new JSONObject().put("caminho", caminho));
      // The path is the assertion message, so a failure shows which case got through.
      assertEquals(caminho, "ARQUIVO", Ponte.codigo(r));
    }

    // outro.ap_ is not accepted as this app. The reply carries code ASSINATURA and a message
    // saying so, and the copy in the folder is deleted.
    JSONObject erro = instalar("outro.ap_").getJSONObject("error");
    assertEquals("ASSINATURA", erro.getString("code"));
    assertTrue(erro.getString("message").contains("não é o PriteTec"));
    assertFalse(new File(pasta(), NOME).exists());
  }
}
