/*
 * Uploads one local file as the raw body of a POST, with upload progress reported through
 * ProgressInputStreamEntity, which reads this task's transport, tag and callback fields. Runs on
 * the transport's pool; the request itself is sent synchronously by executePost.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.resource.ResourceRequest;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.util.DigestUtils;
import com.belrazo.binder.util.MimeUtils;

import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

class LocalFilePostTask implements Runnable {
	final HttpTransport transport;
	final Object tag;
	final String path;
	final HttpCallback callback;
	final String url;
	final String cookie;
	
	LocalFilePostTask(HttpTransport transport, Object tag, String path,
			HttpCallback callback, String url, String cookie) {
		this.transport = transport;
		this.tag = tag;
		this.path = path;
		this.callback = callback;
		this.url = url;
		this.cookie = cookie;
	}

	@Override
	public void run() {
		
		// For a ResourceRequest tag, the resource name is replaced by the hex MD5 of the file
		// before any upload starts.
		if(tag instanceof ResourceRequest) {
			byte[] hash = DigestUtils.md5OfFile(path);
			String name = DigestUtils.toHexString(hash);
			((ResourceRequest)tag).setName(name); //reset resource name from hash
		}
		
		InputStream is = LocalStorage.openInputStream(path);
		long length = LocalStorage.getFileSize(path);
		String contentType = MimeUtils.getMimeType(path);

		// A file that cannot be opened or has length 0 is reported as HTTP 400 without sending
		// anything.
		if(is == null || length == 0) {
			HttpTransport.LOG.error("local input stream is " + is + ", length=" + length);

			if(callback != null) {
				callback.onError(transport, tag, null, HttpStatus.SC_BAD_REQUEST);
			}

		} else { 
			// The same stream is passed twice, and the length serves both as content length and as
			// the progress total.
			InputStreamEntity entity = new ProgressInputStreamEntity(this, is, length, length, is);
			entity.setContentType(contentType);

			HttpTransport.LOG.debug("url=" + url);

			HttpPost post = new HttpPost(url);
			
			boolean hasMessageId = true;
			if(tag instanceof ResourceRequest) {
				hasMessageId = ((ResourceRequest)tag).isRunning();
			}
			
			// A ResourceRequest tag that is not running gets no cookie; any other tag gets it
			// whenever one is given.
			if(cookie != null && hasMessageId) {
				post.addHeader("cookie", cookie);
			}
			
			post.setEntity(entity);
	        post.addHeader("Accept", "application/x-protobuf");

			transport.executePost(post, callback, tag);
		}

		// Closed here after executePost has returned, on both branches.
		if(is != null) {
			try {
				is.close();
			} catch (Exception x) {
				HttpTransport.LOG.error(x.getMessage());
			}
		}
	}
}
