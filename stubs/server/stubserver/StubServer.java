/*
 * A nonzero errorStatus answers every request with that bare status. Otherwise /cp/ paths return
 * WebService images, the two /pay/ paths go to PaymentService under its secret, /api_client.php is
 * recorded as a counter, and the c and a query values route api_open.php or api.php to register,
 * login or adsense, with 404 for anything else. All other bodies are Base64 text under AES/CFB8,
 * whose key and IV are the first and last 16 hex characters of the secret's MD5. The non-payment
 * routes use the YoMob-App-ID header as that secret. Each decrypted request goes into received,
 * which counters filters by counter id.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's web service and the payment server (neither is to be had here): one
 * HTTPS server on 127.0.0.1:443 for every host name of stubs/hosts, with the certificate the build
 * makes (system property stub.keystore). It reads requests as the app sends them, AES/CFB8 bodies
 * keyed by the MD5 hex of a secret, and answers in kind. Its state lives as long as the server;
 * what it received stays readable by the tests and the example.
 */
public class StubServer {

    /** A request as the server understood it: host, route and decrypted JSON body. */
    public static final class Received {
        public final String host;
        public final String route;
        public final JSONObject body;

        Received(String host, String route, JSONObject body) {
            this.host = host;
            this.route = route;
            this.body = body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    public final WebService web = new WebService();
    public final PaymentService payment = new PaymentService();
    /** When not 0, every request is answered with this HTTP status and nothing else. */
    public volatile int errorStatus;
    private final HttpsServer server;

    private StubServer(HttpsServer server) {
        this.server = server;
    }

    public static StubServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        StubServer stub = new StubServer(https);
        https.createContext("/", stub::handle);
        https.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The counters received under this id, each as its metadata. */
    public List<JSONObject> counters(String counterId) {
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        for (Received r : received) {
            if (r.route.equals("counter") && counterId.equals(r.body.optString("counterid"))) {
                try {
                    found.add(new JSONObject(r.body.optString("metadata", "{}")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (errorStatus != 0) {
            reply(exchange, errorStatus, new byte[0]);
            return;
        }
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            if (path.startsWith("/cp/")) {
                byte[] image = web.image(path.substring(4));
                reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
                return;
            }
            String appId = exchange.getRequestHeaders().getFirst("YoMob-App-ID");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/pay/pay_weixin.php") || path.equals("/pay/check_order.php")) {
                JSONObject request = decrypt(body, payment.secret());
                record(host, path, request);
                JSONObject answer = path.equals("/pay/pay_weixin.php") ? payment.order(request) : payment.check(request);
                reply(exchange, 200, encrypt(answer.toString(), payment.secret()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/api_client.php")) {
                record(host, "counter", decrypt(body, appId));
                reply(exchange, 200, new byte[0]);
                return;
            }
            String route = query.get("c") + "/" + query.get("a");
            JSONObject request = decrypt(body, appId);
            record(host, route, request);
            JSONObject answer;
            if (path.equals("/api_open.php") && route.equals("user/register")) {
                answer = web.register(request);
            } else if (path.equals("/api_open.php") && route.equals("user/login")) {
                answer = web.login(request);
            } else if (path.equals("/api.php") && route.equals("adsense/api")) {
                answer = web.adsense(request);
            } else {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, encrypt(answer.toString(), appId).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private void record(String host, String route, JSONObject body) {
        received.add(new Received(host, route, body));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Cipher cipher(int mode, String secret) throws Exception {
        String hex = md5(secret);
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, new SecretKeySpec(hex.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(hex.substring(16).getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    public static JSONObject decrypt(String body, String secret) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, secret).doFinal(Base64.getMimeDecoder().decode(body));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static String encrypt(String text, String secret) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
