// Stand-in for the two servers that MainList calls and that can't be reached here: the country
// lookup (https://ipinfo.io/json/) and the feed host (https://sportsfeed.example/). stubs/hosts
// points both names at 127.0.0.2, where this HTTPS server listens on port 443 with the key that
// the build makes in target/stub.jks.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /**
     * The feed host serves the files under feedFolder as they are. The country lookup answers with
     * the code that countryTable (lines of "address code") gives the caller's address, and with no
     * "country" key for an address that the table lacks. Both are read anew for each request.
     */
    public static HttpsServer start(Path feedFolder, Path countryTable) throws Exception {
        char[] storePass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream keyIn = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(keyIn, storePass);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] body;
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("ipinfo.io")) {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                Properties countries = new Properties();
                try (Reader tableIn = Files.newBufferedReader(countryTable)) {
                    countries.load(tableIn);
                }
                String country = countries.getProperty(address);
                body = ("{\"ip\":\"" + address + "\"" + (country == null ? "" : ",\"country\":\"" + country + "\"") + "}")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = feedFolder.resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
