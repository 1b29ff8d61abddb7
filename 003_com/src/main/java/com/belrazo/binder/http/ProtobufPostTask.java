/*
 * Builds and sends a multipart POST whose parts are a fixed text part, the serialized BoardItem,
 * and local files that fields of the request header point at. Each attached file's path is put
 * into the caller's files map with its hex MD5 as value, so the caller can see which files were
 * sent under which name. Progress comes from ProgressMultipartEntity, which reads this task's
 * transport, tag and callback fields, and executePost sends the request synchronously on the pool
 * thread.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.resource.ResourceRequest;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.util.DigestUtils;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardPage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

class ProtobufPostTask implements Runnable {
	final HttpTransport transport;
	final HttpCallback callback;
	final Object tag;
	final BoardItem request;
	/**
	 * Mutated in run: each attached file's path maps to its hex MD5.
	 */
	final Map files;
	final String url;
	final String cookie;
	
	ProtobufPostTask(HttpTransport transport, HttpCallback callback,
			Object tag, BoardItem request, Map files, String url, String cookie) {
		this.transport = transport;
		this.callback = callback;
		this.tag = tag;
		this.request = request;
		this.files = files;
		this.url = url;
		this.cookie = cookie;
	}

	@Override
	public void run() {
		ProgressMultipartEntity entity = new ProgressMultipartEntity(this, HttpMultipartMode.STRICT);
		try {
			entity.addPart("hello", new StringBody("Hello"));
		} catch (UnsupportedEncodingException e) {
			HttpTransport.LOG.error(e.getMessage(), e);
		}

		byte[] body = request.toByteArray();
		// Byte count of the serialized request, sent as that part's Content-Length field.
		String length = String.valueOf(body.length);
		
		entity.addPart("request", new ByteArrayBody(body, "application/x-protobuf",
				null), length, null);

		HttpTransport.LOG.debug("request=" + request);

		// add local files referenced by the request as parts of the post body
		BoardProto.AccountInfo info = request.getHeader();

		// Only the board's first annotation is considered; it is attached as "resource" when its
		// local path exists.
		if ((info != null) && (info.hasBoard())
		&& (info.getBoard().getAnnotationCount() > 0)) {
			Annotation2 a = request.getHeader().getBoard().getAnnotation(0);
			if (a.hasLocalPath() && LocalStorage.fileExists(a.getLocalPath())) {
				String file = a.getLocalPath();
				// The hex digest becomes the name recorded in files; the Base64 form is passed to
				// addPart as md5.
				byte[] hash = DigestUtils.md5OfFile(file);
				String name = DigestUtils.toHexString(hash);
				String md5 = DigestUtils.encodeBase64(hash);

				// A path referenced twice keeps one entry with the same digest value.
				files.put(file, name);

				File f = new File(file);
				entity.addPart("resource", new FileBody(f,
						MimeUtils.getMimeType(f.getName())), String.valueOf(f
						.length()), md5);
			}
		}

		// Only the first tag is examined: its hash, extra and metadata fields are read as file
		// paths and attached as "vector", "background" and "thumbnail", then its first layer as
		// another "resource" part.
		if ((info != null) && (info.hasBoard())
				&& (info.getBoard().getTagsCount() > 0)) {

			BoardProto.Page p = info.getBoard().getTags(0);

			// hash as file name
			if (p.hasHash()) {
				if (LocalStorage.fileExists(p.getHash())) {
					String file = p.getHash();
					byte[] hash = DigestUtils.md5OfFile(file);
					String name = DigestUtils.toHexString(hash);
					String md5 = DigestUtils.encodeBase64(hash);

					files.put(file, name);

					File f = new File(file);
					entity.addPart("vector", new FileBody(f, MimeUtils
							.getMimeType(f.getName())), String.valueOf(f
							.length()), md5);
				}
			}
			// extra as file name
			if (p.hasExtra()) {
				if (LocalStorage.fileExists(p.getExtra())) {
					String file = p.getExtra();
					byte[] hash = DigestUtils.md5OfFile(file);
					String name = DigestUtils.toHexString(hash);
					String md5 = DigestUtils.encodeBase64(hash);

					files.put(file, name);

					File f = new File(file);
					entity.addPart("background", new FileBody(f, MimeUtils
							.getMimeType(f.getName())), String.valueOf(f
							.length()), md5);
				}
			}
			// metadata as file name
			if (p.hasMetadata()) {
				if (LocalStorage.fileExists(p.getMetadata())) {
					String file = p.getMetadata();
					byte[] hash = DigestUtils.md5OfFile(file);
					String name = DigestUtils.toHexString(hash);
					String md5 = DigestUtils.encodeBase64(hash);

					files.put(file, name);

					File f = new File(file);
					entity.addPart("thumbnail", new FileBody(f, MimeUtils
							.getMimeType(f.getName())), String.valueOf(f
							.length()), md5);
				}
			}
			
			if(p.getLayerCount() > 0) {
				Annotation2 a = p.getLayer(0);
				if (a.hasLocalPath() && LocalStorage.fileExists(a.getLocalPath())) {
					String file = a.getLocalPath();
					byte[] hash = DigestUtils.md5OfFile(file);
					String name = DigestUtils.toHexString(hash);
					String md5 = DigestUtils.encodeBase64(hash);

					files.put(file, name);

					File f = new File(file);
					entity.addPart("resource", new FileBody(f,
							MimeUtils.getMimeType(f.getName())), String.valueOf(f
							.length()), md5);
				}
			}
			// Every page of that tag is attached, using its URL as the file path; the part name is
			// the page subtitle or, if that is empty, the URL-encoded file name, so "page one.png"
			// becomes "page+one.png".
			for(int i = 0; i < p.getPageCount(); ++i) {
				BoardPage bp = p.getPage(i);
				String file = bp.getUrl();
				
				byte[] hash = DigestUtils.md5OfFile(file);
				String name = DigestUtils.toHexString(hash);
				String md5 = DigestUtils.encodeBase64(hash);

				files.put(file, name);

				File f = new File(file);
				FileBody b = new FileBody(f, MimeUtils.getMimeType(f.getName()));

				String comment = bp.getSubtitle();
				if (comment == null || comment.length() == 0) {
					try {
						comment = URLEncoder.encode(f.getName(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						HttpTransport.LOG.error(e.getMessage(), e);
					}
				}

				entity.addPart(comment, b, String.valueOf(f.length()), md5);
				
			}
		}

		// Three BoardInfo5 fields are read as image paths and attached as "picture", "picture2x"
		// and "picture4x" when the file exists.
		if (info != null && info.hasInfo()) {
			BoardInfo5 binfo = info.getInfo();

			if (binfo.hasOrganizationId()
					&& LocalStorage.fileExists(binfo.getOrganizationId())) {
				String file = binfo.getOrganizationId();
				byte[] hash = DigestUtils.md5OfFile(file);
				String name = DigestUtils.toHexString(hash);
				String md5 = DigestUtils.encodeBase64(hash);

				files.put(file, name);

				File f = new File(file);
				entity.addPart("picture", new FileBody(f,
						MimeUtils.getMimeType(f.getName())), String.valueOf(f
						.length()), md5);
			}

			if (binfo.hasCompanyName()
					&& LocalStorage.fileExists(binfo.getCompanyName())) {
				String file = binfo.getCompanyName();
				byte[] hash = DigestUtils.md5OfFile(file);
				String name = DigestUtils.toHexString(hash);
				String md5 = DigestUtils.encodeBase64(hash);

				files.put(file, name);

				File f = new File(file);
				entity.addPart("picture2x", new FileBody(f,
						MimeUtils.getMimeType(f.getName())), String.valueOf(f
						.length()), md5);
			}

			if (binfo.hasJobTitle()
					&& LocalStorage.fileExists(binfo.getJobTitle())) {
				String file = binfo.getJobTitle();
				byte[] hash = DigestUtils.md5OfFile(file);
				String name = DigestUtils.toHexString(hash);
				String md5 = DigestUtils.encodeBase64(hash);

				files.put(file, name);

				File f = new File(file);
				entity.addPart("picture4x", new FileBody(f,
						MimeUtils.getMimeType(f.getName())), String.valueOf(f
						.length()), md5);
			}

		}

		HttpTransport.LOG.debug("url=" + url);

		HttpPost post = new HttpPost(url);
		
		// Same cookie rule as LocalFilePostTask: a ResourceRequest tag that is not running is
		// posted without the cookie.
		boolean hasMessageId = true;
		if(tag instanceof ResourceRequest) {
			hasMessageId = ((ResourceRequest)tag).isRunning();
		}
		
		if(cookie != null && hasMessageId) {
			post.addHeader("cookie", cookie);
		}
        
        post.addHeader("Accept", "application/x-protobuf");
		post.setEntity(entity);
		
		// Blocks this pool thread until the response is read; progress callbacks fire on this
		// thread while the entity is written.
		transport.executePost(post, callback, tag);
	}
}
