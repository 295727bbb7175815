// Stand-in for the feedback server that FeedbackActivity posts to, which can't be had here. It
// receives the JSON at POST /sendEmail, prints it and answers 200.
// Start: java -cp target/classes feedbackservice.FeedbackServer [port, 10003 by default]; the run
// points the app at it with -Dfeedback.url=http://127.0.0.1:PORT/sendEmail (see README).
package feedbackservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FeedbackServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10003;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sendEmail", exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("feedback received: " + json);
            byte[] body = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("feedback server stand-in on 127.0.0.1:" + port);
    }
}
