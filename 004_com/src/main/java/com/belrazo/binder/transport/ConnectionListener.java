/*
 * Connection calls these under its listener lock on state changes.
 */
package com.belrazo.binder.transport;

public interface ConnectionListener {
	public void onConnected();
	public void onDisconnected();
	public void onProxyAuthorizationFailed();
}
