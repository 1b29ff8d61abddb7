/*
 * Forwards log messages to an optional OnServerLogListener and drops them silently while none is
 * set; the listener can be replaced at any time.
 */
package com.belrazo.util;

public class MXServerLogTracer {
	private OnServerLogListener mOnServerLogListener;
	
	public void setOnServerLogListener(OnServerLogListener l) {
		// Passing null turns forwarding off.
		mOnServerLogListener = l;
	}
	
	public void d(String message) {
		if (mOnServerLogListener != null) {
			mOnServerLogListener.onOutputServerLog(0, message);
		}
	}
	
	public void w(String message) {
		if (mOnServerLogListener != null) {
			mOnServerLogListener.onOutputServerLog(0, message);
		}
	}
	
	public void e(String message) {
		if (mOnServerLogListener != null) {
			mOnServerLogListener.onOutputServerLog(0, message);
		}
	}
}
