/*
 * Implements CloudStorage on top of the session wrapper handed in by DropboxSessionManager.
 * listFolder turns each returned item into a CloudEntry and moves folders to the front, while
 * downloadFile and downloadThumbnail write content into a local file. Both modes report
 * Synchronous, so DownloadTask calls downloadFile from a background AsyncTask. Progress reaches
 * callers through one shared TransferProgressListener, which forwards to whichever
 * ProgressListener the latest downloadFile call supplied.
 */
package com.belrazo.binder.ae.dropbox;

import android.os.Bundle;
import android.text.TextUtils;

import com.c.a.b.g;
import com.c.a.c_2;
import com.belrazo.binder.ae.storage.CloudEntry;
import com.belrazo.binder.ae.storage.CloudEntry.EntryType;
import com.belrazo.binder.ae.storage.CloudStorage;
import com.belrazo.binder.ae.storage.DownloadException;
import com.belrazo.binder.ae.storage.ListingException;
import com.belrazo.binder.ae.storage.ProgressListener;
import com.belrazo.binder.ae.storage.StorageException;
import com.belrazo.binder.util.DateUtils2;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DropboxStorage implements CloudStorage {
	private com.c.a.a_2<com.c.a.a.a> dropboxApi;

	DropboxStorage(com.c.a.a_2<com.c.a.a.a> dropboxApi) {
		this.dropboxApi = dropboxApi;
	}

	/**
	 * Reads the outer listener field on each callback, so progress is dropped while that field is
	 * null.
	 */
	private class TransferProgressListener extends c_2 {
		@Override
		public long a() {
			return 100L;
		}

		@Override
		public void a(long bytes, long total) {
			if (listener != null)
				listener.onProgress(bytes, total);
		}
	}

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private TransferProgressListener progressCallback = new TransferProgressListener();
	private ProgressListener listener = null;

	@Override
	public void connect() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public ArrayList<CloudEntry> listFolder(String path, Object userData) throws ListingException {
		// Rejected before any request, e.g. when the manager handed over a null wrapper after
		// sign-out.
		if (dropboxApi == null || path == null) {
			throw new ListingException("INVALID_PARAMETERS");
		}

		try {
			com.c.a.a_2.c dbFolder = dropboxApi.a(path, 1000, null, true, null);
			ArrayList<CloudEntry> folder = new ArrayList<CloudEntry>();
			folder.clear();
			for (com.c.a.a_2.c item : dbFolder.n) {
				folder.add(toEntry(item));
			}

			sortFoldersFirst(folder);
			return folder;
		} catch (com.c.a.b.h ex) {
			throw new ListingException("INVALID_TOKEN");
		} catch (g e) {
			// An e.b of 401 or 403 is reported the same way as the token exception above, as
			// INVALID_TOKEN; any other value becomes a generic Error.
			switch (e.b) {
				case 401:
				case 403:
					throw new ListingException("INVALID_TOKEN");
				default:
					throw new ListingException("Error");
			}
		} catch (com.c.a.b.a ex) {
			throw new ListingException("Error");
		}
	}

	/**
	 * Stable in-place partition: each folder is inserted at pos, and its old copy, now one slot
	 * later, is removed. Example: [F1, D1, F2, D2] becomes [D1, F1, F2, D2] and then [D1, D2, F1,
	 * F2], keeping both groups in their original order.
	 */
	private void sortFoldersFirst(ArrayList<CloudEntry> list) {
		int pos = 0;
		CloudEntry e;
		for (int i = 0; i < list.size(); i++) {
			e = list.get(i);
			if (e.folder) {
				if (i != pos) {
					list.add(pos, list.get(i));
					list.remove(i + 1);
				}
				pos++;
			}
		}
	}

	/**
	 * meta.d drives both type and folder, so the two always agree; thumbnailRequested starts false
	 * so the adapter requests each thumbnail only once.
	 */
	private CloudEntry toEntry(com.c.a.a_2.c meta) {
		CloudEntry entry = new CloudEntry();

		entry.name = meta.a();
		if (meta.d) {
			entry.type = EntryType.ENTRY_FOLDER;
		} else {
			entry.type = EntryType.ENTRY_FILE;
		}
		entry.folder = meta.d;
		entry.modified = formatDate(meta.f);
		entry.path = meta.g;
		entry.size = meta.a;
		entry.hasThumbnail = meta.l;
		entry.thumbnailRequested = false;
		entry.mimeType = meta.j;
		entry.visible = true;
		return entry;
	}

	/**
	 * Parses with the US locale so English day and month names work on any device. Returns an
	 * empty string for empty or unparseable input instead of throwing.
	 */
	private String formatDate(String dateStr) {
		if (TextUtils.isEmpty(dateStr)) {
			return "";
		}

		try {
			Date dt = DATE_FORMAT.parse(dateStr);
			return DateUtils2.format(dt, "yyyy-MM-dd HH:mm");
		} catch (ParseException e) {
			return "";
		}
	}

	@Override
	public SyncMode getDownloadMode() {
		return SyncMode.Synchronous;
	}

	@Override
	public void downloadFile(CloudEntry entry, String localPath, ProgressListener listener, Bundle extras) throws StorageException {
		// Stored before validation so that progressCallback forwards to this call's listener.
		this.listener = listener;
		if (dropboxApi == null || entry == null || localPath == null) {
			throw new StorageException("INVALID_PARAMETERS");
		}

		try {
			File f = new File(localPath);
			FileOutputStream data = null;

			// Opening the stream creates or truncates the target file, and the finally block
			// closes it even when the transfer throws.
			data = new FileOutputStream(f);
			try {
				dropboxApi.a(entry.path, null, data, progressCallback);
			} finally {
				IOUtilsCompat.closeQuietly(data);
			}
		} catch (com.c.a.b.a ex) {
			throw new StorageException(ex.getMessage());
		} catch (FileNotFoundException ex) {
			throw new StorageException(ex.getMessage());
		}
	}

	@Override
	public SyncMode getThumbnailMode() {
		return SyncMode.Synchronous;
	}

	@Override
	public void downloadThumbnail(CloudEntry entry, String localPath) throws DownloadException {
		if (dropboxApi == null || entry == null || localPath == null) {
			throw new DownloadException("INVALID_PARAMETERS");
		}

		try {
			File f = new File(localPath);
			FileOutputStream data = null;

			data = new FileOutputStream(f);
			try {
				// No progress callback is passed for thumbnails.
				dropboxApi.a(entry.path, data, com.c.a.a_2.f.ICON_32x32, com.c.a.a_2.e.JPEG, null);
			} finally {
				IOUtilsCompat.closeQuietly(data);
			}
		} catch (FileNotFoundException ex) {

			throw new DownloadException(ex.getMessage());
		} catch (com.c.a.b.a ex) {

			throw new DownloadException(ex.getMessage());
		}
	}
}
