/*
 * Lazily created singleton that finds the system HTTP proxy for one target URL and keeps it as a
 * NetworkProxy, with credentials stored per proxy host and port through PreferenceSetting. Call
 * initWithTargetUrl first, then resetProxyInfo to rebuild the proxy and reload saved credentials.
 * setUserNamePass and clearPreference then act on the proxy that was found, and they do nothing
 * while getProxy returns null. Non-empty passwords are stored as hex of AESEncodeDecode output,
 * and empty ones are stored as plain empty strings.
 */
package com.belrazo.meetsdk.util;

import android.text.TextUtils;

import com.belrazo.mxtp.NetworkProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MXProxyInfoUtil {

    private static MXProxyInfoUtil instance;
    private String targetUrl;
    private NetworkProxy proxy;

    public static MXProxyInfoUtil getInstance() {
        if (instance == null)
            instance = new MXProxyInfoUtil();

        return instance;
    }

    private MXProxyInfoUtil() {

    }

    public void initWithTargetUrl(String url) {
        targetUrl = url;
    }

    public void resetProxyInfo() {
        proxy = null;
        // The order matters: loadCredentials builds its keys from the host and port that detection
        // just set, and it returns early if no proxy was found.
        detectSystemProxy();
        loadCredentials();
    }

    private void detectSystemProxy() {

        try {
            // With no target URL, proxy stays null, so every later credential call does nothing.
            if (TextUtils.isEmpty(targetUrl))
                return;

            ProxySelector proxySelector = ProxySelector.getDefault();
            // A URL that cannot be parsed throws URISyntaxException, which the catch swallows, so
            // proxy stays null.
            List<Proxy> proxyList = proxySelector.select(new URI(targetUrl));
            for (int i = 0; proxyList != null && i < proxyList.size(); ++ i) {
                Proxy systemProxy = proxyList.get(i);
                // Only the first HTTP entry whose address is an InetSocketAddress is used, so a
                // list of [DIRECT, HTTP myhost:8080] yields myhost with port 8080.
                if (systemProxy.type() == Proxy.Type.HTTP) {
                    if (systemProxy.address() instanceof InetSocketAddress) {
                        proxy = new NetworkProxy();
                        InetSocketAddress proxyAddress = (InetSocketAddress) systemProxy.address();
                        proxy.proxy = proxyAddress.getHostName();
                        proxy.port = proxyAddress.getPort();
                        proxy.authorization = false;
                        proxy.httpEnabled = true;
                        proxy.httpsEnabled = false;
                        proxy.socket5Enabled = false;
                        return;
                    }
                }
            }

        } catch (URISyntaxException e) {
            // DO NOTHING!
        }
    }

    private void loadCredentials() {
        if (null == proxy)
            return;

        // Keys come from host and port, so myhost:8080 reads "myhost:8080_user:" and
        // "myhost:8080_pass:". These are the same keys that saveCredentials and clearPreference
        // build.
        String strKey = proxy.proxy + ":" + proxy.port;
        String strKeyUser = strKey + "_user:";
        String strUser = PreferenceSetting.getInstance().read(strKeyUser, null);
        String strKeyPass = strKey + "_pass:";
        String strPass = PreferenceSetting.getInstance().read(strKeyPass, null);
        if (strKeyUser == null || strPass == null)
            return;

        proxy.name = strUser;
        proxy.authorization = true;

        // An empty stored password is used as it is, because saveCredentials writes empty
        // passwords without encrypting them.
        if (strPass.isEmpty()) {
            proxy.pass = strPass;
        } else {
            try {
                AESEncodeDecode decoder = new AESEncodeDecode("AES_KEY_16_BYTES", "AES_IV_16_BYTES_");
                byte[] bytesDecoded = decoder.decrypt(strPass);
                // The decrypted bytes are decoded with the platform default charset and trimmed
                // before use.
                proxy.pass = new String(bytesDecoded).trim();
            } catch (Exception e) {
                e.printStackTrace();
                // If decryption fails, authorization is turned off and both name and password are
                // cleared.
                proxy.name = null;
                proxy.pass = null;
                proxy.authorization = false;
            }
        }
    }

    /**
     * Null arguments are ignored, and so is a call made while no proxy has been detected, because
     * saveCredentials also checks proxy.
     */
    public void setUserNamePass(String userName, String pass) {
        if (userName == null || pass == null)
            return;

        saveCredentials(userName, pass);
    }

    private void saveCredentials(String userName, String pass) {
        if (userName == null || pass == null ||
                proxy == null)
            return;

        String strKey = proxy.proxy + ":" + proxy.port;
        String strKeyUser = strKey + "_user:";
        String strKeyPass = strKey + "_pass:";
        PreferenceSetting.getInstance().write(strKeyUser, userName);
        // The in-memory fields are set before the password is persisted, so they take effect even
        // if encryption below throws.
        proxy.name = userName;
        proxy.pass = pass;
        proxy.authorization = true;
        try {
            if (pass.isEmpty()) {
                PreferenceSetting.getInstance().write(strKeyPass, pass);
            } else {
                AESEncodeDecode encoder = new AESEncodeDecode("AES_KEY_16_BYTES", "AES_IV_16_BYTES_");
                // The password is stored as hex text, and loadCredentials passes that text back to
                // decrypt.
                String passEncoded = AESEncodeDecode.bytesToHex(encoder.encrypt(proxy.pass));
                PreferenceSetting.getInstance().write(strKeyPass, passEncoded);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPreference() {
        if (proxy == null)
            return;

        String strKey = proxy.proxy + ":" + proxy.port;
        String strKeyUser = strKey + "_user:";
        String strKeyPass = strKey + "_pass:";
        // Only the entries for the current host and port are removed, so credentials saved for
        // other proxies stay.
        PreferenceSetting.getInstance().delete(strKeyUser);
        PreferenceSetting.getInstance().delete(strKeyPass);
        proxy.name = null;
        proxy.pass = null;
        proxy.authorization = false;
    }

    public NetworkProxy getProxy() { return  proxy; }
}
