/*
 * Callback for transfer progress, given as bytes done out of a total.
 */
package com.belrazo.binder.ae.storage;

public interface ProgressListener {
	void onProgress(long bytes, long total);
}
