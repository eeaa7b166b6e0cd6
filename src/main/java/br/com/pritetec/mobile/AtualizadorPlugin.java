/*
 * Downloads an update APK on a worker thread into a cache subfolder, then hands it to the system
 * installer in a separate call. baixar checks the URL, the expected SHA-256 and the file name up
 * front. It then streams the body while hashing it and emitting "progresso" events, and renames
 * the partial file to its final name only after the hash matches. instalar accepts only a path in
 * that folder, compares package and certificates with the installed app, and opens the
 * unknown-sources settings when install permission is missing. The baixando flag refuses a second
 * concurrent download.
 */
package br.com.pritetec.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Baixa o APK novo e o entrega ao instalador do Android (que pede
 * confirmação ao usuário no fim).
 *
 * Segurança:
 *  • Só baixa do nosso endereço HTTPS e nunca segue desvios para outro lugar.
 *  • Só aceita o arquivo se o SHA-256 bater com o informado.
 *  • Confere o nome do pacote e a assinatura do certificado contra a versão
 *    instalada antes de entregar o arquivo ao instalador.
 */
@CapacitorPlugin(name = "Atualizador")
public class AtualizadorPlugin extends Plugin {

  private static final String HOST_ATUALIZACOES = "atualizacoes.example";
  /**
   * Enforced both against the declared Content-Length and against the bytes actually read, since
   * the header can be absent or wrong.
   */
  private static final long MAX_APK = 150L * 1024 * 1024; // 150 MB

  /**
   * Set on the calling thread before the worker starts and cleared in the worker's finally block,
   * so it stays true for the whole download whether it succeeds or fails.
   */
  private volatile boolean baixando = false;

  /** Versão instalada e se o app pode abrir o instalador agora. */
  @PluginMethod
  public void info(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      PackageManager pm = getContext().getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
      ret.put("versao", pi.versionName);
      // getLongVersionCode exists only from API 28, so older releases fall back to the int field.
      ret.put("build", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // ignorado: segue sem versão
    }
    ret.put("podeInstalar", podeInstalar());
    ret.put("android", Build.VERSION.SDK_INT);
    call.resolve(ret);
  }

