/*
 * Builds SSL contexts and socket factories for the agent from SeekerConfig settings. The
 * constructor reads the keystore path and passwords once and loads the same JKS file into both a
 * key manager factory and a trust manager factory. Both factories stay null when no path is set or
 * the file does not exist. createContext picks the configured protocol, falling back to the
 * WebSphere protocol setting. It then initialises the context from those factories or, with
 * trustAll, from a trust manager whose checks accept any certificate chain.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.util;

import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslConfig {

    private final String keystorePath;
    private final char[] keystorePassword;
    private final char[] keyManagerPassword;
    private final KeyManagerFactory keyManagerFactory;
    private final TrustManagerFactory trustManagerFactory;
    private final SeekerConfig config;
    /**
     * Not final: createContext replaces it with the fallback protocol, so later calls go straight
     * to the fallback.
     */
    private String protocol;

    public SslConfig(SeekerConfig config) {
        this.config = config;
        keystorePath = readKeystorePath();
        keystorePassword = readKeystorePassword();
        keyManagerPassword = readKeyManagerPassword();
        // Order matters: both factories read keystorePath and the passwords set just above.
        keyManagerFactory = createKeyManagerFactory();
        trustManagerFactory = createTrustManagerFactory();
        this.protocol = config.getSslProtocol();
        AgentLogger.info("[Seeker Java Agent] Using " + protocol + " as SSL protocol");
    }

    /**
     * A null array lets SSLContext.init use the highest-priority provider's default key managers.
     */
    private KeyManager[] getKeyManagers() {
        return keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers();
    }

    // without a configured keystore the JVM's default trust managers are used
    private TrustManager[] getTrustManagers() {
        return trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();
    }

    /**
     * Builds a new context on each call.
     */
    public SSLSocketFactory getSocketFactory(boolean trustAll) throws NoSuchAlgorithmException,
            KeyManagementException {
        return createContext(trustAll).getSocketFactory();
    }

    public SSLContext createContext(boolean trustAll) throws NoSuchAlgorithmException,
            KeyManagementException {
        SSLContext context;
        try {
            context = SSLContext.getInstance(protocol);
        } catch (NoSuchAlgorithmException e) {
            AgentLogger.info("[Seeker Java Agent] SSL protocol '" + protocol + "' not recognized.");
            // The fallback is tried only once; if it is unknown too, NoSuchAlgorithmException
            // reaches the caller.
            protocol = config.getWebSphereSslProtocol();
            context = SSLContext.getInstance(protocol);
        }
        if (trustAll) {
            context.init(null, trustAllManagers(), new SecureRandom());
        }
        else {
            context.init(getKeyManagers(), getTrustManagers(), new SecureRandom());
        }
        return context;
    }

    /**
     * Creates a new single trust manager whose check methods do nothing, so no certificate chain
     * is rejected.
     */
    private TrustManager[] trustAllManagers() {
        return new TrustManager[] {new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
    }

    private KeyManagerFactory createKeyManagerFactory() {
        if (keystorePath == null) {
            return null;
        }
        File file = new File(keystorePath);
        if (!file.exists()) {
            return null;
        }
        KeyManagerFactory keyManagerFactory = null;
        try {
            // IbmX509 is tried first, then SunX509. If neither exists, null is returned and the
            // context falls back to default key managers.
            keyManagerFactory = KeyManagerFactory.getInstance("IbmX509");
        } catch (NoSuchAlgorithmException ibmX509Ex) {
            try {
                keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            } catch (NoSuchAlgorithmException sunX509Ex) {
                //we tried
            }
        }
        if (keyManagerFactory == null) {
            return null;
        }
        try {
            // Any failure here, such as a wrong password or an unreadable file, throws a
            // RuntimeException that makes the SslConfig constructor fail.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            FileInputStream inputStream = new FileInputStream(new File(keystorePath));
            keyStore.load(inputStream, keystorePassword);
            // The key manager password falls back to the keystore password when it is not
            // configured.
            keyManagerFactory.init(keyStore, keyManagerPassword != null ? keyManagerPassword : keystorePassword);
        } catch (Exception e) {
            throw new RuntimeException("Failed to init key manager factory");
        }
        return keyManagerFactory;
    }

    /**
     * Same algorithm lookup as the key manager factory, reading the same keystore file as the
     * truststore.
     */
    private TrustManagerFactory createTrustManagerFactory() {
        if (keystorePath == null) {
            return null;
        }
        File file = new File(keystorePath);
        if (!file.exists()) {
            return null;
        }
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance("IbmX509");
        } catch (NoSuchAlgorithmException ibmX509Ex) {
            try {
                trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            } catch (NoSuchAlgorithmException sunX509Ex) {
                //we tried
            }
        }
        if (trustManagerFactory == null) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            FileInputStream inputStream = new FileInputStream(new File(keystorePath));
            keyStore.load(inputStream, keystorePassword);
            trustManagerFactory.init(keyStore);
        } catch (Exception e) {
            throw new RuntimeException("Failed to init trust manager factory");
        }
        return trustManagerFactory;
    }

    private String readKeystorePath() {
        return config.getKeystorePath();
    }

    private char[] readKeystorePassword() {
        String password = config.getKeystorePassword();
        // A missing password stays null instead of becoming an empty array.
        return password == null ? null : password.toCharArray();
    }

    private char[] readKeyManagerPassword() {
        String password = config.getKeyManagerPassword();
        return password == null ? null : password.toCharArray();
    }
}
