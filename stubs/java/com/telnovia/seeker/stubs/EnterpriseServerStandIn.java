/*
 * Stand-in for the Enterprise Server, which is a separate product and not part of this code.
 * It answers the requests that the agent sends, computed from each request, and serves a core package
 * built on request from the SeekerAgentCore stand-in on its own class path.
 *
 * Usage: EnterpriseServerStandIn <port, 0 for any free one> [core version] [keystore file] [keystore password]
 * With a keystore it serves HTTPS instead of HTTP. Every request is logged on standard output.
 */
package com.telnovia.seeker.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EnterpriseServerStandIn {
    private static final String CORE_CLASS = "com/telnovia/seeker/agent/SeekerAgentCore.class";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String version = args.length > 1 ? args[1] : "2020.07.0";
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (args.length > 3) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2], args[3].toCharArray())));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        String baseUrl = (args.length > 3 ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> answer(exchange, baseUrl, version));
        server.start();
        System.out.println("Enterprise Server stand-in listening on " + baseUrl + ", serving core " + version);
    }

    private static SSLContext sslContext(String keystoreFile, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, String baseUrl, String version) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println(exchange.getRequestMethod() + " " + uri + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
        byte[] body;
        switch (uri.getPath()) {
            case "/":
                body = "Enterprise Server stand-in".getBytes(StandardCharsets.UTF_8);
                break;
            case "/rest/server/url":
                body = baseUrl.getBytes(StandardCharsets.UTF_8);
                break;
            case "/rest/internal/18/agents/version/checkforupdates":
                boolean updateNeeded = !version.equals(queryValue(uri, "currentAgentVersion"));
                body = ("{\"isUpdateNeeded\": " + updateNeeded + "}").getBytes(StandardCharsets.UTF_8);
                break;
            case "/rest/api/latest/installers/agents/binaries/JAVA":
                body = corePackage(version);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryValue(URI uri, String name) {
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] corePackage(String version) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("seeker-agent-core.jar"));
            out.write(jar(version, CORE_CLASS));
            out.putNextEntry(new ZipEntry("seeker-agent-interfaces.jar"));
            out.write(jar(version, null));
        }
        return zip.toByteArray();
    }

    private static byte[] jar(String version, String classEntry) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Public-Name", "Seeker Java Agent");
        attributes.putValue("Implementation-Version", version);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            if (classEntry != null) {
                out.putNextEntry(new JarEntry(classEntry));
                try (InputStream in = EnterpriseServerStandIn.class.getClassLoader().getResourceAsStream(classEntry)) {
                    out.write(in.readAllBytes());
                }
            }
        }
        return bytes.toByteArray();
    }
}
