package com.belrazo.binder.transport;

/**
 * Carries a request's callback together with the caller's extra data, as the request's bound data,
 * until its response arrives.
 */
public class CallbackHolder {
	private final ResponseCallback callback;
	private final Object extra;

	public CallbackHolder(ResponseCallback callback, Object extra) {
		this.callback = callback;
		this.extra = extra;
	}

	public ResponseCallback getCallback() {
		return callback;
	}

	public Object getExtra() {
		return extra;
	}
}
