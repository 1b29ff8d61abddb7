/*
 * Sends one binder's chat and feed operations to the SDK as JSON requests and keeps in-memory feed
 * objects keyed by feed id, so that an id already seen maps back to the same BinderFeed instance.
 * init must run first, because nearly every request reads the binder's object id. Two long-lived
 * subscriptions, for the board feeds and for the delegate_feeds list, are each keyed by a random
 * UUID: the onExecute reply fills the initial list for a one-shot callback, and onResponse pushes
 * are sorted into created, updated and deleted lists and passed to the feed callback given to
 * init. One-off operations send a request and map the response code to onCompleted or onError.
 * cleanup drops the feed callback and unregisters both subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the binder, the feed callback, the two subscription ids and the two feed caches. These are
 * read and written both by the public methods and by the SDK listeners registered here.
 */
public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {

    private final static String TAG = "BinderFeedsInteractorImpl";
    /**
     * Taken from SdkFactory once, when the object is built. Every request, listener registration
     * and unregistration in this class goes through this instance.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Maps feed id to the BinderFeed handed out for it. Subscription pushes, the initial feed
     * list, pagination results and voice-message placeholders fill it. Entries leave only on a
     * DELETE push or on the local deletion of an offline feed.
     */
    private Map<String, BinderFeed> feedCache = new HashMap<>();
    /**
     * Same role as feedCache, but only for the delegate_feeds list used by the pending-invites
     * subscription. No id moves between the two maps.
     */
    private Map<String, BinderFeed> delegateFeedCache = new HashMap<>();
    /**
     * Set by init and read by almost every request for its object id. Calling those methods before
     * init dereferences null and throws NullPointerException.
     */
    private BinderObject binder;
    /**
     * UUID used both as the request id and as the listener key of the current feed subscription.
     * It is null when no feed subscription is registered.
     */
    private String feedsSubscribeId;
    /**
     * UUID of the current pending-invites subscription, with the same dual use and null meaning as
     * feedsSubscribeId.
     */
    private String pendingInvitesSubscribeId;
    /**
     * Receives pushed feed changes and local offline deletions. Every use is guarded by a null
     * check because cleanup sets it to null.
     */
    private OnBinderFeedCallback feedCallback;

    @Override
    public void init(BinderObject binder, OnBinderFeedCallback feedCallback) {
        this.binder = binder;
        this.feedCallback = feedCallback;
    }

    @Override
    public void subscribeAllFeeds(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Drops the previous listener before its id is overwritten on the next line. Otherwise
        // this instance could no longer unregister that listener.
        unsubscribeFeeds();
        feedsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(feedsSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                handleFeedsUpdated(response);
            }

            @Override
            public void onExecute(JsonResponse response, String subId) {
                handleAllFeedsRetrieved(response, callback);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        // The request id equals the listener key, which is how the SDK's replies for this
        // subscription reach the listener registered above.
        request.setRequestId(feedsSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        Log.d(TAG, "subscribeAllFeeds(), request={}", request);
        sdk.sendLongRequest(request);
    }

    @Override
    public void retrieveFeeds(Long startFeedId, Integer prevCount, Integer nextCount,
                              @NonNull final Interactor.Callback<Collection<BinderFeed>> callback) {
        JsonRequest request = new JsonRequest("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (startFeedId != null)
            request.addDataItem("start_feed", startFeedId);
        if (prevCount != null)
            request.addDataItem("prev_count", prevCount);
        if (nextCount != null)
            request.addDataItem("next_count", nextCount);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Parsing reuses instances already in feedCache and drops hidden feed types,
                    // so the list passed on can be shorter than the server's page.
                    List<BinderFeed> feeds = parseFeedsFromResponse(response, binder.getObjectId());
                    callback.onCompleted(feeds);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void subscribePendingInvites(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Unregisters any earlier pending-invites listener so this instance never holds two of
        // them.
        unsubscribePendingInvites();
        pendingInvitesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(pendingInvitesSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                handleDelegateFeedsUpdated(response);
            }

            @Override
            public void onExecute(JsonResponse response, String subId) {
                handlePendingInvitesRetrieved(response, callback);
            }
        });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(pendingInvitesSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binder.getObjectId());
        // Selects which list of the binder RETRIEVE_LIST returns and keeps pushing changes for.
        request.addDataItem("property", "delegate_feeds");
        Log.d(TAG, "subscribePendingInvites(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /*
     * Voice message
     */
    @Override
    public BinderFeed createVoiceMessageFeed(String filePath) {
        // One timestamp is used for the created and updated times of both the feed and its
        // comment, so all four values match.
        long currentTime = System.currentTimeMillis();
        FileImportInteractor fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binder);
        FileImportInteractor.UploadFileFeed uploadFeed = new FileImportInteractor.UploadFileFeed();
        // Fills in the mFeedId and mFileId fields of uploadFeed that are read below. The
        // short-lived FileImportInteractor is used only for this.
        fileImportInteractor.generateUploadFileFeed(uploadFeed);

        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, uploadFeed.mFeedId, uploadFeed.mFileId);

        BinderFeed feed = new BinderFeed(true);
        feed.setId(uploadFeed.mFeedId);
        feed.setObjectId(binder.getObjectId());
        feed.setType(Constants.BinderFeedType.FEED_BOARD_COMMENT);
        feed.setActor(binder.getMyselfInTeam());
        feed.setCreatedTime(currentTime);
        feed.setUpdatedTime(currentTime);

        BinderComment comment = new BinderComment(true);
        comment.setHasMedia(true);
        comment.setId(uploadFeed.mFileId);
        comment.setObjectId(binder.getObjectId());
        comment.setCreatedTime(currentTime);
        comment.setUpdatedTime(currentTime);
        comment.setResourcePath(filePath);
        feed.setBinderComment(comment);

        feedCache.put(feed.getId(), feed);
        return feed;
    }

    @Override
    public void sendVoiceMessage(BinderFeed feed, String filePath, long duration,
                                 String text, Interactor.Callback<Void> callback) {
        sendVoiceMessage(feed, filePath, duration, text, null, callback);
    }

    @Override
    public void sendVoiceMessage(BinderFeed feed, String filePath, long duration, String text,
                                 EntityBase quote, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        JsonRequest request = new JsonRequest("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        // Text is optional here and, unlike in sendTextMessage, it is sent untrimmed.
        if (!StringUtils.isEmpty(text)) {
            request.addDataItem("text", text);
        }
        request.addDataItem("path", filePath);
        request.addDataItem("duration", duration);
        request.addDataItem("upload_id", feed.getId());
        // At most one original_* key is added. The types are tested in this order and the first
        // match wins, and a null or other quote adds nothing. UserBinder is the one case that
        // sends its binder id rather than getId.
        if (quote instanceof BinderComment) {
            request.addDataItem("original_comment", quote.getId());
        } else if (quote instanceof SignatureFile) {
            request.addDataItem("original_signature", quote.getId());
        } else if (quote instanceof BinderFile) {
            request.addDataItem("original_file", quote.getId());
        } else if (quote instanceof UserBinder) {
            request.addDataItem("original_session", ((UserBinder) quote).getBinderId());
        } else if (quote instanceof BinderTransaction) {
            request.addDataItem("original_transaction", quote.getId());
        }

        Log.d(TAG, "sendVoiceMessage(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * Text Message
     */
    @Override
    public void sendTextMessage(String text, String richText,
                                List<String> mentionedUserIds,
                                String urlPreview,
                                final Interactor.Callback<BinderFeed> callback) {
        // Same as the fuller overload, with no quoted item.
        sendTextMessage(text, richText, mentionedUserIds, urlPreview, null, callback);
    }

    @Override
    public void sendTextMessage(String text, String richText,
                                List<String> mentionedUserIds,
                                String urlPreview,
                                EntityBase quote,
                                final Interactor.Callback<BinderFeed> callback) {

        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // When notifications are switched off for this binder, the comment is sent silently.
        // updateTextMessage, updateURLPreview, deleteURLPreview and forwardTextMessage do the
        // same.
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            request.addDataItem("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }
        // An empty mention list is left out rather than sent as an empty array.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        if (!StringUtils.isEmpty(urlPreview)) {
            request.addDataItem("url_preview", urlPreview);
        }
        // Same quote mapping as in sendVoiceMessage: the first matching type adds its one
        // original_* key.
        if (quote instanceof BinderComment) {
            request.addDataItem("original_comment", quote.getId());
        } else if (quote instanceof SignatureFile) {
            request.addDataItem("original_signature", quote.getId());
        } else if (quote instanceof BinderFile) {
            request.addDataItem("original_file", quote.getId());
        } else if (quote instanceof UserBinder) {
            request.addDataItem("original_session", ((UserBinder) quote).getBinderId());
        } else if (quote instanceof BinderTransaction) {
            request.addDataItem("original_transaction", quote.getId());
        }

        Log.d(TAG, "sendTextMessage(), req={}", request);
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subId) {
                Log.d(TAG, "sendTextMessage(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // On success the caller gets only a skeleton feed holding the returned feed_id
                    // and the binder's object id. It is not put in feedCache, and the full feed
                    // arrives through the subscription. If the response carries no data, the
                    // callback receives null.
                    BinderFeed feed = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String feedId = data.stringValueWithKey("feed_id");
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(feed);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateTextMessage(@NonNull BinderFeed feed, String text, String richText,
                                  List<String> mentionedUsers,
                                  boolean isUpdateUrlPreview,
                                  String urlPreview,
                                  final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }

        BinderComment comment = feed.getBinderComment();
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }

        if (StringUtils.isNotEmpty(text)) {
            request.addDataItem("text", text.trim());
        }

        if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }

        // is_update_url_preview is always sent. For example, true with a null urlPreview sends
        // both keys with url_preview null, while false sends only the false flag.
        if (isUpdateUrlPreview) {
            request.addDataItem("is_update_url_preview", Boolean.TRUE);
            request.addDataItem("url_preview", urlPreview);
        } else {
            request.addDataItem("is_update_url_preview", Boolean.FALSE);
        }
        // Marks the comment as modified. updateURLPreview sends false for the same key through the
        // same command.
        request.addDataItem("is_modified", Boolean.TRUE);

        Log.d(TAG, "updateTextMessage(), req={}", request);
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateURLPreview(@NonNull BinderFeed feed,
                                 String urlPreview,
                                 final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }

        BinderComment comment = feed.getBinderComment();
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }

        request.addDataItem("is_update_url_preview", Boolean.TRUE);
        request.addDataItem("url_preview", urlPreview);
        request.addDataItem("is_modified", Boolean.FALSE);

        Log.d(TAG, "updateURLPreview(), req={}", request);
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteURLPreview(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }

        if (comment != null)
            request.addDataItem("comment_id", comment.getId());
        request.addDataItem("is_delete_url_preview", Boolean.TRUE);

        Log.d(TAG, "deleteURLPreview(), req={}", request);
        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void forwardTextMessage(String text,
                                   String richText,
                                   String urlPreview,
                                   final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        JsonRequest request = new JsonRequest("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("to_board_id", binder.getObjectId());
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            request.setSilent(true);
        }
        // Unlike sendTextMessage, only one form is sent and plain text wins. For example, text
        // "hi" with rich text "<b>hi</b>" sends only text "hi".
        if (StringUtils.isNotEmpty(text)) {
            request.addDataItem("text", text.trim());
        }
        else if (StringUtils.isNotEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }

        if (!StringUtils.isEmpty(urlPreview)) {
            request.addDataItem("url_preview", urlPreview);
        }

        sdk.sendBytesRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setFavorite(@NonNull final BinderFeed feed, boolean isFavorite, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        String req = isFavorite ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE";
        JsonRequest request = new JsonRequest(req);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        Log.d(TAG, "setFavorite(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setFeedStatus(@NonNull BinderFeed feed, int status, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "setFeedStatus(), <feed> must not be null!");
            return;
        }

        JsonRequest request = new JsonRequest("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        request.addDataItem("status", status);
        Log.d(TAG, "setFeedStatus(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createTodo(String name, String summary, List<String> mentionedUsers, final Interactor.Callback<BinderTodo> callback) {
        createTodo(name, summary, mentionedUsers, -1, -1, callback);
    }

    @Override
    public void createTodo(String name, String summary, List<String> mentionedUsers, int creatorType, int assigneeType,
                           final Interactor.Callback<BinderTodo> callback) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest request = new JsonRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("name", name);

        if (!TextUtils.isEmpty(summary)) {
            request.addDataItem("note", summary);
        }

        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            request.addDataItem("mentioned_user_ids", mentionedUsers);
        }

        if (creatorType != -1) {
            request.addDataItem("editable_editor_type", creatorType);
        }
        if (assigneeType != -1) {
            request.addDataItem("completable_editor_type", assigneeType);
        }

        Log.d(TAG, "createTodo(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo binderTodo = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String todoId = data.stringValueWithKey("todo_id");
                        binderTodo = new BinderTodo();
                        binderTodo.setId(todoId);
                        binderTodo.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binderTodo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void deleteFeed(@NonNull BinderFeed feed, boolean deleteFile, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "deleteFeed(), <feed> cannot be null!");
            return;
        }

        // An offline feed that is still cached is removed and reported deleted to feedCallback,
        // with no server request and without calling the caller's callback. If it is not cached,
        // or feedCallback is null, the method continues to the server deletion below.
        if (feed.isOffline()) {
            BinderFeed removedFeed = feedCache.remove(feed.getId());
            if (removedFeed != null && feedCallback != null) {
                feedCallback.onBinderFeedsDeleted(Arrays.asList(removedFeed));
                return;
            }
        }

        switch (feed.getType()) {
            case Constants.BinderFeedType.FEED_PAGES_CREATE:
            case Constants.BinderFeedType.FEED_PAGES_CREATE_WITH_ANNOTATION: {
                BinderFile file = feed.getFile();
                if (file != null) {
                    // A new file interactor is made and initialised for each deletion, with null
                    // for its two other init arguments. Its deleteFiles call receives this
                    // method's callback directly.
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binder, null, null);
                    interactor.deleteFiles(Arrays.asList(file), callback);
                }
                break;
            }
            // Comment feeds go through deleteComment in this class, which sends DELETE_COMMENT for
            // the comment's id.
            case Constants.BinderFeedType.FEED_BOARD_COMMENT: {
                BinderComment comment = feed.getBinderComment();
                if (comment != null) {
                    deleteComment(comment, callback);
                }
                break;
            }
            // These page, annotation and email feed types delete their file the same way as the
            // page-create cases above.
            case Constants.BinderFeedType.FEED_PAGES_ANNOTATION:
            case Constants.BinderFeedType.FEED_PAGES_UPDATE:
            case Constants.BinderFeedType.FEED_PAGES_COMMENT:
            case Constants.BinderFeedType.FEED_EMAIL_RECEIVE:
                BinderFile file = feed.getFile();
                if (file != null) {
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binder, null, null);
                    interactor.deleteFiles(Arrays.asList(file), callback);
                }
                break;
            case Constants.BinderFeedType.FEED_TODO_CREATE:
            case Constants.BinderFeedType.FEED_TODO_CREATE_WITH_RESOURCE:
            case Constants.BinderFeedType.FEED_TODO_UPDATE:
            case Constants.BinderFeedType.FEED_TODO_DELETE:
            case Constants.BinderFeedType.FEED_TODO_ASSIGN:
            case Constants.BinderFeedType.FEED_TODO_COMMENT:
            case Constants.BinderFeedType.FEED_TODO_ATTACHMENT:
            case Constants.BinderFeedType.FEED_TODO_DUE_DATE:
            case Constants.BinderFeedType.FEED_TODO_COMPLETE:
            case Constants.BinderFeedType.FEED_TODO_REOPEN:
            case Constants.BinderFeedType.FEED_TODO_DUE_DATE_ARRIVE:
                BinderTodo todo = feed.getTodo();
                if (todo != null) {
                    TodoProfileInteractor todoProfileInteractor = new TodoProfileInteractorImpl();
                    todoProfileInteractor.init(todo, null);
                    todoProfileInteractor.deleteTodo(callback);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void cancelUploadingFeed(@NonNull BinderFeed feed, Interactor.Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }

        BinderFile file = feed.getFile();
        if (file != null) {
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            ((BinderFileFolderInteractorImpl) interactor).init(binder, null, null);
            interactor.cancelUploadingFile(file, callback);
        }
    }

    @Override
    public void copyFeedResource(BinderFeed feed, String newBoardName, final Interactor.Callback<Void> callback) {
        if (feed == null || StringUtils.isEmpty(newBoardName)) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        request.addDataItem("to_new_board_name", newBoardName);
        Log.d(TAG, "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder binder, final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        // this.binder is written out because the plain name refers to the destination parameter
        // here.
        request.setObjectId(this.binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        request.addDataItem("to_board_id", binder.getBinderId());
        Log.d(TAG, "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder binder, BinderFolder folder, String newName, final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        request.addDataItem("to_board_id", binder.getBinderId());

        if (folder != null) {
            request.addDataItem("to_folder_id", folder.getId());
        }
        if (!TextUtils.isEmpty(newName)) {
            request.addDataItem("new_file_name", newName);
        }
        Log.d(TAG, "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // feedCallback is cleared before unsubscribing, so any feed event still being handled
        // stops reporting through it. Both the feeds and pending-invites subscriptions are
        // unregistered here.
        feedCallback = null;
        // feedCache and delegateFeedCache keep their entries, so a later subscribe call on the
        // same instance reuses the feed objects already handed out.
        unsubscribeFeeds();
        unsubscribePendingInvites();
    }

    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("comment_id", comment.getId());
        Log.d(TAG, "deleteComment(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createWebAppToken(BinderFeed feed, final Interactor.Callback<String> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        JsonRequest request = new JsonRequest("BOARD_CREATE_WEBAPP_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        Log.d(TAG, "createWebappToken(), req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String subId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    String token = data.stringValueWithKey("account_link_token");
                    if (callback != null) {
                        callback.onCompleted(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no feed subscription is registered. Setting the id back to null makes a
     * second call harmless, which cleanup and subscribeAllFeeds both rely on.
     */
    private void unsubscribeFeeds() {
        if (StringUtils.isNotEmpty(feedsSubscribeId)) {
            sdk.unregisterSubscribeListener(feedsSubscribeId);
            feedsSubscribeId = null;
        }
    }

    /**
     * Same guard and reset as unsubscribeFeeds, for the pending-invites listener.
     */
    private void unsubscribePendingInvites() {
        if (StringUtils.isNotEmpty(pendingInvitesSubscribeId)) {
            sdk.unregisterSubscribeListener(pendingInvitesSubscribeId);
            pendingInvitesSubscribeId = null;
        }
    }

    /**
     * Turns one feed push into at most three callbacks. Pushes with a non-success code are
     * ignored.
     */
    private void handleFeedsUpdated(JsonResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {

                List<JsonResponseData> events = data.datasWithKey("event");
                if (events != null) {
                    // A BOARD_TOO_MANY_FEEDS event ends the whole handler at once, so any feed
                    // operations in the same response are neither applied to the cache nor
                    // reported.
                    for (JsonResponseData event : events) {

                        String name = event.stringValueWithKey("name");
                        if (TextUtils.equals(name, "BOARD_TOO_MANY_FEEDS")) {
                            if (feedCallback != null) {
                                feedCallback.onBinderTooManyFeeds();
                            }
                            return;
                        }
                    }
                }

                // The three lists are created lazily. Callbacks then go out in a fixed order
                // whatever the order of the operations: for example ADD a, DELETE b, UPDATE c
                // gives onBinderFeedsUpdated([c]), then onBinderFeedsCreated([a]), then
                // onBinderFeedsDeleted([b]) if b was cached.
                List<BinderFeed> updateFeeds = null;
                List<BinderFeed> createFeeds = null;
                List<BinderFeed> deleteFeeds = null;
                List<JsonResponseData> feeds = data.datasWithKey("feeds");
                if (feeds != null) {
                    for (JsonResponseData event : feeds) {
                        String id = event.stringValueWithKey("id");
                        JsonResponseData eventData = event.dataWithKey("event");
                        String action = event.stringValueWithKey("operation");
                        // ADD reuses the cached instance when there is one. A cached voice-message
                        // placeholder reaches the else branch, which clears the offline flag on
                        // both the comment and the feed.
                        if ("ADD".equals(action)) {
                            BinderFeed feed = feedCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                                feedCache.put(id, feed);
                            } else {
                                //set offline as false if in the offline cache
                                BinderComment comment = feed.getBinderComment();
                                if(comment != null) {
                                    comment.setIsOffline(false);
                                }
                                feed.setIsOffline(false);
                            }

                            // The list is made even when the feed turns out hidden, but the
                            // callback below fires only for a non-empty list.
                            if (createFeeds == null) {
                                createFeeds = new ArrayList<>();
                            }

                            if (!isHiddenFeed(feed)) {
                                createFeeds.add(feed);
                            }
                        } else if ("UPDATE".equals(action)) {
                            // UPDATE does not filter hidden feeds. An uncached id gets a fresh
                            // instance that is reported but not stored, so a later event for that
                            // id builds yet another instance.
                            BinderFeed feed = feedCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                            }

                            if (updateFeeds == null) {
                                updateFeeds = new ArrayList<>();
                            }
                            updateFeeds.add(feed);

                            // Upload progress is written onto the feed before it is reported:
                            // convert status 10 and the progress value while UPLOADING, 30 on DONE
                            // and 40 on ERROR. Any other upload_status leaves the status as it
                            // was.
                            if (eventData != null && "FILE_UPLOAD".equals(eventData.stringValueWithKey("name"))) {
                                String uploadStatus = eventData.stringValueWithKey("upload_status");

                                if ("UPLOADING".equals(uploadStatus)) {
                                    float progress = (float) eventData.doubleValueWithKey("progress");

                                    feed.setConvertStatus(10);
                                    feed.setFileUploadProgress(progress);
                                } else if ("DONE".equals(uploadStatus)) {
                                    feed.setConvertStatus(30);

                                } else if ("ERROR".equals(uploadStatus)) {
                                    feed.setConvertStatus(40);
                                }
                            }
                        } else if ("DELETE".equals(action)) {
                            // Only feeds found in the cache are reported as deleted. A DELETE for
                            // an unknown id is ignored.
                            BinderFeed feed = feedCache.remove(id);
                            if (feed != null) {
                                if (deleteFeeds == null) {
                                    deleteFeeds = new ArrayList<>();
                                }
                                deleteFeeds.add(feed);
                            }
                        }
                    }
                }

                if (feedCallback != null) {
                    if (updateFeeds != null && !updateFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(updateFeeds);
                    }
                    if (createFeeds != null && !createFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(createFeeds);
                    }
                    if (deleteFeeds != null && !deleteFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(deleteFeeds);
                    }
                }
            }
        }
    }

    /**
     * Builds the subscription's initial list from the id array under the response's data key. Each
     * id maps to the cached feed or to a new one that is then cached, and hidden types are left
     * out. For example, ids [a, b] with b already cached give a new feed for a and the cached
     * instance for b. With no ids the callback gets an empty list.
     */
    private void handleAllFeedsRetrieved(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> result = new ArrayList<>();
            String[] feedIds = response.stringArrayValueWithKey("data");
            if (feedIds != null) {
                for (String id : feedIds) {
                    BinderFeed feed = feedCache.get(id);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedCache.put(id, feed);
                    }

                    if (!isHiddenFeed(feed)) {
                        result.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Mirrors handleFeedsUpdated for delegateFeedCache, with the same lazy lists and callback
     * order. It has no too-many-feeds check, no hidden-type filter and no upload handling, and an
     * UPDATE is reported only when its id is already cached.
     */
    private void handleDelegateFeedsUpdated(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {

                List<BinderFeed> updateFeeds = null;
                List<BinderFeed> createFeeds = null;
                List<BinderFeed> deleteFeeds = null;
                List<JsonResponseData> feeds = data.datasWithKey("delegate_feeds");
                if (feeds != null) {
                    for (JsonResponseData event : feeds) {
                        String id = event.stringValueWithKey("id");
                        String action = event.stringValueWithKey("operation");
                        if ("ADD".equals(action)) {
                            BinderFeed feed = delegateFeedCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binder.getObjectId());
                                delegateFeedCache.put(id, feed);
                            }
                            if (createFeeds == null) {
                                createFeeds = new ArrayList<>();
                            }
                            createFeeds.add(feed);
                        } else if ("UPDATE".equals(action)) {
                            BinderFeed feed = delegateFeedCache.get(id);
                            if (feed != null) {
                                if (updateFeeds == null) {
                                    updateFeeds = new ArrayList<>();
                                }
                                updateFeeds.add(feed);
                            }
                        } else if ("DELETE".equals(action)) {
                            BinderFeed feed = delegateFeedCache.remove(id);
                            if (feed != null) {
                                if (deleteFeeds == null) {
                                    deleteFeeds = new ArrayList<>();
                                }
                                deleteFeeds.add(feed);
                            }
                        }
                    }
                }

                if (feedCallback != null) {
                    if (updateFeeds != null && !updateFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(updateFeeds);
                    }
                    if (createFeeds != null && !createFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(createFeeds);
                    }
                    if (deleteFeeds != null && !deleteFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(deleteFeeds);
                    }
                }
            }
        }
    }

    /**
     * Builds the initial pending-invites list, reusing or caching each id in delegateFeedCache
     * without filtering hidden types. A success response without data is passed to onError with
     * that response's code and description.
     */
    private void handlePendingInvitesRetrieved(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> result = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> feeds = data.datasWithKey("delegate_feeds");
                if (feeds != null) {
                    for (JsonResponseData event : feeds) {
                        String id = event.stringValueWithKey("id");
                        BinderFeed feed = delegateFeedCache.get(id);
                        if (feed == null) {
                            feed = BinderFeed.newInstance(id, binder.getObjectId());
                            delegateFeedCache.put(id, feed);
                        }
                        result.add(feed);
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Each entry under feeds is a JSON string, of which only id is read. The cached feed is
     * reused, or a new one is made and cached, and hidden types are dropped. An entry that fails
     * to parse or has no id is skipped after printing the stack trace, so ["{\"id\":\"a\"}", "x"]
     * gives a list holding only feed a. Without data the result is an empty list.
     */
    private List<BinderFeed> parseFeedsFromResponse(JsonResponse response, String objectId) {

        List<BinderFeed> binderFeeds = new ArrayList<BinderFeed>(0);
        JsonResponseData data = response.getDatas();
        if (data == null) {
            return binderFeeds;
        }
        List<String> feedStrings = data.stringArrayValueWithKey("feeds");
        if (feedStrings != null) {
            binderFeeds = new ArrayList<BinderFeed>(feedStrings.size());
            for (String feedStr : feedStrings) {
                try {
                    JSONObject jsonObject = new JSONObject(feedStr);
                    // getString throws JSONException when id is missing, which the catch below
                    // turns into a skipped entry.
                    String id = jsonObject.getString("id");
                    BinderFeed feed = feedCache.get(id);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedCache.put(id, feed);
                    }
                    if (!isHiddenFeed(feed)) {
                        binderFeeds.add(feed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return binderFeeds;
    }

    // Feeds of type 810 are not handed to callers
    private static boolean isHiddenFeed(@NonNull final BinderFeed feed) {
        // The check runs for the full list, for pagination results and for ADD pushes. Update
        // pushes and the delegate_feeds paths do not call it.
        if (feed.getType() == Constants.BinderFeedType.FEED_NOTE_CREATE) {
            return true;
        }
        return false;
    }
}
