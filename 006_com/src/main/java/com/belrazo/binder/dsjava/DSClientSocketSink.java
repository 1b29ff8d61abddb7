package com.belrazo.binder.dsjava;

/**
 * Turns socket events into abstract callbacks. Most of them are reposted to the UI thread through
 * HandlerOnUIThread, with this sink passed along.
 */
public abstract class DSClientSocketSink {
protected enum Reason{
	OPEN,
	ERROR,
	CLOSE,
	READ_TIMEOUT
}
public abstract void onConnect(DSClientSocketSink.Reason reason, DSClientSocketSink sink);
public abstract void onDisconnect(DSClientSocketSink.Reason reason, DSClientSocketSink sink);
public abstract void onReceive(byte[] data, DSClientSocketSink sink);
public abstract void onProxyAuthFailed(DSClientSocketSink sink);

public void onPong(String message, DSClientSocketSink sink) {};

public void onProxyAuthorizationFailed() {
	HandlerOnUIThread.getInstance().post(new Runnable(){
		@Override
		public void run() {
			onProxyAuthFailed(DSClientSocketSink.this);
		}
	});
}

public void onConnect() {
	HandlerOnUIThread.getInstance().post(new Runnable(){
		@Override
		public void run() {
			onConnect(Reason.OPEN,DSClientSocketSink.this);
		}
	});
};

public void onDisconnect() {
	HandlerOnUIThread.getInstance().post(new Runnable(){
		@Override
		public void run() {
			onDisconnect(Reason.CLOSE,DSClientSocketSink.this);
		}
	});
};
/**
 * Null data is dropped. The callback runs on the caller's thread, so implementations handle their
 * own threading.
 */
public void onReceive(byte[] data) {
	if (data == null) return;

	final byte[] recv = data;

	// Delivered directly on the calling thread, not through the UI handler.
	onReceive(recv, this);
};

public void onPong(String message) {
	final String pongMsg = message;
	HandlerOnUIThread.getInstance().post(new Runnable() {
		@Override
		public void run() {
			onPong(pongMsg, DSClientSocketSink.this);
		}
	});
}

}
