package com.belrazo.sdk2.chat;

import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

/**
 * The chat client of the SDK: its one-to-one and dial-out calls (ChatClientUCCallEx), a contact
 * lookup, and its cleanup.
 */
public interface ChatClient extends ChatClientUCCallEx {

    /**
     * Find the contact with this unique id in this org; the callback gets null when there is none.
     */
    void getContactWithUniqueId(@NonNull String uniqueId, String orgId, @NonNull ApiCallback<User> callback);

    /**
     * Stop listening for calls and release what the client holds.
     */
    void cleanup();
}
