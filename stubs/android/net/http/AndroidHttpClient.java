/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from Android's SDK: the members
 * DGService calls, handing on to Apache httpclient 4.5. It honours the JVM proxy settings
 * (http.proxyHost, http.proxyPort) and speaks plain http. As on Android, the handler reads the body
 * from the open connection, so closing the client first cuts it off.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // Only http is registered, so https requests fail here; Android's client also registers
        // https.
        BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent)
                .setConnectionManager(connections).useSystemProperties().build());
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException {
        try (CloseableHttpResponse response = client.execute(request)) {
            return responseHandler.handleResponse(response);
        }
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            android.util.Log.w("AndroidHttpClient", e);
        }
    }
}
