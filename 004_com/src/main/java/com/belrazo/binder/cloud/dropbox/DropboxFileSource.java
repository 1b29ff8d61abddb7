/*
 * Serves Dropbox listings, file downloads and thumbnails through the app's CloudStorage interface,
 * using the client passed to the constructor. listFolder turns each returned item into a
 * CloudEntry with toEntry, which formats dates through formatDate, and then moves folders ahead of
 * files. Client failures become ListingException codes. Both download methods write into a
 * FileOutputStream at the target path, close it in every case, and wrap library and file errors in
 * DownloadException. downloadFile reports progress through the inner ProgressListener, which
 * forwards to the listener stored by the latest downloadFile call.
 */
package com.belrazo.binder.cloud.dropbox;

import android.os.Bundle;
import android.text.TextUtils;

import com.b.a.b.g;
import com.b.a.b.h;
import com.b.a.c_2;
import com.belrazo.binder.ae.storage.CloudEntry;
import com.belrazo.binder.ae.storage.CloudStorage;
import com.belrazo.binder.ae.storage.DownloadException;
import com.belrazo.binder.ae.storage.ListingException;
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

public class DropboxFileSource implements CloudStorage {
    private com.b.a.a_2<com.b.a.a.a_2> client;

    /**
     * Passed to the client's download call. Its two-argument a forwards byte counts to the
     * listener field, so it reports to whichever listener was stored last.
     */
    private class ProgressListener extends c_2 {
        @Override
        public long a() {
            // Update progress every n
            return 0x64;
        }

        @Override
        public void a(long bytes, long total) {
            if (listener != null) {
                listener.onProgress(bytes, total);
            }
        }
    }

    private ProgressListener progressListener = new ProgressListener();

    private com.belrazo.binder.ae.storage.ProgressListener listener = null;

    /**
     * Locale.US lets English day and month names parse even when the device default locale is
     * different.
     */
    private static final DateFormat RFC_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    DropboxFileSource(com.b.a.a_2<com.b.a.a.a_2> client) {
        this.client = client;
    }

    @Override
    public ArrayList<CloudEntry> listFolder(String path, Object token) throws ListingException {
        // A null client means no sign-in has stored one in DropboxAccountManager.
        if (client == null || path == null) {
            throw new ListingException("INVALID_PARAMETERS");
        }

        try {
            com.b.a.a_2.c folder = client.a(path, 1000, null, true, null);
            ArrayList<CloudEntry> entries = new ArrayList<CloudEntry>();
            entries.clear();
            for (com.b.a.a_2.c entry : folder.n) {
                entries.add(toEntry(entry));
            }
            sortFoldersFirst(entries);
            return entries;
        } catch (h ex) {
            throw new ListingException("INVALID_TOKEN");
        } catch (g ex) {
            switch (ex.b) {
                case 401:
                case 403:
                    throw new ListingException("INVALID_TOKEN");
                default:
                    break;
            }
            throw new ListingException("Error");
        } catch (com.b.a.b.a_2 ex) {
            throw new ListingException("Error");
        }
    }

    @Override
    public SyncMode getThumbnailMode() {
        return SyncMode.Synchronous;
    }

    @Override
    public SyncMode getDownloadMode() {
        return SyncMode.Synchronous;
    }

    @Override
    public void downloadFile(CloudEntry sourceEntry, String targetDownloadFilePath, com.belrazo.binder.ae.storage.ProgressListener progressListener, Bundle extras) throws DownloadException {
        // Stored before the parameter check so the inner ProgressListener forwards to this call's
        // listener. It stays set after the call returns.
        listener = progressListener;

        if (client == null || sourceEntry == null || targetDownloadFilePath == null) {
            throw new DownloadException("INVALID_PARAMETERS");
        }

        try {
            File targetFile = new File(targetDownloadFilePath);
            FileOutputStream stream = null;
            // Opening the stream creates or truncates the target file. A missing parent directory
            // shows up as FileNotFoundException, which becomes a DownloadException.
            stream = new FileOutputStream(targetFile);
            try {
                client.a(sourceEntry.path, null, stream, this.progressListener);
            } finally {
                // Closed in finally so a failed transfer does not leak the stream. A partly
                // written file stays on disk.
                IOUtilsCompat.closeQuietly(stream);
            }
        } catch (com.b.a.b.a_2 ex) {
            throw new DownloadException(ex.getMessage());
        } catch (FileNotFoundException ex) {
            throw new DownloadException(ex.getMessage());
        }

    }

    @Override
    public void downloadThumbnail(CloudEntry sourceEntry, String targetDownloadFilePath) throws DownloadException {
        if (client == null || sourceEntry == null || targetDownloadFilePath == null) {
            throw new DownloadException("INVALID_PARAMETERS");
        }

        FileOutputStream output = null;
        try {
            File file = new File(targetDownloadFilePath);
            output = new FileOutputStream(file);
            try {
                // The thumbnail is requested as a 32x32 JPEG with no progress listener.
                client.a(sourceEntry.path, output, com.b.a.a_2.f.ICON_32x32, com.b.a.a_2.e.JPEG, null);
            } finally {
                IOUtilsCompat.closeQuietly(output);
            }
        } catch (FileNotFoundException ex) {
            throw new DownloadException(ex.getMessage());
        } catch (com.b.a.b.a_2 ex) {
            throw new DownloadException(ex.getMessage());
        }
    }

    /**
     * Both connect and disconnect do nothing; every call goes through the client given to the
     * constructor.
     */
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    /**
     * Stable partition in place. insertFileIndex counts the folders placed so far. Each later
     * folder is inserted at that index, and its old copy, now shifted to i+1, is removed. Example:
     * [f1, D1, f2, D2] becomes [D1, f1, f2, D2] at i=1, then [D1, D2, f1, f2] at i=3. The order
     * within folders and within files is kept.
     */
    private void sortFoldersFirst(ArrayList<CloudEntry> entries) {

        int insertFileIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).folder) {
                if (i != insertFileIndex) {
                    entries.add(insertFileIndex, entries.get(i));
                    entries.remove(i + 1);
                }
                ++insertFileIndex;
            }
        }
    }

    /**
     * Every entry starts visible with thumbnailRequested false. hasThumbnail, size, path and
     * mimeType are copied straight from the metadata fields.
     */
    private CloudEntry toEntry(com.b.a.a_2.c metadata) {
        CloudEntry entry = new CloudEntry();
        entry.name = metadata.a();
        // type and folder both come from metadata.d and must agree; sortFoldersFirst reads
        // folder.
        if (metadata.d) {
            entry.type = CloudEntry.EntryType.ENTRY_FOLDER;
        } else {
            entry.type = CloudEntry.EntryType.ENTRY_FILE;
        }
        entry.folder = metadata.d;
        entry.modified = formatDate(metadata.f);
        entry.path = metadata.g;
        entry.size = metadata.a;
        entry.hasThumbnail = metadata.l;
        entry.thumbnailRequested = false;
        entry.mimeType = metadata.j;
        entry.visible = true;
        return entry;
    }

    /**
     * A missing or unparseable date returns an empty string instead of throwing, so one bad
     * timestamp does not abort a listing. A valid date is reformatted to yyyy-MM-dd HH:mm by
     * DateUtils2.
     */
    private String formatDate(String metadataDate) {
        if (TextUtils.isEmpty(metadataDate)) {
            return "";
        }

        Date fileDate;
        try {
            fileDate = RFC_DATE_FORMAT.parse(metadataDate);
        } catch (ParseException ex) {
            return "";
        }
        return DateUtils2.format(fileDate, "yyyy-MM-dd HH:mm");
    }
}
