// Stand-in for the maker's stat server, which cannot be had here: it accepts the module's uploads
// on loopback, prints each body on a line and answers 200. Run: java stubs/StatServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatServer {

    static final String LOGS_PATH = "/statistics/v1/3/logs/client";

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StatServer::handle);
        server.start();
        System.out.println("StatServer listening on http://127.0.0.1:" + port + LOGS_PATH);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean accepted = "POST".equals(exchange.getRequestMethod())
                && LOGS_PATH.equals(exchange.getRequestURI().getPath());
        if (accepted) {
            System.out.println(body);
        }

        byte[] answer = (accepted ? "{}" : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(accepted ? 200 : 404, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
