// Stand-in licence server: it always refuses, every request, whatever it asks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A tiny HTTP server on 127.0.0.1 that answers every request with 403 and a short JSON reason.
 * Usage: {@code java standin.LicenceServer [port]} (default 25590, as config.yml license.server).
 */
public final class LicenceServer {

    public static final int DEFAULT_PORT = 25590;

    private static final byte[] REFUSAL = ("{\"accepted\": false, \"reason\": \"stand-in licence server:"
            + " every request is refused\"}").getBytes(StandardCharsets.UTF_8);

    private LicenceServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in licence server on 127.0.0.1:" + port + ": it refuses every request.");
    }

    /** Starts the server on the loopback address; stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        } finally {
            exchange.close();
        }
    }
}
