package com.belrazo.binder.ae.storage;

/**
 * A folder listing failed; the message names why (INVALID_PARAMETERS, INVALID_TOKEN, ...).
 */
public class ListingException extends StorageException {
	public ListingException(String e) {
		super(e);
	}
}
