/*
 * Mutable record of one cached passcode: the binder id as key, the passcode, the millisecond time
 * of last use as set by PasscodeCache, and a verified flag that starts false.
 */
package com.belrazo.binder.agent;

public class PasscodeEntry {
	private String key = null;
	private String passcode = null;
	private long timestamp ;

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	private boolean verified = false;
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getPasscode() {
		return passcode;
	}
	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
