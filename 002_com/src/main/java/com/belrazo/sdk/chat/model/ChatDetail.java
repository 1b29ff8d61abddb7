package com.belrazo.sdk.chat.model;

import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Map;

/**
 * The details of a chat and the changes to them: description, topic, cover, members and their
 * access, tags.
 */
public interface ChatDetail {

    void getChatDescription(ApiCallback<String> callback);

    void getChatEmailAddress(ApiCallback<String> callback);

    void updateChatDescription(String description, ApiCallback<Void> callback);

    void updateChatTopic(String topic, @NonNull ApiCallback<Void> callback);

    void updateChatCover(String filePath, @NonNull ApiCallback<Void> callback);

    void declineSignFile(SignFile signFile, String reason, ApiCallback<Void> callback);

    void updateUserAccessType(@NonNull User user, Chat.MemberAccessType type, @NonNull ApiCallback<Void> callback);

    void duplicateChat(String newName, @NonNull ApiCallback<Chat> callback);

    void inviteMembers(String orgId, List<String> uniqueIds, ApiCallback<Void> apiCallback);

    void inviteMembers(List<User> users, @NonNull ApiCallback<Void> callback);

    void removeMember(String uniqueId, String orgId, ApiCallback<Void> apiCallback);

    void getMembers(ApiCallback<List<ChatMember>> apiCallback);

    void setTags(Map<String, String> tags, @NonNull ApiCallback<Void> apiCallback);

    void cleanup();
}
