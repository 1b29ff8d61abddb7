/*
 * Called to build custom chat content for a binder object; the result is passed to the handler.
 */
package com.belrazo.sdk.chat.controller;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.ChatContent;

public interface OnCustomChatContentCallback {
    void onCreateCustomChatContent(BinderObject binderObject, ChatContent chatContent, CustomChatContentHandler handler);
}
