/*
 * Mutable holder for one listed file, folder or drive, whose public fields are read and written
 * directly. The adapter reads type, name, size, date, MIME type and thumbnail flags from it.
 */
package com.belrazo.binder.ui.transfer;

public class TransferFileEntry {

    public String mFileName;
    public String mPath;
    public long mSize;
    public String mMimeType;
    public FileEntryType mType;
    public String mThumbnail;

    public String mModified;

    public boolean mRequestThumbnail;
    public boolean mHasThumbnail;
    public boolean mIsDir;

    public Object mOriginalEntry;

    public boolean mIsSupportingDownload;
    public String mDownloadLink;
    public String mDownloadThumbnailLink;


    /**
     * Reads only mIsDir; mType is not consulted.
     */
    public boolean isDir() {
        return this.mIsDir;
    }

    public enum FileEntryType {
        ENTRY_FILE,
        ENTRY_FOLDER,
        ENTRY_DRIVE
    }
}
