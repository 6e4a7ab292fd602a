/*
 * Stand-in for the campaign tracker's servers (an ad service). A small HTTP server on loopback
 * that the app reaches as its HTTP proxy (http.proxyHost/http.proxyPort), so the tracker URLs in
 * the code stay as they are. It answers every request, answers the stats request (track.php) with
 * a new install code, and prints and keeps each URL it was sent.
 * Run beside the app: java -cp target/classes tracker.TrackerServer 8099
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackerServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final AtomicInteger installs = new AtomicInteger();

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TrackerServer tracker = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("tracker listening on 127.0.0.1:" + tracker.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URLs received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        received.add(url);
        System.out.println("tracker got " + url);
        String body = "{\"status\":\"ok\"}";
        if (exchange.getRequestURI().getPath().endsWith("/track.php")) {
            body = "{\"status\":\"ok\",\"notif_id_install\":\"install" + installs.incrementAndGet() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
