package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

/**
 * A folder of a chat's files.
 */
public interface Folder extends Parcelable {

    String getName();

    long getUpdatedTime();

    long getCreatedTime();

    /**
     * The folder holding this one, or null at the top.
     */
    Folder getParentFolder();

    Chat getChat();
}
