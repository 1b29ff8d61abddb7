/*
 * Describes one file chosen by the user, known by a path, or given as a web address. Instances
 * come only from the static factories, and each gets a random UUID and a creation time. fromUri
 * asks the content resolver for the size and a helper for the name. fromPath reads both from the
 * file system, and fromHttps marks the result as a web link. isValid and equals then depend on
 * which fields those factories set.
 */
package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.binder.model.util.FileUriUtil;
import com.belrazo.util.FileUtilsCompat;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {
    private Uri uri;
    private String path;
    private String name;
    private String uuid;
    private long size;
    // to indicate if it is a web link with file name
    private boolean webLink = false;

    private long createdTime;

    /**
     * Private, so instances come only from the factories. The random UUID set here is the only
     * identity that equals and hashCode use, and createdTime is the construction time in epoch
     * milliseconds.
     */
    private FileInfo() {
        uuid = UUID.randomUUID().toString();
        createdTime = System.currentTimeMillis();
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo file = new FileInfo();
        // With a null context or uri nothing is set, so the result has neither path nor uri and
        // isValid returns false.
        if (context != null && uri != null) {
            file.setUri(uri);

            // get the stream size of the file.
            Cursor returnCursor = null;
            try {
                // All columns are requested, but only OpenableColumns.SIZE of the first row is
                // read.
                returnCursor = context.getContentResolver().query(uri,
                        null,
                        null,
                        null,
                        null,
                        null);
                if (returnCursor != null) {
                    if (returnCursor.moveToFirst()) {
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        // A null size leaves size at 0. Any failure, such as a missing column or a
                        // value that is not a number, is caught and printed, which also leaves
                        // size at 0. The cursor is still closed in finally.
                        if (!returnCursor.isNull(sizeIndex)) {
                            file.setSize(Long.valueOf(returnCursor.getString(sizeIndex)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }

            // The name is looked up after the cursor is closed, and even when the size query
            // failed.
            String fileName = FileUriUtil.getFileName(context, uri);
            file.setName(fileName);
        }
        return file;
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo();
        // A null or empty path yields an instance with nothing set, which isValid rejects.
        if (!TextUtils.isEmpty(path)) {
            info.setPath(path);
            // Only the part after the last separator is kept, so a path ending in /docs/a.pdf
            // gives the name a.pdf.
            String fileName = FilenameUtils.getName(path);
            info.setName(fileName);
            info.setSize(FileUtilsCompat.sizeOf(new File(path)));
        }
        return info;
    }

    /**
     * Only uuid and createdTime are set, so isValid returns false, the same as fromPath with an
     * empty path.
     */
    public static FileInfo createEmptyPath() {
        return new FileInfo();
    }

    public static FileInfo fromHttps(String https) {
        Uri uri = Uri.parse(https);
        FileInfo file = new FileInfo();
        file.setUri(uri);
        // The host of the address becomes the name and size stays 0. webLink is set so callers can
        // tell this instance from a local file.
        file.setName(uri.getHost());
        file.setWebLink(true);
        return file;
    }

    public String getUuid() {
        return uuid;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isWebLink() {
        return webLink;
    }

    public void setWebLink(boolean webLink) {
        this.webLink = webLink;
    }

    public boolean isValid() {
        // Valid when there is a non-empty path or any uri, for example an instance from fromHttps.
        // This does not check that the file exists.
        if (TextUtils.isEmpty(path) && null == uri) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileInfo fileInfo = (FileInfo) o;
        // Equality rests only on the UUID, so two instances built from the same path are unequal.
        // One instance stays equal to itself after setters change its fields, and hashCode hashes
        // the same UUID to keep the two consistent.
        return uuid.equals(fileInfo.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        // path, webLink and createdTime are left out of this text.
        return "FileInfo{" +
                "uri=" + uri +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", size=" + size +
                '}';
    }
}
