/*
 * Receives the outcome of a transport request (progress counts, completion, errors, redirects and
 * response bodies), each call carrying the transport that ran it and the caller's tag object.
 */
package com.belrazo.binder.http;

import org.apache.http.HttpResponse;

public interface HttpCallback {
	public void onProgress(HttpTransport transport, Object tag, String url,
										long progress, long total);
	public void onComplete(HttpTransport transport, Object tag, String url,
										int statusCode);
	public void onError(HttpTransport transport, Object tag, String url,
										int statusCode);
	public void onRedirect(HttpTransport transport, Object tag, String url,
										HttpResponse res);
	public void onData(HttpTransport transport, Object tag, String url,
										int statusCode, String contentType, byte[] data);
}
