/*
 * Turns byte counts from CountingMultipartEntity into onProgress calls on the owning
 * ProtobufPostTask's callback.
 */
package com.belrazo.binder.http;

import org.apache.http.entity.mime.HttpMultipartMode;

class ProgressMultipartEntity extends CountingMultipartEntity {
	
	final ProtobufPostTask owner;

	ProgressMultipartEntity(ProtobufPostTask owner, HttpMultipartMode mode) {
		super(mode);
		this.owner = owner;
	}

	@Override
	public void onValue(long progress) {
		
		// The total is the multipart entity's content length as MultipartEntity reports it.
		long total = getContentLength();
		
		HttpTransport.LOG.debug("http post multipart on progress, " + progress + " of " + total);

		if(owner.callback != null) {
			owner.callback.onProgress(owner.transport, owner.tag,
					null, progress, total);
		}
	}

}
