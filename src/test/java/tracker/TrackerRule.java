package tracker;

import android.os.Environment;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The tracker stand-in as the app's HTTPS proxy, whose key the app trusts, on a device whose
 * storage is mounted; AsyncTasks run where they are executed, so a request has reached the tracker
 * when execute() returns.
 */
public class TrackerRule extends ExternalResource {
    private TrackerServer server;

    @Override
    protected void before() throws Exception {
        server = new TrackerServer(0);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(TrackerServer.keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public List<String> urls() {
        return server.received();
    }

    public List<String> urlsWith(String part) {
        List<String> found = new ArrayList<String>();
        for (String url : server.received()) {
            if (url.contains(part)) {
                found.add(url);
            }
        }
        return found;
    }
}
