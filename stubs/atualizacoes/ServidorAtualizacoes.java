/*
 * STAND-IN for the update server behind https://atualizacoes.example, which can't be had here. It
 * is an HTTPS server on this machine's loopback that serves the files of a folder, with their
 * Content-Length, and answers 404 for a missing file. The tests point the name at 127.0.0.1 with
 * -Djdk.net.hosts.file and trust its certificate, made by keytool at build time (android.sh), with
 * -Djavax.net.ssl.trustStore (pom.xml). The app on a phone talks to the real server.
 */
package atualizacoes;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorAtualizacoes implements AutoCloseable {

  private final HttpsServer servidor;

  /** Serves pasta with the key and certificate in the PKCS12 file chaves. */
  public ServidorAtualizacoes(Path pasta, Path chaves, String senha) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(chaves)) {
      ks.load(in, senha.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, senha.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(kmf.getKeyManagers(), null, null);

    servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
    Path raiz = pasta.toAbsolutePath().normalize();
    servidor.createContext("/", troca -> {
      Path arquivo = raiz.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
      if (!arquivo.startsWith(raiz) || !Files.isRegularFile(arquivo)) {
        troca.sendResponseHeaders(404, -1);
      } else {
        troca.sendResponseHeaders(200, Files.size(arquivo));
        try (OutputStream out = troca.getResponseBody()) {
          Files.copy(arquivo, out);
        }
      }
      troca.close();
    });
    servidor.start();
  }

  public int porta() {
    return servidor.getAddress().getPort();
  }

  @Override
  public void close() {
    servidor.stop(0);
  }
}
