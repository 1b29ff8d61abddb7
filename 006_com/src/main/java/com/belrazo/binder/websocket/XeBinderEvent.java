/*
 * Unit of work queued to the reactor and run on its thread.
 */
package com.belrazo.binder.websocket;

public interface XeBinderEvent {

	String getName();

	void onEventFire();
}
