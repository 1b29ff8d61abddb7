package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

/**
 * A file of a chat.
 */
public interface File extends Parcelable {

    String getName();

    /**
     * The chat holding the file, or null when it is not found.
     */
    Chat getChat();
}
