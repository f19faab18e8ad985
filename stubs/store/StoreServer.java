// Stand-in for the Play Store listing (a server that can't be had here): an HTTPS server that
// serves, for /store/apps/details?id=<id>, the page <folder>/<id>.html, and 404 for an id it has
// none for. Run: java StoreServer.java <address> <port> <keystore.p12> <password> <folder>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves listing pages over HTTPS from the given folder, with 404 for an unknown id. The query
 * must be exactly one id parameter, so adding another, such as hl, gives 404, which the Play Store
 * accepts.
 */
public class StoreServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Path folder = Path.of(args[4]);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/store/apps/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String id = query != null && query.matches("id=[A-Za-z0-9._]+") ? query.substring(3) : null;
            Path page = id == null ? null : folder.resolve(id + ".html");
            byte[] body = page != null && Files.isRegularFile(page) ? Files.readAllBytes(page) : "Not Found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(page != null && Files.isRegularFile(page) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
