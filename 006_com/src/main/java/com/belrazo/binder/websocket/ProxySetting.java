/*
 * Process-wide proxy configuration is held in static fields, which XeBinderWebSocket.connect reads
 * each time it builds a connection config. Setting a server or credentials on their own also turns
 * the proxy on, while enableProxy toggles it without touching the stored values.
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

	public static void updateProxySetting(boolean isProxyEnabled, String proxyServer,
			int proxyPort, String proxyUserName, String proxyPassword) {
		ProxySetting.isProxyEnabled = isProxyEnabled;
		ProxySetting.proxyServer = proxyServer;
		ProxySetting.proxyPort = proxyPort;
		ProxySetting.proxyUserName = proxyUserName;
		ProxySetting.proxyUserPassword = proxyPassword;
	}

	public static void updateProxyServerInfo(String proxyServer, int proxyPort) {
		ProxySetting.isProxyEnabled = true;
		ProxySetting.proxyServer = proxyServer;
		ProxySetting.proxyPort = proxyPort;
	}

	/**
	 * Nulls become empty strings, and an empty name makes connect send no proxy credentials.
	 */
	public static void updateProxyCredentialInfo(String proxyUserName, String proxyPassword) {
		ProxySetting.isProxyEnabled = true;
		if (proxyUserName == null) {
			ProxySetting.proxyUserName = "";
		} else {
			ProxySetting.proxyUserName = proxyUserName;
		}
		if (proxyPassword == null) {
			ProxySetting.proxyUserPassword = "";
		} else {
			ProxySetting.proxyUserPassword = proxyPassword;
		}
	}

	public static void enableProxy(boolean isProxyEnabled) {
		ProxySetting.isProxyEnabled = isProxyEnabled;
	}
}
