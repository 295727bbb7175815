// Stand-in for the avatar service that ThirdAppProfile calls at avatar-service.example:8880, which
// can't be had here. It answers from a data file of "user-name id hd-picture-url" lines:
//   GET /search?key=NAME/        -> {"data":[{"id":ID,"username":NAME}]} for each user of that name
//   GET /gethd?id=ID/profile     -> {"data":{"user":{"hd_profile_pic_url_info":{"url":URL}}}}, or 404
// Every answer sets a session cookie, as ThirdAppProfile goes on only when its cookie jar holds one.
// Start: java -cp target/classes avatarservice.AvatarServer [data file]; the run maps the host name
// to this machine (see README).
package avatarservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AvatarServer {
    public static final int PORT = 8880;

    private final List<String[]> users = new ArrayList<>();
    private final HttpServer server;

    public AvatarServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                users.add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/search", exchange -> search(exchange));
        server.createContext("/gethd", exchange -> getHd(exchange));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String name = stripSuffix(query(exchange).get("key"), "/");
        StringBuilder found = new StringBuilder();
        for (String[] user : users) {
            if (user[0].equals(name)) {
                found.append(found.length() > 0 ? "," : "")
                        .append("{\"id\":").append(quote(user[1])).append(",\"username\":").append(quote(user[0])).append("}");
            }
        }
        answer(exchange, 200, "{\"data\":[" + found + "]}");
    }

    private void getHd(HttpExchange exchange) throws IOException {
        String id = stripSuffix(query(exchange).get("id"), "/profile");
        for (String[] user : users) {
            if (user[1].equals(id)) {
                answer(exchange, 200, "{\"data\":{\"user\":{\"hd_profile_pic_url_info\":{\"url\":" + quote(user[2]) + "}}}}");
                return;
            }
        }
        answer(exchange, 404, "{\"data\":null}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String stripSuffix(String value, String suffix) {
        if (value == null) {
            return "";
        }
        return value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + UUID.randomUUID() + "; Path=/");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new AvatarServer(Paths.get(args.length > 0 ? args[0] : "stubs/avatarservice/users.txt")).start();
        System.out.println("avatar service stand-in on 127.0.0.1:" + PORT);
    }
}
