package com.belrazo.binder.ui.adapter;

import android.content.Context;

import com.belrazo.binder.ui.common.EnhancedArrayAdapter;

/**
 * Holds the folder a list was built from. entryName and folderEntry are set separately, so either
 * may be null, and the caller must keep them consistent.
 */
public abstract class FileBrowserAdapter<T> extends EnhancedArrayAdapter<T>
{
    private String entryName;
    private T folderEntry;

    /** Constructor of class */
    public FileBrowserAdapter(Context context)
    {
        super(context);
    }

    /**
     * Get the folder entry name of this adapter, it may be null as this
     * adapter is created without it.
     * @return The name of the folder.
     */
    public String getEntryName()
    {
        return entryName;
    }

    public void setEntryName(String entryName)
    {
        this.entryName = entryName;
    }

    /**
     * Get the entry information from which the adapter creates the file lists.
     * @return The folder entry information.
     */
    public T getFolderEntry()
    {
        return folderEntry;
    }

    public void setFolderEntry(T folderEntry)
    {
        this.folderEntry = folderEntry;
    }
}
