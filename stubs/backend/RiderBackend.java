// Stand-in for the rider backend (the courier platform's server, out of reach here): a JDK-only
// HTTP server on 127.0.0.1, not part of the app's build. Run: java stubs/backend/RiderBackend.java
// PORT DIR (PORT 0 picks a free port, which the "listening on" line names).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RiderBackend {

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, dir);
            }
        });
        server.start();
        System.out.println("RiderBackend listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex, Path dir) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, "{\"error\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && (path.equals("/api/rider/location") || path.equals("/api/rider/heartbeat"))) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " token=" + auth.substring(7) + " body=" + body.replace('\n', ' '));
            System.out.flush();
            send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = path.equals("/api/rider/requests") ? dir.resolve("requests.json")
                    : path.equals("/api/rider/app-version") ? dir.resolve("app-version.json")
                    : dir.resolve(path.substring(1)).normalize();
            if (method.equals("GET") && file.startsWith(dir) && Files.isRegularFile(file)) {
                String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
                send(ex, 200, Files.readAllBytes(file), type);
            } else {
                send(ex, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        send(ex, status, body, "application/json");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
