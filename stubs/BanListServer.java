// Stand-in for the cloud ban list service at banlist.example:19132, which can't be had here. It
// listens on 127.0.0.1:19132 and keeps the bans in memory. The tokens with upload permission are
// the lines of the file named on its command line, read at each request.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BanListServer {

    /** The stored bans, each {name, ip}. */
    public final List<List<String>> bans = new CopyOnWriteArrayList<>();
    private final Path tokens;

    public BanListServer(Path tokens) throws IOException {
        this.tokens = tokens;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 19132), 0);
        server.createContext("/innerapi.php", exchange -> answer(exchange, true));
        server.createContext("/api.php", exchange -> answer(exchange, false));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BanListServer(Path.of(args[0]));
    }

    private void answer(HttpExchange exchange, boolean upload) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[ban list] " + exchange.getRequestURI() + " " + body);
        int status = 200;
        String reply = "";
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String name = request.has("name") || !upload ? request.get("name").getAsString() : null;
            String ip = name != null ? request.get("ip").getAsString() : null;
            if (upload) {
                request.get("mac").getAsString();
                if (!Files.readAllLines(tokens).contains(request.get("token").getAsString())) {
                    status = 403;
                } else if (name != null) {
                    bans.add(List.of(name, ip));
                }
            } else {
                boolean exists = bans.stream().anyMatch(ban -> ban.get(0).equals(name) || ban.get(1).equals(ip));
                reply = "{\"exists\":" + exists + "}";
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
