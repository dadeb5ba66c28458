/*
 * Tests HttpDownloader against a JDK HttpServer running in this JVM. Each request's last path
 * segment is the status to answer, so one handler covers every case. One test checks the message
 * thrown for each error status; the other routes a request through the seeker.proxy.url property
 * and reads back what the proxy received.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater;

import com.sun.net.httpserver.HttpServer;
import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpDownloaderTest {
    private HttpServer server;
    private String base;

    /** Answers /CODE with that status; a 200 carries the request URI and User-Agent as received. */
    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // For example, "/rest/200" gives 200 and "/401" gives 401; a segment that is not a
            // number throws inside the handler.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(exchange.getRequestURI().getPath().lastIndexOf('/') + 1));
            byte[] body = (exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes();
            // A length of -1 means no body, which a 204 answer needs and which the other error
            // answers use as well.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // The proxy property is JVM-wide, so it is cleared here to keep it from reaching the next
        // test.
        System.clearProperty("seeker.proxy.url");
    }

    @Test
    void errorAnswersGiveTheirMessages() {
        HttpDownloader downloader = new HttpDownloader("Seeker Java Agent", new SeekerConfig());
        // 204 counts as a failure here although HTTP treats it as success.
        assertEquals("Connection rejected by the Enterprise Server, the process was not recognized!", failure(downloader, 204));
        assertEquals("Connection rejected by the Enterprise Server, the auth token is invalid!", failure(downloader, 401));
        // Only the start of the 404 message is fixed.
        assertTrue(failure(downloader, 404).startsWith("The Agent could not communicate with the Seeker server."));
        assertEquals("Failed to connect to the Enterprise Server, got this error: [500] Internal Server Error", failure(downloader, 500));
    }

    @Test
    void proxyUrlRoutesTheRequestsThroughTheProxy() throws Exception {
        // The local server acts as the proxy.
        System.setProperty("seeker.proxy.url", base);
        HttpDownloader downloader = new HttpDownloader("Seeker Java Agent", new SeekerConfig());
        // The .invalid host never resolves, so the answer can only come from the proxy. It
        // receives the full URL in the request line and echoes it together with the User-Agent,
        // which is the first constructor argument.
        assertEquals("http://enterprise-server.invalid/rest/200 Seeker Java Agent",
                downloader.download(new URL("http://enterprise-server.invalid/rest/200"), "Enterprise Server"));
    }

    private String failure(HttpDownloader downloader, int code) {
        // Any RuntimeException subclass passes; only the message is compared.
        return assertThrows(RuntimeException.class, () -> downloader.download(new URL(base + "/" + code), "Enterprise Server")).getMessage();
    }
}
