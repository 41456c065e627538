package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

import java.io.IOException;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from SDK 35. Each request is
 * handed on to Apache HttpClient 4.5's DefaultHttpClient.
 */
public final class AndroidHttpClient {

    private final DefaultHttpClient delegate = new DefaultHttpClient();

    private AndroidHttpClient() {
    }

    /**
     * Sets only the user agent; the platform class also sets sixty-second timeouts.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        client.delegate.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        return client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
