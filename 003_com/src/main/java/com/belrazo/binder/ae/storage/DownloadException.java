package com.belrazo.binder.ae.storage;

/**
 * A download failed; the message names why.
 */
public class DownloadException extends StorageException {
	public DownloadException(String e) {
		super(e);
	}
}
