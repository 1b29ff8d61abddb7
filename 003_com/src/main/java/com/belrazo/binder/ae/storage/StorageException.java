/*
 * Checked error for storage operations, optionally carrying a message.
 */
package com.belrazo.binder.ae.storage;

public class StorageException extends Exception {
	public StorageException() {
		super();
	}
	
	public StorageException(String e) {
		super(e);
	}

}
