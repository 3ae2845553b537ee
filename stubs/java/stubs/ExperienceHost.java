package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the HTTPS host of experiences: a small static file server on this machine (the
 * JDK's HttpsServer) that serves the folder it is given. GET and HEAD; a folder answers with its
 * index.html; files carry their Content-Length; what is missing is a 404. Its certificate is the
 * self-signed one for localhost that the build makes (target/stubs/keystore.p12).
 *
 * By hand: java -cp target/test-classes stubs.ExperienceHost stubs/experiences 8443
 * then add https://localhost:8443/sample/ in the app.
 */
public final class ExperienceHost {

    public static void main(String[] args) throws Exception {
        HttpsServer server = https(Integer.parseInt(args[1]));
        server.createContext("/", files(new File(args[0])));
        server.start();
        System.out.println("Serving " + args[0] + " on https://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * An HTTPS server on the loopback address (port 0 takes a free one), not started yet.
     */
    public static HttpsServer https(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        // the JDK's own TLS, whatever provider the tests' JVM puts first
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /**
     * The handler that serves the files under root.
     */
    public static HttpHandler files(File root) {
        return exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = Files.probeContentType(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            send(exchange, body);
        };
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private ExperienceHost() {}
}
