/*
 * Multipart form entity that reports upload progress: the body is written through a byte-counting
 * stream whose running total goes to this entity's own onValue, which subclasses supply.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

abstract class CountingMultipartEntity extends MultipartEntity implements LongCallback {

	public CountingMultipartEntity(HttpMultipartMode mode) {
		super(mode);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Wrapping at write time means the count covers every byte of the encoded body, including
		// boundaries and part headers, not only file contents.
		super.writeTo(new ProgressOutputStream(out, this));
	}

	public void addPart(String name, ContentBody contentBody, String len, String md5) {
		FormBodyPart part = new FormBodyPart(name, contentBody);
		if(len != null)
			part.addField("Content-Length", len);
		super.addPart(part);
	}
}
