// Stand-in for the plug-in's servers, which can't be reached here: the time service, the key server,
// the log check and the log upload, on 127.0.0.1:80 and :443 (https, with the key store that
// javax.net.ssl.trustStore names: stubs/standin.p12). stubs/hosts points the code's host names here.
package standin;

import cn.selmetro.platform.plugin.crypto.DesCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

    /** The unlock command of each device key that the key server knows. */
    public static final Map<String, String> UNLOCK = new ConcurrentHashMap<>();
    /** The logs uploaded, decrypted. */
    public static final List<String> LOGS = new CopyOnWriteArrayList<>();
    /** What the log check answers: "Y" or "N". */
    public static volatile String logCheck = "N";
    /** How long the time service waits before it answers, in milliseconds. */
    public static volatile long timeDelay;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", Servers::handle);
            server.start();
        }
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String data = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        String answer;
        if (path.endsWith("/api3.do")) {
            try {
                Thread.sleep(timeDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer = "{\"data\":{\"t\":\"" + System.currentTimeMillis() + "\"}}";
        } else if (path.endsWith("/link/key")) {
            String unlock = UNLOCK.get(DesCipher.decrypt(URLDecoder.decode(data, StandardCharsets.UTF_8)));
            answer = unlock == null ? "{\"msgType\":\"fail\"}"
                    : "{\"msgType\":\"success\",\"key4\":\"" + DesCipher.encrypt(unlock + "\n") + "\"}";
        } else if (path.endsWith("/log/check")) {
            answer = "{\"abc\":\"" + logCheck + "\"}";
        } else if (path.endsWith("/log/upload")) {
            LOGS.add(DesCipher.decrypt(data));
            answer = "{\"msgType\":\"success\"}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
