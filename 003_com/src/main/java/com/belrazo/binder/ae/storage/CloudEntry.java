/*
 * Mutable record for one listed item, shared by storages, the list adapter and downloads; isFolder
 * reads the same flag as the public folder field.
 */
package com.belrazo.binder.ae.storage;

public class CloudEntry {
	public enum EntryType {
		ENTRY_FILE, ENTRY_FOLDER, ENTRY_DRIVE
	}

	public String name;
	public boolean folder;
	public EntryType type;
	public long size;
	public String modified;
	public String path;
	public boolean hasThumbnail;
	public boolean thumbnailRequested;
	public String thumbnailPath;
	public String mimeType;
	public boolean visible;
	public Object userData;

	public boolean isFolder() {
		return this.folder;
	}
}
