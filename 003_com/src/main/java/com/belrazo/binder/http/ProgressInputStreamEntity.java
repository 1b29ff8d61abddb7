/*
 * Request entity that copies a stream to the connection itself so it can report cumulative bytes
 * sent, against a fixed total, to the owning task's callback.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

class ProgressInputStreamEntity extends InputStreamEntity {
	final LocalFilePostTask owner;
	final long totalLength;
	final InputStream source;

	ProgressInputStreamEntity(LocalFilePostTask owner, InputStream src,
			long len, long totalLength, InputStream source) {
		super(src, len);
		this.owner = owner;
		this.totalLength = totalLength;
		this.source = source;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		
	     if (os == null) {
	            throw new IllegalArgumentException("Output stream cannot be null");
	        }
	        InputStream instream = null;
	        try {
	            // Reads from source, not from the stream given to super; LocalFilePostTask passes
	            // the same stream for both.
	            instream = source;
	            byte[] buffer = new byte[256*1024];
	            int l;
	            long progress = 0;
	            long total = totalLength;

	            while ((l = instream.read(buffer)) != -1) {
	            	   os.write(buffer, 0, l);
	            	   progress += l;

					HttpTransport.LOG.debug("http post on progress, " + progress
							+ " of " + total);

					if (owner.callback != null) {
						owner.callback.onProgress(owner.transport, owner.tag,
								null, progress, total);
					}
	            }
	            os.flush();
	        } finally {
	            // The output stream is closed even when copying fails.
	            os.close();
	        }
	}

}
