// Stand-in for the DALTEVO web service, for runs and tests only: it serves just the two calls the
// app makes, over HTTPS on localhost:8443 with the self-signed localhost.p12 beside it.
// Run from the project folder: java stubs/daltevo/DaltevoServer.java ALERTS.json
package daltevo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DaltevoServer {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    /** The last push token registered. */
    public static volatile String token;

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("DALTEVO stand-in on https://localhost:8443, alerts from " + args[0]);
    }

    /** GET /api/alerts answers with the alerts file, read on each request. */
    public static HttpsServer start(Path alerts) throws Exception {
        char[] password = "localhost".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/alerts", exchange -> {
            if (session(exchange)) answer(exchange, 200, Files.readAllBytes(alerts));
        });
        server.createContext("/api/push/register", exchange -> {
            if (!session(exchange)) return;
            Matcher body = TOKEN.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!body.find()) { answer(exchange, 400, new byte[0]); return; }
            token = body.group(1);
            System.out.println("Registered push token " + token);
            answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    // Both calls need the web session's cookie.
    private static boolean session(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().containsKey("Cookie")) return true;
        answer(exchange, 401, new byte[0]);
        return false;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
