/*
 * Static utility that imports a local file into a chat by delegating to a new MethodWrapper,
 * passing null as its second argument.
 */
package com.belrazo.sdk.common;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.MethodWrapper;

public final class ToolKit {
    public static void saveFileToChat(Chat chat, String filePath, String fileName, ApiCallback<Void> callback)
    {
        new MethodWrapper().importFileToChat(chat, null, filePath, fileName, callback);
    }
}
