// Stand-in for the app's group event stream server, which is not here. Run on this machine:
//   java stubs/servers/EventServer.java <port> <token> <events file> [pause ms, default 300]
// A GET with "Authorization: Bearer <token>" gets a text/event-stream reply that sends each line of the
// file as an event ("data: <line>"), pausing between them, then ends; any other token gets 401, no body.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class EventServer {
    public static void main(String[] args) throws IOException {
        String token = args[1];
        Path events = Path.of(args[2]);
        long pause = args.length > 3 ? Long.parseLong(args[3]) : 300;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                for (String line : Files.readAllLines(events)) {
                    body.write(("data: " + line + "\n\n").getBytes(StandardCharsets.UTF_8));
                    body.flush();
                    Thread.sleep(pause);
                }
            } catch (IOException | InterruptedException gone) {
                // The client left: the reply ends here.
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("event server on http://localhost:" + args[0] + "/");
    }
}
