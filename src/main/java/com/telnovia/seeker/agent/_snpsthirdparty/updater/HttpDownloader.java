/*
 * Fetches resources over HttpURLConnection for the updater. Every request goes through
 * openConnection, which uses the configured HTTP proxy when one is set. The download methods then
 * go through connect, which applies the TLS settings from config, the timeouts and the User-Agent,
 * and turns any non-200 status into a RuntimeException naming asName. The string and file
 * downloads differ only in how the body is consumed and always disconnect afterwards.
 * probeResponseCode skips the status check and returns the code as is.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater;

import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;
import com.telnovia.seeker.agent._snpsthirdparty.common.util.SslConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpDownloader implements Downloader {

    /**
     * Default for both timeouts; the connect timeout is always this value, and only the file
     * download can override the read timeout.
     */
    private static final int TIMEOUT_MS = 2000;

    private final SslConfig sslConfig;

    private final String userAgent;
    private final SeekerConfig config;

    public HttpDownloader(String userAgent, SeekerConfig config) {
        this.userAgent = userAgent;
        this.config = config;
        sslConfig = new SslConfig(config);
    }


    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is left open, and the
     * caller's finally disconnects the connection.
     */
    private String readToString(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int i;
        while ((i = bis.read()) != -1) {
            os.write(i);
        }
        return os.toString("UTF-8");
    }


    @Override
    public String download(URL url, String asName) throws IOException {
        HttpURLConnection con = null;
        try {
            // connect throws on any status other than 200, so reaching readToString means the
            // response was 200.
            con = connect(url, asName, TIMEOUT_MS);
            return readToString(con.getInputStream());

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public void download(URL url, String asName, File target) throws IOException {
        download(url, asName, target, TIMEOUT_MS);
    }

    @Override
    public void download(URL url, String asName, File target, int timeoutMs) throws IOException {
        HttpURLConnection con = null;
        try {
            con = connect(url, asName, timeoutMs);
            writeToFile(target, con.getInputStream());

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public int probeResponseCode(URL url, String asName) throws IOException {
        HttpURLConnection con = openConnection(url);
        if (con instanceof HttpsURLConnection) {
            useInsecureSsl((HttpsURLConnection) con);
        }
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", userAgent);
        // Unlike connect, no status is checked here, so a 404 or 401 comes back as its code rather
        // than as an exception.
        return con.getResponseCode();
    }

    private HttpURLConnection connect(URL url, String asName, int timeoutMs) throws IOException {
        HttpURLConnection con = openConnection(url);
        if (con instanceof HttpsURLConnection) {
            useInsecureSsl((HttpsURLConnection) con);
        }
        // The connect timeout stays at TIMEOUT_MS and only the read timeout follows the caller;
        // for example, a 30000 ms argument still allows only 2000 ms to connect.
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(timeoutMs);

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request. The checks below give specific messages for 204, 401
        // and 404 and a generic message with the status line for anything else; for example, 500
        // gives "[500]" followed by the server's reason phrase.
        final int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                throw new RuntimeException(String.format("Connection rejected by the %s, the process was not recognized!", asName));
            }

            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new RuntimeException(String.format("Connection rejected by the %s, the auth token is invalid!", asName));
            }

            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new RuntimeException("The Agent could not communicate with the Seeker server. Make" +
                    " sure that the server address can be resolved on the current machine and that the URL set in" +
                    " the environment variable named 'SEEKER_SERVER_URL' points to the Seeker server port. The default" +
                    " value for this port is 8443 for HTTPS and 8080 for HTTP.\n" +
                    "Follow the instructions in the Connect New Agent wizard.");
            }

            throw new RuntimeException(String.format("Failed to connect to the %s, got this error: [%s] %s",
                                       asName, code, con.getResponseMessage()));
        }
        return con;
    }

    /**
     * Any failure while building or using the proxy, such as a malformed proxy URL, is logged, and
     * the request falls back to a direct connection.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        try {
            Proxy proxy = getProxy();
            if (proxy != null) {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        } catch (Throwable t) {
            AgentLogger.warn("Failed to open connector with proxy. Error: " + t.getMessage());
        }
        return (HttpURLConnection) url.openConnection();
    }

    private Proxy getProxy() throws MalformedURLException {
        String proxyUrl = config.getProxyUrl();
        if (proxyUrl != null) {
            URL url = new URL(proxyUrl);
            // A proxy URL without an explicit port uses the scheme's default port, e.g. 80 for
            // http and 443 for https.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), port));
        }
        return null;
    }

    /**
     * Copies in 8 KiB chunks and closes both streams even when a read or write fails; an existing
     * target file is overwritten.
     */
    private void writeToFile(File target, InputStream in) throws IOException {
        BufferedInputStream source = new BufferedInputStream(in);
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(target);
            int length;
            byte[] buffer = new byte[8192];
            while ((length = source.read(buffer, 0, buffer.length)) != -1) {
                dest.write(buffer, 0, length);
            }
        } finally {
            source.close();
            if (dest != null) {
                dest.close();
            }
        }
    }

    /**
     * Returns early when server certificate validation is enabled, which leaves the connection's
     * default TLS checks in place. Otherwise it installs the factory from sslConfig and a verifier
     * that accepts any host name. On failure it only logs, and the request goes on.
     */
    private void useInsecureSsl(HttpsURLConnection con) {
        if (config.isValidateServerCert()) {
            return;
        }

        try {
            con.setSSLSocketFactory(sslConfig.getSocketFactory(true));
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });
        } catch (Exception e) {
            AgentLogger.warn(String.format("Unexpected error while setting permissive SSL verifier (%s)", describeException(e)));
        }
    }

    /**
     * Uses the message when there is one and falls back to toString, so an exception without a
     * message still shows its class name.
     */
    private String describeException(Exception e) {
        //noinspection ThrowableResultOfMethodCallIgnored
        if (null == e) {
            return "N/A";
        }
        return null == e.getMessage() ? e.toString() : e.getMessage();
    }
}
