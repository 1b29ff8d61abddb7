package com.belrazo.sdk.chat.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.Map;

/**
 * <p>Chat entity.</p>
 */
public interface Chat extends Parcelable {

    /**
     * <p>Get the chat detail.</p>
     *
     * @return a {@link ChatDetail} for this chat.
     */
    ChatDetail getChatDetail();

    /**
     * <p>Get the id.</p>
     *
     * @return a string for id.
     */
    String getId();

    /**
     * <p>If the chat is a individual one, the peer user should return.</p>
     * <p> Or the group chat info will return.</p>
     *
     * @return a {@link ChatMember} for peer user or group chat info.
     */
    ChatMember getIndividualPeerMember();

    /**
     * When true, getIndividualPeerMember returns the peer user. Otherwise it returns the group
     * chat info.
     */
    boolean isIndividualChat();

    /**
     * <p>Get the topic(or the chat subject).</p>
     *
     * @return a string for topic(or the chat subject).
     */
    String getTopic();

    /**
     * <p>Get the last feed timestamp.</p>
     *
     * @return a long for last feed timestamp.
     */
    long getLastFeedTimeStamp();

    /**
     * <p>Get the unread feed count of the chat.</p>
     *
     * @return a integer for unread feed count.
     */
    int getUnreadFeedCount();

    /**
     * <p>Get the last feed content.</p>
     *
     * @return a string for last feed content.
     */
    String getLastFeedContent();

    /**
     * <p>Get the last feed member.</p>
     *
     * @return a {@link User} for last feed member.
     */
    User getLastFeedMember();

    /**
     * <p>Get the category entity.</p>
     */
    Category getCategory();

    /**
     * Return the chat is in mute status or not.
     *
     * @return a {@link Boolean} for mute status.
     */
    boolean isMute();

    /**
     * Return the chat is in get favorite status or not.
     *
     * @return a {@link Boolean} for favorite status.
     */
    boolean isFavorite();

    /**
     * <p>Get the total todos count on it..</p>
     *
     * @return a integer for total todos count.
     */
    int getTotalTodosCount();

    /**
     * Whether the chat is accepted.
     */
    boolean isAccepted();

    /**
     * <p>Get the open todos count on it..</p>
     *
     * @return a integer for open todos count.
     */
    int getOpenTodosCount();

    /**
     * <p>Get the todos count on "assign to me".</p>
     *
     * @return a integer for "assign to me" todos count.
     */
    int getAssignToMeTodosCount();

    /**
     * <p>Get the chat cover data.</p>
     */
    void fetchCover(@NonNull ApiCallback<String> callback);

    /**
     * <p>Get sign files count that waiting for my turn.</p>
     *
     * @return a long for "My turn to sign" sign files count.
     */
    long getMyTurnSignFilesCount();

    /**
     * <p>Get sign files count that in this chat.</p>
     *
     * @return a long for sign files count.
     */
    long getSignFilesCount();

    /**
     * Creation time of the chat, as a long.
     */
    long getCreatedTime();

    /**
     * <p>Get the owner of the chat.</p>
     */
    User getOwner();

    /**
     * Access levels a member can hold in a chat. NONE stands for no access.
     */
    enum MemberAccessType {
        NONE,
        OWNER,
        EDITOR,
        VIEWER
    }

    /**
     * Membership states. INVITED and MEMBER are kept apart.
     */
    enum MemberStatus {
        INVITED,
        MEMBER
    }

    /**
     * <p>Mark the conversation as read.</p>
     *
     * @param callback the callback for the API.
     */
    void markAsRead(@NonNull ApiCallback<Void> callback);

    /**
     * <p>Mark the conversation as favorite.</p>
     *
     * @param isFavorite the favorite status.
     * @param callback   the callback for the API.
     */
    void markAsFavorite(boolean isFavorite, @NonNull ApiCallback<Void> callback);

    /**
     * <p>get the tags on this chat.</p>
     *
     * @return a map for this chat tags.
     */
    Map<String, String> getTags();

    /**
     * <p>Set the conversation mute status.</p>
     *
     * @param isMute   the mute status
     * @param callback the callback for the API
     */
    void setMute(boolean isMute, @NonNull ApiCallback<Void> callback);

    /**
     * <p>Move Chat to a Category </p>
     *
     * @param newCategory the category you want to move to
     */

    void moveToCategory(Category newCategory, ApiCallback<Void> apiCallback);
}
