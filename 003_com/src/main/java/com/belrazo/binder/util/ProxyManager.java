/*
 * Holds the single process-wide record of the HTTP proxy for one target URL, along with its saved
 * login. create builds it once: it asks the default ProxySelector which proxy serves that URL,
 * then reads credentials stored under that proxy's host:port. Later create calls return the first
 * instance. setCredentials updates memory and persists the values, while clearCredentials and
 * release remove them. Passwords are encrypted with AESEncodeDecode and stored as hex.
 */
package com.belrazo.binder.util;

import android.content.Context;

import com.belrazo.binder.prefs.ConfigPrefs;
import com.belrazo.meetsdk.util.AESEncodeDecode;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ProxyManager {

    /**
     * This live object is what getConfig hands out, so callers see later credential changes.
     */
    private ProxyConfig config = new ProxyConfig();

    /**
     * Stays null when no HTTP proxy was found, and then loading, saving and clearing credentials
     * all do nothing.
     */
    private InetSocketAddress proxyAddress;
    private String targetUrl;
    private Context context;
    private static ProxyManager instance;

    /**
     * The arguments matter only on the first call; afterwards the existing instance is returned
     * even for a different URL. A constructor exception propagates and leaves instance null.
     */
    public static ProxyManager create(Context context, String targetUrl) throws Exception {
        if (instance == null) {
            instance = new ProxyManager(context, targetUrl);
        }
        return instance;
    }

    public static ProxyManager getInstance() {
        return instance;
    }

    /**
     * Deletes the stored credentials for the proxy before dropping the instance, so the next
     * create starts without them.
     */
    public static void release() {
        if (instance != null) {
            instance.clearCredentials();
        }
        instance = null;
    }

    /**
     * A null or empty URL throws before the context is checked. Detection must run before
     * loadCredentials because the storage keys depend on the detected address.
     */
    private ProxyManager(Context context, String targetUrl) throws Exception {
        if (targetUrl != null && !targetUrl.isEmpty()) {
            if (context == null) {
                throw new Exception("context is null");
            }

            this.targetUrl = targetUrl;
            this.context = context;

            detectSystemProxy();
            loadCredentials();
        } else {
            throw new Exception("TargetUrl is not valid!");
        }

    }

    private void detectSystemProxy() {
        try {
            // Takes the first proxy of type HTTP that has a socket address; DIRECT and SOCKS
            // entries are skipped. A malformed URL leaves the proxy disabled and the address null.
            List<Proxy> list = ProxySelector.getDefault().select(new URI(targetUrl));
            for (int i = 0; list != null && i < list.size(); i++) {
                Proxy proxy = list.get(i);
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    this.proxyAddress = (InetSocketAddress) proxy.address();
                    this.config.host = proxyAddress.getHostName();
                    this.config.port = proxyAddress.getPort();
                    this.config.enabled = true;
                    return;
                }
            }
        } catch (URISyntaxException e) {
        }

    }


    private void loadCredentials() {
        if (this.proxyAddress == null) {
            return;
        }

        // For example, host proxy1 and port 8080 give the keys "proxy1:8080_user:" and
        // "proxy1:8080_pass:".
        String proxyUrl = this.proxyAddress.getHostName() + ":" + this.proxyAddress.getPort();
        String userPref = proxyUrl + "_user:";
        String passPref = proxyUrl + "_pass:";

        String userName = ConfigPrefs.getString(userPref, null);
        String pass = ConfigPrefs.getString(passPref, null);
        // The user name is taken only together with a password that decrypts. A failed decrypt
        // leaves both unset, and trim() strips leading and trailing characters up to the space
        // character.
        if (pass != null) {
            try {
                AESEncodeDecode cipher = new AESEncodeDecode("KEY_PLACEHOLDER1", "IV_PLACEHOLDER01");
                byte[] password = cipher.decrypt(pass);
                this.config.userName = userName;
                this.config.password = new String(password).trim();
            } catch (Exception e) {
            }
        }
    }

    public InetSocketAddress getProxyAddress() {

        return proxyAddress;

    }

    public String getUserName() {
        return config.userName;
    }

    public String getPassword() {
        return config.password;
    }

    public boolean isProxyEnabled() {
        return config.enabled;
    }

    /**
     * A null user name or password is ignored entirely. Otherwise memory is updated even when
     * there is no proxy address to save under.
     */
    public void setCredentials(String userName, String password) {
        if (userName == null || password == null) {
            return;
        }
        this.config.userName = userName;
        this.config.password = password;
        saveCredentials(userName, password);
    }

    private void saveCredentials(String userName, String password) {
        if (userName == null || password == null || proxyAddress == null)
            return;

        String proxyUrl = this.proxyAddress.getHostName() + ":" + this.proxyAddress.getPort();
        String userPref = proxyUrl + "_user:";
        String passPref = proxyUrl + "_pass:";

        // save
        ConfigPrefs.putString(userPref, userName);
        try {
            AESEncodeDecode cipher = new AESEncodeDecode("KEY_PLACEHOLDER1", "IV_PLACEHOLDER01");
            // If encryption fails, the user name has already been stored without a password.
            ConfigPrefs.putString(passPref, AESEncodeDecode.bytesToHex(cipher.encrypt(this.config.password)));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing, not even clearing the in-memory values, when no proxy address was detected.
     */
    public void clearCredentials() {
        if (this.proxyAddress == null) {
            return;
        }

        String proxyUrl = this.proxyAddress.getHostName() + ":" + this.proxyAddress.getPort();
        String userPref = proxyUrl + "_user:";
        String passPref = proxyUrl + "_pass:";

        ConfigPrefs.removePref(userPref);
        ConfigPrefs.removePref(passPref);
        config.userName = null;
        config.password = null;
    }

    public ProxyConfig getConfig() {
        return config;
    }
}
