/*
 * Runs downloadFile and systemTime against local MockWebServer instances. download expects code 0
 * for the request and returns the text that awaitEvent delivers. The tests check that only a
 * successful response passes its body on. They also check that systemTime reports the server's
 * Date header over HTTPS, or code 2 when nothing answers.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class NetworkCallsTest extends AppActivityTestBase {

    private static String download(String url) throws Exception {
        ShadowLog.clear();
        // JSONObject.put escapes the URL, so the full-width characters and the spaces still make
        // valid JSON.
        assertEquals(0, call(new JSONObject().put("cmd", "downloadFile").put("url", url).toString()).getInt("code"));
        return awaitEvent("downloadFile");
    }

    private static JSONObject systemTime() throws Exception {
        ShadowLog.clear();
        assertEquals(0, call("{\"cmd\":\"systemTime\"}").getInt("code"));
        return awaitResult("systemTime");
    }

    @Test
    public void downloadFileSendsBodyOrEmpty() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<p>hi</p>"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        int port = server.getPort();
        // a full-width (Unicode) host name reaches the server as "localhost"
        assertEquals("<p>hi</p>", download("http://\uff4c\uff4f\uff43\uff41\uff4c\uff48\uff4f\uff53\uff54:" + port + "/a"));
        assertEquals("localhost:" + port, server.takeRequest().getHeader("Host"));
        // The queued 404 response still has a body, yet an empty string is expected, so error
        // bodies are not passed on.
        assertEquals("", download("http://127.0.0.1:" + port + "/b"));
        server.shutdown();
        assertEquals("", download("http://127.0.0.1:" + port + "/c"));
        assertEquals("", download("not a url"));
    }

    @Test
    public void systemTimeSendsDateHeaderOrCode2() throws Exception {
        assertEquals(2, systemTime().getInt("code"));

        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("www.baidu.com").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().addHeader("Date", "Mon, 01 Jan 2024 08:00:00 GMT"));
        // If binding port 443 fails, start throws before the default factory is swapped, so there
        // is nothing to restore.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // The default factory is JVM-wide, so it is put back in finally; otherwise later tests
        // would trust only this certificate.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            JSONObject result = systemTime();
            assertEquals(0, result.getInt("code"));
            assertEquals("Mon, 01 Jan 2024 08:00:00 GMT", result.getString("data"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            server.shutdown();
        }
    }
}
