package org.norvedex.xfer.client;

import java.io.File;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the HTTP client that HttpsTransferClient uses. The keystore holds both the client's key
 * and certificate and the server certificates it trusts; without one the JVM's default TLS settings
 * apply. Cookies the server sets are kept, so the session survives from one request to the next.
 * Timeouts are in milliseconds.
 */
public class HttpsClientFactory {

    private static final String SESSION_COOKIE = "JSESSIONID";

    private final CookieStore cookieStore = new BasicCookieStore();
    private final HttpClient httpClient;

    public HttpsClientFactory(String keyStoreFile, String keyStorePassword, int socketTimeout, int connectionTimeout) {
        RequestConfig config = RequestConfig.custom()
            .setSocketTimeout(socketTimeout)
            .setConnectTimeout(connectionTimeout)
            .build();
        HttpClientBuilder builder = HttpClients.custom()
            .setDefaultRequestConfig(config)
            .setDefaultCookieStore(cookieStore);
        if (StringUtils.isNotBlank(keyStoreFile)) {
            builder.setSSLContext(createSSLContext(new File(keyStoreFile), keyStorePassword));
        } else {
            builder.useSystemProperties();
        }
        httpClient = builder.build();
    }

    private static SSLContext createSSLContext(File keyStore, String password) {
        char[] pass = password == null ? null : password.toCharArray();
        try {
            return SSLContexts.custom()
                .loadKeyMaterial(keyStore, pass, pass)
                .loadTrustMaterial(keyStore, pass)
                .build();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load keystore " + keyStore.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return the value of the session cookie the server set, or null before it has set one
     */
    public String getSessionCookie() {
        for (Cookie cookie : cookieStore.getCookies()) {
            if (SESSION_COOKIE.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
