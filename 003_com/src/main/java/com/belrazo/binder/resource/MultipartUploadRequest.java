package com.belrazo.binder.resource;

import com.belrazo.board.BoardProto;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents multipart upload request
 *
 */
public class MultipartUploadRequest extends ResourceRequest {
	protected HashMap<String, String> headers = new HashMap<String, String>();
	public MultipartUploadRequest(String url, BoardProto.BoardItem payload,
			Map<String, String> headers, ResourceCallback callback, Object tag) {
		// Multipart uploads pass no local path or name. They keep the board item payload and the
		// extra headers instead.
		super(url, null/*path*/, null/*name*/, ResourceType.RESOURCE_UPLOAD_MULTIPART, callback, tag);
		this.payload = payload;
		// The entries are copied into this request's own map. A null argument leaves the map
		// empty, and later edits to the caller's map don't show here.
		if(headers != null){
			this.headers.putAll(headers);
		}
	}
	/**
	 * Get headers for the request
	 * @return request headers in HashMap
	 */
	public HashMap<String, String> getHeaders(){
		return headers;
	}
}
