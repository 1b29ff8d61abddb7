package com.belrazo.sdk.common;

import android.os.Bundle;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.MethodWrapper;

import java.util.List;

public final class ToolKit {
    /**
     * Process-wide static holding one filter at a time. It is null until set, and set again
     * replaces it.
     */
    private static ChatsFilter chatsFilter;

    /**
     * Copy the file to the given Chat
     *
     * @param chat the chat to which the file is saved
     * @param filePath the absolute file path
     * @param fileName the file name specified
     * @param apiCallback the api callback
     */
    public static void saveFileToChat(final Chat chat, final String filePath, final String fileName, final ApiCallback<Void> apiCallback) {
        // Returns at once. The outcome reaches the caller only through apiCallback.
        new MethodWrapper().importFileToChat(chat, null, filePath, fileName, apiCallback);
    }

    public static void setSelectChatsFilter(ChatsFilter filter) {
        chatsFilter = filter;
    }

    public static ChatsFilter getSelectChatsFilter() {
        return chatsFilter;
    }

    /**
     * Receives the candidate chats and a config Bundle, and returns the chats to use.
     */
    public interface ChatsFilter {
        List<Chat> filter(List<Chat> chats, Bundle config);
    }
}
