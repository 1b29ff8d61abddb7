/*
 * Performs HTTPS GET requests, optionally through an HTTP proxy with credentials, and returns the
 * status code together with the body as text. doGet opens the connection, reads the code, reads
 * the success or error stream into a UTF-8 string, and disconnects. parseResponse then turns a
 * body into a map, but only for status 200. URL, I/O and protocol errors are caught and logged or
 * printed, and they show up as null fields, a null connection or a fallback code. clearCookies
 * wipes the WebView cookie store.
 */
package com.belrazo.binder.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {

    /**
     * username is only read when password is non-null.
     */
    public static class ProxyConfig {
        public String host;
        public int port;
        public String username;
        public String password;
    }

    public static class HttpResponse {
        public int statusCode;
        public String body;
    }

    /**
     * The body is parsed before the code is checked, and the result is kept only for 200. For
     * example, 404, 500 or even 204 all yield null.
     */
    public static Map<String, Object> parseResponse(HttpResponse resp) {
        Map<String, Object> result = JsonUtil.parse(resp.body);
        if (resp.statusCode == 200) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Never returns null. When no connection opens, statusCode stays 0 and body stays null.
     */
    public static HttpResponse doGet(String url, ProxyConfig config) {
        HttpResponse result = new HttpResponse();

        Logger.debug("Httputil", "doGet URL=" + url);

        HttpsURLConnection conn = openConnection(url, "GET", config);
        if (conn != null) {
            result.statusCode = getResponseCode(conn);
            result.body = readResponseBody(conn);
            conn.disconnect();
        } else {
            Logger.error("Httputil", "doGet, fail to create connection");
        }

        return result;

    }

    private static String readResponseBody(HttpURLConnection conn) {
        InputStream in = null;
        // HttpURLConnection throws from getInputStream for error statuses such as 404. The error
        // stream is read instead, so the server's error body is still returned.
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
        }
        try {
            return readStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    private static String readStream(InputStream is) {

        // Null when neither stream was available.
        if (is == null) {
            return null;
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4048];
        int n = 0;

        try {
            while ((n = is.read(buf)) != -1) {
                bo.write(buf, 0, n);
            }
        } catch (IOException e) {
            // Bytes already read are discarded: any IOException during the loop yields null.
            return null;
        }

        String content = null;
        try {
            try {
                content = new String(bo.toByteArray(), "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                // Falls back to the platform default charset.
                content = new String(bo.toByteArray());
            }
        } finally {
            try {
                bo.close();
            } catch (IOException e) {

            }
        }
        return content;
    }

    private static int getResponseCode(HttpURLConnection conn) {
        // fallback code used when no response code can be read
        int code = 578;
        try {
            code = conn.getResponseCode();
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            e.printStackTrace();
        }

        return code;
    }

    private static HttpsURLConnection openConnection(String url, String method, final ProxyConfig config) {
        URL urlObj = null;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpsURLConnection conn = null;
        try {
            if (config != null) {
                InetSocketAddress addr = new InetSocketAddress(config.host, config.port);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                // Authenticator.setDefault replaces the process-wide default. These credentials
                // then answer every later authentication request in the process, not just this
                // connection's.
                if (config.password != null) {
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(config.username, config.password.toCharArray());
                        }
                    });
                }
                // Precondition: url must use https, because the connection is cast to
                // HttpsURLConnection.
                conn = (HttpsURLConnection) urlObj.openConnection(proxy);
            } else {
                conn = (HttpsURLConnection) urlObj.openConnection();
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        try {
            conn.setRequestMethod(method);
        } catch (ProtocolException e) {
            // A rejected method leaves no usable connection, so null is returned just like the
            // other open failures.
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            e.printStackTrace();
        }

        return conn;
    }

    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        CookieSyncManager cookieSyncMngr = null;
        // On older Android versions a CookieSyncManager must exist before CookieManager is used.
        // The instance itself is not needed afterwards.
        cookieSyncMngr = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
