/*
 * Holds one process-wide proxy configuration in static fields that callers overwrite through the
 * update methods; setting server or credential info also switches the proxy on.
 */
package com.belrazo.binder.websocket;

public class ProxySetting {

	public static boolean isProxyEnabled;
	public static String proxyServer;
	public static int proxyPort;
	public static String proxyUserName;
	public static String proxyUserPassword;

	static {
		isProxyEnabled = false;
		proxyServer = "";
		proxyPort = 0;
		proxyUserName = "";
		proxyUserPassword = "";
	}

	/**
	 * Replaces all five fields as given and passes nulls through, unlike
	 * updateProxyCredentialInfo.
	 */
	public static void updateProxySetting(boolean enabled, String proxyServer, int proxyPort, String userName,
			String password) {
		ProxySetting.isProxyEnabled = enabled;
		ProxySetting.proxyServer = proxyServer;
		ProxySetting.proxyPort = proxyPort;
		ProxySetting.proxyUserName = userName;
		ProxySetting.proxyUserPassword = password;
	}

	public static void updateProxyServerInfo(String proxyServer, int proxyPort) {
		isProxyEnabled = true;
		ProxySetting.proxyServer = proxyServer;
		ProxySetting.proxyPort = proxyPort;
	}

	public static void updateProxyCredentialInfo(String userName, String password) {
		isProxyEnabled = true;

		// A null user name or password is stored as an empty string.
		if (userName == null)
			ProxySetting.proxyUserName = "";
		else
			ProxySetting.proxyUserName = userName;

		if (password == null)
			ProxySetting.proxyUserPassword = "";
		else
			ProxySetting.proxyUserPassword = password;
	}

	/**
	 * Changes only the flag, so the server and credentials set earlier are kept for re-enabling.
	 */
	public static void enableProxy(boolean enabled) {
		ProxySetting.isProxyEnabled = enabled;
	}
}
