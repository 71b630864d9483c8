package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's web API (the …/api/callback/ hosts), on https://127.0.0.1:443 with
 * the certificate in the keystore that the system property webapi.keystore names. The payloads
 * are encrypted for the provider's private key, which can't be had: so /charge answers with the
 * call records of its data file, /sendmsg with code 1, /ggpay with the signatures it received,
 * and /user, /point and /recover, whose success needs a reply that decrypts with the app's key,
 * with a code that isn't 1. Every request is kept, for the test to read, and a test's own call
 * can make a path fail, or hold its replies back.
 */
public class WebApiStandIn {
    public static final String PASSWORD = "weldator";
    private final HttpsServer server;
    private final File chargesFile;
    private final List<String> requests = new ArrayList<>();
    private final List<String> failing = new ArrayList<>();
    private final List<String> held = new ArrayList<>();

    public WebApiStandIn(File chargesFile) throws Exception {
        this.chargesFile = chargesFile;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("webapi.keystore"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/callback/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The paths asked for so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** A test's own call: the path's replies carry a code that isn't 1, or are back to normal. */
    public synchronized void setFailing(String name, boolean fail) {
        failing.remove(name);
        if (fail) {
            failing.add(name);
        }
    }

    /** A test's own call: the path's replies wait until it is released. */
    public synchronized void setHeld(String name, boolean hold) {
        held.remove(name);
        if (hold) {
            held.add(name);
        }
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = path.substring("/api/callback/".length());
        boolean fail;
        synchronized (this) {
            requests.add(path);
            while (held.contains(name)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            fail = failing.contains(name);
        }
        String reply;
        try {
            reply = fail ? "{\"code\":0}" : reply(name, form);
        } catch (Exception e) {
            reply = "{\"code\":0}";
        }
        if (reply == null) {
            send(exchange, 404, "{}");
        } else {
            send(exchange, 200, reply);
        }
    }

    private String reply(String name, Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        switch (name) {
            case "charge":
                return reply.put("code", 1).put("data", new JSONArray(new String(Files.readAllBytes(chargesFile.toPath()), StandardCharsets.UTF_8))).toString();
            case "sendmsg":
                return reply.put("code", 1).toString();
            case "ggpay":
                JSONArray purchases = new JSONArray(form.get("v"));
                List<String> signatures = new ArrayList<>();
                for (int i = 0; i < purchases.length(); i++) {
                    signatures.add(purchases.getJSONObject(i).getString("s"));
                }
                return reply.put("code", 1).put("data", String.join(",", signatures)).toString();
            case "user":
            case "point":
            case "recover":
                return reply.put("code", 0).put("msg", "no reply can be made without the provider's key").toString();
            default:
                return null;
        }
    }

    private static Map<String, String> readForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
