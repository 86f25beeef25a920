// Common part of the stand-in servers in stubs/: an HTTP or HTTPS server on loopback, on a free port.
// HTTPS uses the keystore the build makes with keytool (target/loopback.p12); trust() makes this
// JVM's HttpsURLConnection trust it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

abstract class LoopbackServer {
  final String base;

  LoopbackServer(boolean tls) throws Exception {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    HttpServer server;
    if (tls) { HttpsServer https = HttpsServer.create(address, 0); https.setHttpsConfigurator(new HttpsConfigurator(context())); server = https; }
    else server = HttpServer.create(address, 0);
    server.createContext("/", exchange -> {
      try { handle(exchange); }
      catch (Exception failure) { try { reply(exchange, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) {} }
      finally { exchange.close(); }
    });
    server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
    server.start();
    base = (tls ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  abstract void handle(HttpExchange exchange) throws Exception;

  static SSLContext context() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("memoir.loopback.keystore", "target/loopback.p12"))) { store.load(in, "memoir".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, "memoir".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS"); context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  /**
   * After this, every HttpsURLConnection in the JVM trusts only the certificate in the loopback
   * keystore, not the usual certificate authorities.
   */
  static void trust() throws Exception { HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory()); }

  static boolean bearer(HttpExchange exchange, String key) { return ("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization")); }

  /** The request body, or null past the limit. */
  static byte[] body(HttpExchange exchange, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[65536];
    try (InputStream in = exchange.getRequestBody()) { for (int read; (read = in.read(buffer)) != -1; ) { if (out.size() + read > limit) return null; out.write(buffer, 0, read); } }
    return out.toByteArray();
  }

  static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  static void json(HttpExchange exchange, int status, JSONObject body) throws IOException { reply(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
}
