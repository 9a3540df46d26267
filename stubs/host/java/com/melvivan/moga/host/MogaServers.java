/*
 * Stand-in for the servers that the app talks to over HTTP, which can't be had here: the Moga
 * platform on its test base URL, the game login server game.php and its log server. One small
 * HTTP server on loopback that the app reaches through the http proxy settings; https requests
 * reach the same handler through a CONNECT tunnel (the https proxy settings) and an HTTPS server
 * whose certificate for the game host is made for each run and trusted by this JVM. It knows the app
 * by the same placeholder credentials as MainApplication, keeps the users and tokens that the
 * app's calls need, and prints each request and answer on one line.
 */
package com.melvivan.moga.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class MogaServers {
    static final String PLATFORM_HOST = "staging.gameplatform.example";
    static final String GAME_HOST = "login.game-host.example";
    private static final String APP_CODE = "YOUR_MOGA_APP_ID";
    private static final String APP_KEY = "YOUR_MOGA_APP_KEY";
    private static final String SHARED_KEY = "YOUR_MOGA_SHARED_KEY";
    private static final String MERCHANT_ID = "YOUR_MOGA_MERCHANT_ID";

    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    /** Each request as "url body -> code answer", for whoever drives the app to look at. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private MogaServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /** A key and certificate for the game host, made once a run with the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                String password = "host-only";
                Path store = Files.createTempDirectory("moga-host").resolve("host.p12");
                // Unlike a public server's certificate, this one is trusted only because this
                // class makes it the JVM's default for HTTPS; it names only GAME_HOST, so an https
                // request for any other host fails the host name check.
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool")
                        .toString(), "-genkeypair", "-keyalg", "EC", "-alias", "host", "-dname", "CN=" + GAME_HOST,
                        "-ext", "SAN=dns:" + GAME_HOST, "-validity", "2", "-storetype", "PKCS12",
                        "-keystore", store.toString(), "-storepass", password)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + keytool.exitValue());
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, password.toCharArray());
                }
                Files.delete(store);
                Files.delete(store.getParent());
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password.toCharArray());
                TrustManagerFactory trustManagers =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                // the sandbox's own provider: the JDK's TLS does not start beside it
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> openTunnel(client));
            }
        } catch (IOException closed) {
            // the servers have stopped
        }
    }

    /** Answers a client's CONNECT, then carries its bytes to the HTTPS server and back. */
    private void openTunnel(Socket client) {
        try {
            Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
            InputStream in = client.getInputStream();
            // Reads the CONNECT request only up to its blank line and ignores the host and port it
            // names: every tunnel goes to this class's own HTTPS server, whereas a CONNECT proxy
            // opens the named target.
            for (int c, lineEnds = 0; lineEnds < 4 && (c = in.read()) >= 0; ) {
                lineEnds = c == '\r' || c == '\n' ? lineEnds + 1 : 0;
            }
            // Any request on this port gets this reply and a tunnel, whether it was a CONNECT or
            // not.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            System.out.println("[server] tunnel failed: " + e);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // either end has gone
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    public static MogaServers start() throws IOException {
        return new MogaServers();
    }

    public void stop() throws IOException {
        server.stop(0);
        secure.stop(0);
        tunnel.close();
    }

    boolean busy() {
        return inFlight.get() > 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            String token = exchange.getRequestHeaders().getFirst("token");
            String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + host
                    + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);

            String[] answer;
            if (PLATFORM_HOST.equals(host) && query != null) {
                answer = platform(query.replaceFirst("^/", ""), form, token);
            } else if (GAME_HOST.equals(host)) {
                answer = game(query, form);
            } else {
                answer = new String[] {"404", "not found"};
            }
            String line = url + " " + body + " -> " + answer[0] + " " + answer[1];
            requests.add(line);
            // Every request is logged as POST and handled alike, whatever its HTTP method.
            System.out.println("[server] POST " + line);
            int code = Integer.parseInt(answer[0]);
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            if (code == 302) {
                exchange.getResponseHeaders().set("Location", answer[1]);
            }
            // Every answer is labelled JSON, including the plain "not found" text and the
            // redirect.
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (RuntimeException | JSONException e) {
            System.out.println("[server] failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
            inFlight.decrementAndGet();
        }
    }

    /** The Moga platform: the route is what follows "index.php?/". */
    private synchronized String[] platform(String route, Map<String, String> form, String headerToken)
            throws JSONException {
        String user;
        switch (route) {
            case "webservice/request":
                if (!APP_CODE.equals(form.get("app_code"))
                        || !sha1(APP_CODE + APP_KEY + form.get("request_date")).equals(form.get("crc"))) {
                    return status(0, "Invalid app or crc");
                }
                user = form.get("username");
                if (user == null || user.isEmpty()) {
                    return status(0, "Please enter your user name");
                }
                if (!userIds.containsKey(user)) {
                    // User ids are made here in order of first login, so the first user gets 1001
                    // and the next 1002, and they last only as long as this server object.
                    userIds.put(user, String.valueOf(1001 + userIds.size()));
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return ok(account(user, token).put("user_name", user).put("user_email", user + "@mail.example"),
                        "Login success");
            case "webservice/validate_token":
            case "webservice/userLog":
                user = tokens.get(headerToken);
                if (user == null || !APP_CODE.equals(form.get("app_code"))) {
                    return status(0, "Token not found");
                }
                return ok(account(user, headerToken), "Token valid");
            case "webservice/logout":
                if (tokens.remove(headerToken) == null) {
                    return status(0, "Token not found");
                }
                return status(1, "Logout success");
            case "webservice/payment_method":
                if (!paymentValid(form, form.get("token"))) {
                    return status(0, "Invalid payment request");
                }
                String method = form.get("payment_method");
                return ok(new JSONObject().put("payment_method", method == null ? "" : method), "Choose payment");
            case "Pay/request":
                if (!paymentValid(form, form.get("token"))) {
                    return status(0, "Invalid payment request");
                }
                // No payment takes place here: every valid request is redirected straight to
                // Pay/finish with gpstatus=pending.
                return new String[] {"302", "http://" + PLATFORM_HOST + "/game_platform/index.php?/Pay/finish&order_id="
                        + form.get("order_id") + "&gpstatus=pending"};
            case "Callback/GooglePay":
                if (!paymentValid(form, headerToken)) {
                    return status(0, "Invalid purchase report");
                }
                return status(1, "Purchase reported");
            default:
                return new String[] {"404", "not found"};
        }
    }

    private JSONObject account(String user, String token) throws JSONException {
        // Every token gets the same fixed expiry far ahead, so here a token ends only at logout or
        // when the server stops.
        return new JSONObject().put("user_id", userIds.get(user)).put("token", token)
                .put("token_expired", "2099-12-31 23:59:59");
    }

    private boolean paymentValid(Map<String, String> form, String token) {
        return tokens.containsKey(token) && MERCHANT_ID.equals(form.get("merchant_id"))
                && APP_CODE.equals(form.get("app_id"))
                && sha1(MERCHANT_ID + form.get("amount") + APP_CODE + form.get("order_id") + SHARED_KEY)
                        .equals(form.get("crc"));
    }

    /** The game server: mt=connect without a query, the log server's two actions with one. */
    private synchronized String[] game(String query, Map<String, String> form) throws JSONException {
        if (query == null && "connect".equals(form.get("mt"))) {
            String userId;
            try {
                userId = new JSONObject(form.get("sdkx_token")).getString("userId");
            } catch (JSONException | NullPointerException e) {
                return new String[] {"200", new JSONObject().put("errMsg", "Invalid sdkx_token").toString()};
            }
            if (!userIds.containsValue(userId)) {
                return new String[] {"200", new JSONObject().put("errMsg", "Unknown user " + userId).toString()};
            }
            return new String[] {"200", new JSONObject().put("access_token", UUID.randomUUID().toString())
                    .put("uid", form.get("gid") + "_" + userId).toString()};
        }
        if ("action=api.Point!stepStart".equals(query)) {
            String expected = md5(form.get("step") + "," + form.get("state") + "," + form.get("deviceid"));
            if (!expected.substring(expected.length() - 10).equals(form.get("sign"))) {
                return new String[] {"200", new JSONObject().put("code", 1).put("msg", "bad sign").toString()};
            }
            System.out.println("[log] step " + form.get("step") + " state " + form.get("state") + " from game "
                    + form.get("gid") + " sdk " + form.get("sdkid") + " channel " + form.get("channel"));
            return new String[] {"200", new JSONObject().put("code", 0).toString()};
        }
        if ("action=api.Error!setError".equals(query)) {
            // Unlike stepStart, this action checks no sign and no field; it only prints what it
            // was sent.
            System.out.println("[log] error " + form.get("type") + "/" + form.get("error_code") + ": "
                    + form.get("content"));
            return new String[] {"200", new JSONObject().put("code", 0).toString()};
        }
        return new String[] {"404", "not found"};
    }

    private static String[] status(int code, String message) throws JSONException {
        return ok(new JSONObject().put("status_code", code), message);
    }

    private static String[] ok(JSONObject json, String message) throws JSONException {
        if (!json.has("status_code")) {
            json.put("status_code", 1);
        }
        return new String[] {"200", json.put("status_message", message).toString()};
    }

    static Map<String, String> parseForm(String body) {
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

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    private static String sha1(String text) {
        return hex("SHA-1", text);
    }

    private static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
