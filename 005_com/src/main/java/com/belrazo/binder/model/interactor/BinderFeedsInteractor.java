package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

public interface BinderFeedsInteractor {

    void init(final BinderObject binder, OnBinderFeedCallback callback);

    void subscribeAllFeeds(Interactor.Callback<Collection<BinderFeed>> callback);

    /**
     * The paging parameters are boxed, so an implementation can accept null for any of them,
     * unlike the callback, which is marked non-null.
     */
    void retrieveFeeds(Long timestamp, Integer count, Integer iOffset, @NonNull Interactor.Callback<Collection<BinderFeed>> callback);

    void subscribePendingInvites(final Interactor.Callback<Collection<BinderFeed>> callback);

    /**
     * Returns a feed directly rather than through a callback, so the caller holds a BinderFeed of
     * the type the first sendVoiceMessage takes as msgFeed.
     */
    BinderFeed createVoiceMessageFeed(String messageId);

    void sendVoiceMessage(final BinderFeed msgFeed, String filePath, long duration, String cert, Interactor.Callback<Void> callback);

    /**
     * Differs from the overload above by an extra EntityBase argument, and its first feed
     * parameter is named replyTo rather than msgFeed.
     */
    void sendVoiceMessage(final BinderFeed replyTo, final String filePath, long duration, String cert, EntityBase entity, Interactor.Callback<Void> callback);

    void sendTextMessage(String message, String msgId, List<String> atTokenIds, String clientMsgId, Interactor.Callback<BinderFeed> callback);

    /**
     * Same as the overload above plus an EntityBase. Both text overloads complete with a
     * BinderFeed, not Void.
     */
    void sendTextMessage(String message, String msgId, List<String> atTokenIds, String clientMsgId, EntityBase entity, Interactor.Callback<BinderFeed> callback);

    void updateTextMessage(@NonNull BinderFeed msgFeed, String message, String cert, List<String> atTokenIds, boolean deleteUrlPreview, String msgId,
            Interactor.Callback<Void> callback);

    void updateURLPreview(@NonNull BinderFeed msgFeed, String message, Interactor.Callback<Void> callback);

    void forwardTextMessage(String message, String targetId, String certificate, Interactor.Callback<Void> callback);

    void setFavorite(@NonNull BinderFeed binderFeed, boolean isFavorite, Interactor.Callback<Void> callback);

    void setFeedStatus(@NonNull BinderFeed binderFeed, int status, Interactor.Callback<Void> callback);

    /**
     * Deprecated variant without priority and due date; the overload below takes both as int
     * values.
     */
    @Deprecated
    void createTodo(String title, String description, List<String> assigneeIds, Interactor.Callback<BinderTodo> callback);

    void createTodo(String title, String description, List<String> assigneeIds, int priority, int dueDate, Interactor.Callback<BinderTodo> callback);

    void deleteFeed(@NonNull BinderFeed binderFeed, boolean deleteChildFeeds, Interactor.Callback<Void> callback);

    void cancelUploadingFeed(@NonNull BinderFeed binderFeed, Interactor.Callback<Void> callback);

    /**
     * The three overloads differ only in target: a message string, a UserBinder, or a UserBinder
     * with a folder and a file id.
     */
    void copyFeedResource(BinderFeed resFeed, String message, Interactor.Callback<Void> callback);

    void copyFeedResource(BinderFeed resFeed, UserBinder binder, Interactor.Callback<Void> callback);

    void copyFeedResource(BinderFeed resFeed, UserBinder targetBinder, BinderFolder targetFolder, String targetFileId, Interactor.Callback<Void> callback);

    void cleanup();

    void createWebAppToken(BinderFeed feed, Interactor.Callback<String> callback);

    void deleteComment(BinderComment comment, Interactor.Callback<Void> callback);

    void deleteURLPreview(BinderComment comment, Interactor.Callback<Void> callback);

    /**
     * Listener passed to init. Each change method receives a list of feeds, and
     * onBinderTooManyFeeds carries no data.
     */
    interface OnBinderFeedCallback {
        void onBinderFeedsCreated(List<BinderFeed> binderFeeds);

        void onBinderFeedsUpdated(List<BinderFeed> binderFeeds);

        void onBinderFeedsDeleted(List<BinderFeed> binderFeeds);

        void onBinderTooManyFeeds();
    }

    /**
     * Gives every listener method an empty body, so a subclass can override only the events it
     * needs.
     */
    class BinderFeedCallbackAdapter implements OnBinderFeedCallback {

        @Override
        public void onBinderFeedsCreated(List<BinderFeed> binderFeeds) {

        }

        @Override
        public void onBinderFeedsUpdated(List<BinderFeed> binderFeeds) {

        }

        @Override
        public void onBinderFeedsDeleted(List<BinderFeed> binderFeeds) {

        }

        @Override
        public void onBinderTooManyFeeds() {

        }
    }
}
