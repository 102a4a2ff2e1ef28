package tech.syretra.games;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

/** The test's update server on 127.0.0.1; AutoUpdater.BASE points at it. */
final class Server {
    static int status = 200;
    static byte[] body = new byte[0];
    static int hits;
    static final HttpServer HTTP;

    static {
        try {
            HTTP = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        HTTP.createContext("/", exchange -> {
            hits++;
            if (status / 100 == 3) exchange.getResponseHeaders().add("Location", "/");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        HTTP.start();
        System.setProperty("syretra.base", "http://127.0.0.1:" + HTTP.getAddress().getPort());
    }

    static void version(int code, String version, String sha, long size) {
        status = 200;
        body = String.format("{\"versionCode\":%d,\"version\":\"%s\",\"sha256\":\"%s\",\"size\":%d}",
                code, version, sha, size).getBytes();
    }
}
