package com.belrazo.util;

/**
 * Implement this to receive the messages forwarded by MXServerLogTracer.
 */
public interface OnServerLogListener {
	/**
	 * @param logValue
	 * 		server feedback the log value 
	 */
	public void onOutputServerLog(int logLevel, String logValue);
}
