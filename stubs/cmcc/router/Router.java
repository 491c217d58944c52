/*
 * Stand-in for the router at http://wifi.cmcc (a server that can't be had here), on 127.0.0.1.
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort settings.
 * Settings (system properties): router.port, router.ssid, router.wifipwd, router.user, router.password.
 * GET answers its web admin page; POST /ubus answers the JSON-RPC calls get_rand_key and login.
 */
package cmcc.router;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one HTTP request per connection on a daemon thread and then closes it, answering every
 * request it can read with 200 OK whatever the method or path; of the ubus calls it answers only
 * get_rand_key and login, and any other method, like any failed login, gets the result [6]; each
 * rand_key can back one login attempt only, since login removes its key before checking.
 */
public class Router {

    private final String ssid = System.getProperty("router.ssid", "CMCC-Home");
    private final String wifiPwd = System.getProperty("router.wifipwd", "12345678");
    private final String user = System.getProperty("router.user", "admin");
    private final String password = System.getProperty("router.password", "secret");
    private final Map<String, String> keys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Listens on 127.0.0.1:router.port until the returned socket is closed. */
    public static ServerSocket start() throws IOException {
        ServerSocket server = new ServerSocket(Integer.getInteger("router.port", 18080), 50, InetAddress.getLoopbackAddress());
        Router router = new Router();
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    router.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException | RuntimeException e) {
                    // a dropped connection or the socket closed: serve the next one, if any
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** One HTTP request, in origin form or (as an HTTP proxy gets it) in absolute form. */
    private void serve(InputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body;
        if (request[0].equals("POST") && request[1].endsWith("/ubus")) {
            try {
                JSONArray params = new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8)).getJSONArray("params");
                body = "{\"jsonrpc\":\"2.0\",\"result\":" + call(params.getString(2), params.getJSONObject(3)) + "}";
            } catch (JSONException e) {
                body = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}";
            }
        } else {
            body = "<html><head><title>" + ssid + "</title></head><body><h1>" + ssid
                    + "</h1><p>WiFi " + ssid + " / " + ssid + "_5G, password " + wifiPwd + "</p></body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private JSONArray call(String name, JSONObject args) throws JSONException {
        if (name.equals("get_rand_key")) {
            String num = randomHex();
            String key = randomHex();
            keys.put(num, key);
            return new JSONArray().put(0).put(new JSONObject().put("rand_key", num + key));
        }
        if (name.equals("login")) {
            String sent = args.optString("password");
            String key = sent.length() > 32 ? keys.remove(sent.substring(0, 32)) : null;
            if (key != null && user.equals(args.optString("username"))
                    && password.equals(decrypt(sent.substring(32), key))) {
                return new JSONArray().put(0).put(new JSONObject().put("ubus_rpc_session", randomHex()));
            }
        }
        return new JSONArray().put(6);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String decrypt(String cipherText, String hexKey) {
        try {
            byte[] key = HexFormat.of().parseHex(hexKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
