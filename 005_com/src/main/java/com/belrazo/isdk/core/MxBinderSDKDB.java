package com.belrazo.isdk.core;

/**
 * Keychain interface for the database password.
 */
public interface MxBinderSDKDB {

	/**
	 * The wrapper forwards to this. With no implementation set, get returns an empty string and
	 * set or remove return false.
	 */
	String GetDBPassFromKeyChain(String key);

	boolean SetDBPassToKeyChain(String key, String password);

	boolean RemoveDBPassFromKeyChain(String key);

}
