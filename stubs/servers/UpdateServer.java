// Stand-in for the app's update download server, which is not here. Run on this machine (port 443 needs root):
//   java stubs/servers/UpdateServer.java <folder> [pause ms after each 16 KiB sent, default 0]
// HTTPS on localhost:443 serves <folder>/<releaseId>.apk at /app-downloads/<releaseId>/<expiry>/<64 hex>,
// the expiry in Unix seconds: 403 once it has passed; a Range request gets 206 with Content-Range, else 200.
// At its first start it makes <folder>/localhost.p12 (password changeit), a self-signed certificate for
// localhost made with keytool; clients trust it through -Djavax.net.ssl.trustStore=<folder>/localhost.p12.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    /**
     * Group 1 is the 36-character release id and group 2 the ten-digit expiry in Unix seconds; the
     * last segment must be 64 lower-case hex characters.
     */
    private static final Pattern DOWNLOAD = Pattern.compile("/app-downloads/([a-f0-9-]{36})/([0-9]{10})/[a-f0-9]{64}");
    /**
     * Only an open-ended range such as bytes=400- matches. bytes=0-99 or a list of ranges does not
     * match, so such a request gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-");

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("update server on https://localhost/app-downloads/");
    }

    public static HttpsServer start(Path folder, long pause) throws Exception {
        File keys = folder.resolve("localhost.p12").toFile();
        char[] password = "changeit".toCharArray();
        // keytool runs only when the keystore is missing, with its output on this console; a
        // non-zero exit stops the start.
        if (!keys.exists() && new ProcessBuilder("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "changeit",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "3650")
                .inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(KeyStore.getInstance(keys, password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the JDK use its defaults.
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A cached pool gives each download a thread of its own, so a paused transfer does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app-downloads/", exchange -> {
            try (exchange) {
                String range = exchange.getRequestHeaders().getFirst("Range");
                System.out.println(exchange.getRequestURI() + (range == null ? "" : " " + range));
                Matcher path = DOWNLOAD.matcher(exchange.getRequestURI().getPath());
                Path file = path.matches() ? folder.resolve(path.group(1) + ".apk") : null;
                // An unmatched path or a missing file gives 404 before the expiry is read, so an
                // expired link to an absent release gets 404, not 403.
                if (file == null || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // The comparison is strict: a link whose expiry equals the current second is still
                // served.
                if (Long.parseLong(path.group(2)) < System.currentTimeMillis() / 1000) {
                    exchange.sendResponseHeaders(403, -1);
                    return;
                }
                long size = Files.size(file);
                Matcher from = RANGE.matcher(range == null ? "" : range);
                long start = from.matches() ? Long.parseLong(from.group(1)) : 0;
                // With a 1000-byte file, bytes=400- gives 206, Content-Range bytes 400-999/1000
                // and 600 bytes. bytes=0- or bytes=1000- falls through to 200 with all 1000 bytes.
                if (start > 0 && start < size) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
                    exchange.sendResponseHeaders(206, size - start);
                } else {
                    start = 0;
                    exchange.sendResponseHeaders(200, size);
                }
                try (InputStream input = Files.newInputStream(file); OutputStream body = exchange.getResponseBody()) {
                    input.skip(start);
                    byte[] buffer = new byte[16_384];
                    // The sleep runs after each write of up to 16384 bytes, the last write
                    // included; read returns -1 at the end, which ends the loop.
                    for (int count; (count = input.read(buffer)) > 0; Thread.sleep(pause)) {
                        body.write(buffer, 0, count);
                        body.flush();
                    }
                } catch (InterruptedException stopped) {
                    // An interrupted pause stops the transfer short and restores the interrupt
                    // flag; both try blocks still close the body and the exchange.
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.start();
        return server;
    }
}
