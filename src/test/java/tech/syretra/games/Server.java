/*
 * Serves the update check and the APK over the JDK's built-in HttpServer on loopback, so the
 * updater talks real HTTP in tests. Tests shape each answer by setting the static fields before
 * acting, and version or serve resets status and body together. The base URL is published as the
 * system property syretra.base once the port is bound. The "/" handler answers every path not
 * under /baixar/launcher-android, because the more specific context wins.
 */
package tech.syretra.games;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/** The test's update server on 127.0.0.1; AutoUpdater.BASE points at it. */
final class Server {
    /** The version answer's status: 0 drops the connection, a 3xx redirects once to "/". */
    static int status = 200;
    /**
     * An empty body is sent as "no body" (length -1) rather than as zero bytes.
     */
    static byte[] body = new byte[0];
    /** Answered at /baixar/launcher-android; 404 while null. */
    static byte[] apk;
    /**
     * Counts requests to the "/" context only. APK fetches are not counted, so tests can tell
     * whether a check reached the server.
     */
    static int hits;
    static final HttpServer HTTP;

    static {
        try {
            // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
            HTTP = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        HTTP.createContext("/", exchange -> {
            hits++;
            // Read once per request: the redirect branch below changes status, and only this
            // answer should see the old value.
            int answer = status;
            if (answer == 0) {
                exchange.close();
                return;
            }
            if (answer / 100 == 3) {
                exchange.getResponseHeaders().add("Location", "/");
                // Resetting to 200 makes the redirected request to "/" succeed, so a 302 fails at
                // most one check. A later check sees 200 again unless the test re-arms it.
                status = 200;
            }
            exchange.sendResponseHeaders(answer, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        HTTP.createContext("/baixar/launcher-android", exchange -> {
            byte[] file = apk;
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) exchange.getResponseBody().write(file);
            exchange.close();
        });
        HTTP.start();
        // The port is known only after binding, so the URL can be set only here. Anything reading
        // syretra.base must run after Server is initialized.
        System.setProperty("syretra.base", "http://127.0.0.1:" + HTTP.getAddress().getPort());
    }

    static void version(int code, String version, String sha, long size) {
        status = 200;
        // For example, version(1, "1.0", SHA, 10) yields
        // {"versionCode":1,"version":"1.0","sha256":"aaa…","size":10}. Strings are not escaped.
        body = String.format("{\"versionCode\":%d,\"version\":\"%s\",\"sha256\":\"%s\",\"size\":%d}",
                code, version, sha, size).getBytes();
    }

    /** Serves the APK at path, announced as code and version with its own hash and size. */
    static void serve(String path, int code, String version) throws Exception {
        apk = Files.readAllBytes(Path.of(path));
        // HexFormat gives lowercase hex, the only case UpdatePolicy.validate accepts.
        version(code, version, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
                apk.length);
    }
}