  @PluginMethod
  public void baixar(PluginCall call) {
    String url = call.getString("url", "");
    String shaEsperado = call.getString("sha256", "").toLowerCase();
    // Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore.
    // For example, "../x.apk" turns into ".._x.apk", which then fails the name pattern below.
    String nome = call.getString("nome", "PriteTec-Mobile.apk").replaceAll("[^A-Za-z0-9._-]", "_");

    Uri uri = Uri.parse(url);
    // Accepts only HTTPS to exactly HOST_ATUALIZACOES and rejects any URL that carries user info.
    if (!"https".equals(uri.getScheme()) || !HOST_ATUALIZACOES.equals(uri.getHost())
        || uri.getUserInfo() != null) {
      call.reject("Endereço da atualização inválido.", "URL");
      return;
    }
    // Must be exactly 64 lowercase hex digits; case was folded above, so an uppercase hash from
    // the caller still passes.
    if (!shaEsperado.matches("[0-9a-f]{64}")) {
      call.reject("Atualização sem conferência (SHA-256) – não instalada.", "SHA");
      return;
    }
    // The default name has no version part, so a call without "nome" is always rejected here.
    if (!nome.matches("PriteTec-Mobile-[0-9.]+\\.apk")) {
      call.reject("Arquivo de atualização inválido.", "ARQUIVO");
      return;
    }
    if (baixando) {
      call.reject("A atualização já está sendo baixada.", "OCUPADO");
      return;
    }
    baixando = true;

    // The method returns at once, and the call is resolved or rejected later from this thread.
    new Thread(() -> {
      File pasta = new File(getContext().getCacheDir(), "atualizacao");
      File destino = new File(pasta, nome);
      File parcial = new File(pasta, nome + ".parcial");
      HttpURLConnection conexao = null;
      try {
        if (!pasta.exists()) pasta.mkdirs();
        // limpa downloads anteriores
        File[] velhos = pasta.listFiles();
        // Deletes every other file in the folder, including stale .parcial files and older APKs,
        // and keeps only a file with the same final name until it is replaced below.
        if (velhos != null) for (File f : velhos) if (!f.getName().equals(nome)) f.delete();

        conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setConnectTimeout(20000);
        conexao.setReadTimeout(30000);
        // With redirects off, a 3xx response arrives as its own status and fails the 200 check, so
        // the host check also covers where the bytes come from.
        conexao.setInstanceFollowRedirects(false); // nunca seguir desvio para fora
        int status = conexao.getResponseCode();
        if (status != 200) throw new Exception("o site respondeu " + status);

        // This is -1 when the server sends no length; the size check then passes, and progress
        // events report total as -1.
        long total = conexao.getContentLengthLong();
        if (total > MAX_APK) throw new Exception("arquivo grande demais");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long baixado = 0, ultimoAviso = 0;
        try (InputStream in = conexao.getInputStream();
             FileOutputStream out = new FileOutputStream(parcial)) {
          int lidos;
          while ((lidos = in.read(buffer)) > 0) {
            baixado += lidos;
            if (baixado > MAX_APK) throw new Exception("arquivo grande demais");
            out.write(buffer, 0, lidos);
            digest.update(buffer, 0, lidos);
            // The byte count must exceed the last report by more than 128 KiB, not merely equal
            // it. With full 64 KiB reads, events fire at 192 KiB, 384 KiB and so on, plus once
            // when the count reaches a known total.
            if (baixado - ultimoAviso > 128 * 1024 || baixado == total) {
              ultimoAviso = baixado;
              JSObject aviso = new JSObject();
              aviso.put("baixado", baixado);
              aviso.put("total", total);
              notifyListeners("progresso", aviso);
            }
          }
        }

        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits to match the expected value; a negative byte
        // prints as unsigned, so -1 gives ff.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!shaEsperado.equals(hex.toString())) {
          parcial.delete();
          throw new Exception("o arquivo baixado não confere (SHA-256). Tente de novo.");
        }
        // Whether renameTo overwrites an existing target depends on the platform, so the old copy
        // is removed first.
        if (destino.exists()) destino.delete();
        if (!parcial.renameTo(destino)) throw new Exception("não foi possível guardar o arquivo.");

        JSObject ret = new JSObject();
        ret.put("caminho", destino.getAbsolutePath());
        ret.put("tamanho", baixado);
        call.resolve(ret);
      } catch (Exception erro) {
        // Every failure, including a size overflow or hash mismatch, removes the partial file; the
        // final file comes only from the rename.
        parcial.delete();
        call.reject("Não foi possível baixar a atualização: " + erro.getMessage(), "DOWNLOAD");
      } finally {
        if (conexao != null) conexao.disconnect();
        baixando = false;
      }
    }).start();
  }

  @PluginMethod
  public void instalar(PluginCall call) {
    String caminho = call.getString("caminho", "");
    File apk = new File(caminho);
    File pasta = new File(getContext().getCacheDir(), "atualizacao");

    // só aceitamos arquivos que nós mesmos baixamos, na pasta certa
    try {
      // Canonical paths resolve symlinks and .. segments before the prefix comparison, and a file
      // that doesn't exist is rejected the same way.
      if (!apk.getCanonicalPath().startsWith(pasta.getCanonicalPath()) || !apk.exists()) {
        call.reject("Arquivo da atualização não encontrado. Baixe de novo.", "ARQUIVO");
        return;
      }
    } catch (Exception e) {
      call.reject("Arquivo da atualização inválido.", "ARQUIVO");
      return;
    }

    String problema = conferirApk(apk);
    if (problema != null) {
      // A file that fails the check is deleted, so the user has to download it again instead of
      // retrying the same file.
      apk.delete();
      call.reject(problema, "ASSINATURA");
      return;
    }

    // From API 26 each app needs its own install permission. The call is rejected after opening
    // the settings screen, so the caller must call instalar again afterwards.
    if (!podeInstalar()) {
      Intent ajuste = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getContext().getPackageName()));
      ajuste.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(ajuste);
      call.reject("Permita \"Instalar apps desconhecidos\" para o PriteTec e volte ao app.",
          "PERMISSAO");
      return;
    }

    // getUriForFile throws if the file lies outside the provider's configured paths, and that
    // exception is not caught here.
    Uri content = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", apk);
    Intent instalar = new Intent(Intent.ACTION_VIEW);
    instalar.setDataAndType(content, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI.
    instalar.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(instalar);
    // Resolves as soon as the installer is launched; whether the user confirms is never reported
    // back.
    call.resolve();
  }

  /** Confere nome do pacote e assinatura com a versão instalada. null = ok. */
  private String conferirApk(File apk) {
    // Reads both packages with the same signature flags so they are compared in the same form, and
    // turns any exception into a returned message.
    try {
      PackageManager pm = getContext().getPackageManager();
      String meu = getContext().getPackageName();
      int flags = Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      // Parses the archive without installing it; null means it isn't a readable package.
      PackageInfo novo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
      if (novo == null) return "O arquivo baixado não é um app Android válido.";
      if (!meu.equals(novo.packageName)) {
        return "O arquivo baixado não é o PriteTec – instalação cancelada.";
      }
      // assinatura: exige que o certificado bata (se as duas assinaturas estiverem lá)
      PackageInfo atual = pm.getPackageInfo(meu, flags);
      Signature[] assAtual = assinaturas(atual);
      Signature[] assNovo = assinaturas(novo);
      if (assNovo == null || assNovo.length == 0) return null;
      // Arrays.equals compares the signers element by element in order, so a different certificate
      // or a different count fails.
      if (assAtual != null && assAtual.length > 0 && !Arrays.equals(assAtual, assNovo)) {
        return "A atualização não tem a assinatura oficial do PriteTec – instalação cancelada.";
      }
      return null;
    } catch (Exception e) {
      return "Não foi possível conferir a atualização: " + e.getMessage();
    }
  }

  /**
   * On API 28 and later, uses the current signers when there are several and otherwise the full
   * certificate history. Older releases, or a null signingInfo, fall back to the deprecated
   * signatures field.
   */
  @SuppressWarnings("deprecation")
  private static Signature[] assinaturas(PackageInfo pi) {
    if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
      return pi.signingInfo.hasMultipleSigners()
          ? pi.signingInfo.getApkContentsSigners()
          : pi.signingInfo.getSigningCertificateHistory();
    }
    return pi.signatures;
  }

  private boolean podeInstalar() {
    // Below API 26 there is no per-app install permission, so this is always true there.
    return Build.VERSION.SDK_INT < 26 || getContext().getPackageManager().canRequestPackageInstalls();
  }
}
