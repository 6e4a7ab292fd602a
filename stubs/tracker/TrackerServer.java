/*
 * Stand-in for the campaign tracker's servers (an ad service). A small proxy on loopback that the
 * app reaches as its HTTPS proxy (https.proxyHost/https.proxyPort), so the tracker URLs in the code
 * stay as they are: it takes each CONNECT, speaks TLS with the key that the build writes for the
 * tracker hosts (target/tracker.p12) and answers the request itself. It answers every request,
 * answers the stats request (track.php) with a new install code, and prints and keeps each URL.
 * Run beside the app: java -cp target/classes tracker.TrackerServer 8099
 */
package tracker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TrackerServer implements Runnable {
    /** The key store that the build writes, and its password; the app's JVM trusts it. */
    public static final String KEY_STORE = "target/tracker.p12";
    public static final String PASSWORD = "tracker";

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final AtomicInteger installs = new AtomicInteger();

    public TrackerServer(int port) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "tracker");
        thread.setDaemon(true);
        thread.start();
    }

    public static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    public static void main(String[] args) throws Exception {
        TrackerServer tracker = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("tracker listening on 127.0.0.1:" + tracker.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The URLs received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One tunnel: "CONNECT host:443", then one request over TLS, answered and closed. */
    private void serve(Socket socket) throws IOException {
        String host = requestTarget(socket.getInputStream()).replaceFirst(":443$", "");
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        SSLSocket secure = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
        secure.setUseClientMode(false);
        String url = "https://" + host + requestTarget(secure.getInputStream());
        received.add(url);
        System.out.println("tracker got " + url);
        String body = "{\"status\":\"ok\"}";
        if (URI.create(url).getPath().endsWith("/track.php")) {
            body = "{\"status\":\"ok\",\"notif_id_install\":\"install" + installs.incrementAndGet() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = secure.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
        secure.close();
    }

    /** Reads a request's head up to its empty line and gives the target of its first line. */
    private static String requestTarget(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
            head.append((char) c);
        }
        return head.toString().split(" ")[1];
    }
}
