package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;

/**
 * Stand-in for android.net.http.AndroidHttpClient (gone from the Android platform since API 23):
 * newInstance, execute and close, handing on to Apache httpclient 4.5.14.
 * Plain http only: the platform jar (android-all) carries older org.apache.http.conn.ssl classes
 * that break httpclient's own SSL set-up, so the client is given an http-only connection manager.
 */
public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setConnectionManager(connections)
                .build());
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            // closing frees the connections; there is nothing left to do if that fails
        }
    }
}
