/*
 * Checks certificate chains by handing them to the platform's default X509 trust manager, which
 * each instance looks up when it is built. When no such manager can be found, or a chain is null
 * or empty, a check throws CertificateException instead of passing, and the accepted issuer list
 * is empty.
 */
package com.solsabex.framework.download.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    // Platform trust manager that performs the actual certificate validation
    private final X509TrustManager systemManager = findSystemManager();

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trust store; the
     * first X509TrustManager it yields is the one used.
     */
    private static X509TrustManager findSystemManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // no platform trust manager: every check below is rejected
        }
        return null;
    }

    /**
     * Runs before each check, so a missing manager or an empty chain fails the same way for client
     * and server checks.
     */
    private X509TrustManager requireSystemManager(X509Certificate[] chain) throws CertificateException {
        if (systemManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        return systemManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        requireSystemManager(arg0).checkClientTrusted(arg0, arg1);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        requireSystemManager(arg0).checkServerTrusted(arg0, arg1);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, not null, when there is no platform manager.
        return systemManager == null ? new X509Certificate[0] : systemManager.getAcceptedIssuers();
    }
}
