package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds state only for the binder passed to init; one instance serves one binder's feed screen
 * until cleanup.
 */
public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(BinderFeedsInteractorImpl.class);
    /**
     * Every request and subscription in this class goes through this one SDK instance, taken once
     * when the object is built.
     */
    private final MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();
    /**
     * Cache of known feeds keyed by feed id, filled by the initial retrieval, by ADD pushes and by
     * local voice feeds, and emptied per id by DELETE pushes and offline deletes. Reusing entries
     * here lets a server push find and change the object the UI already holds.
     */
    private Map<String, BinderFeed> mFeeds = new HashMap<>();
    /**
     * Request id of the live feed subscription, or null when there is none; it doubles as the key
     * the SDK uses to find the subscribe listener.
     */
    private String mSubscribeRequestId;
    /**
     * Binder whose feeds are handled; its object id addresses most requests.
     */
    private BinderObject mBinder;
    /**
     * Receives batched create, update and delete notices; it may be null, and each notifying site
     * checks for that.
     */
    private OnBinderFeedCallback mOnBinderFeedCallback;

    /**
     * Only stores its arguments, so calling it again moves the instance to another binder while
     * the feed cache and any subscription stay as they are.
     */
    @Override public void init(BinderObject binder, OnBinderFeedCallback callback) {
        mBinder = binder;
        mOnBinderFeedCallback = callback;
    }

    /**
     * The first reply completes the callback once with the whole list, and later pushes go to
     * mOnBinderFeedCallback instead, so the callback is never used for updates.
     */
    @Override public void retrieveAllFeeds(final Interactor.Callback<Collection<BinderFeed>> callback) {
        // Drops any earlier subscription first, so only one listener is registered per instance
        // and a repeated call does not deliver each push twice.
        unsubscribeFeedListener();

        // A new random id for each subscription lets the SDK route both the first reply and later
        // pushes to this listener alone.
        mSubscribeRequestId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mSubscribeRequestId, new MxBinderSdk
                .OnSubscribeListener() {
            // First reply to the subscribe request, carrying the current feed ids.
            @Override public void onExecute(JsonResponse response, String pairingId) {
                handleRetrieveFeedsResponse(response, callback);
            }

            // Later pushes on the same subscription, carrying per-feed operations.
            @Override public void onResponse(JsonResponse response, String pairingId) {
                handleRetrieveFeedsUpdated(response);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(mSubscribeRequestId);
        // Asks the server to keep pushing changes after the first reply rather than answering
        // once.
        req.setSubscribe(true);
        req.setObjectId(mBinder.getObjectId());
        logger.info("retrieveAllFeeds(), request={}", req);
        // Sent as a long request, unlike the one-shot actions below, which use sendRequest.
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Builds an offline placeholder feed for a recorded voice clip so it appears at once, before
     * any upload. The returned feed's id is what sendVoiceMessage later sends as upload_id, so it
     * must be kept and passed back.
     */
    @Override public BinderFeed createVoiceMessageFeed(String filePath) {
        long now = System.currentTimeMillis();
        FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.init(mBinder);
        FileImportInteractor.UploadFileFeed uploadFileFeed = new FileImportInteractor
                .UploadFileFeed();
        // Fills uploadFileFeed's feed id and file id; they become the ids of the placeholder feed
        // and its comment.
        interactor.generateUploadFileFeed(uploadFileFeed);

        logger.info("createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath,
                uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        // The true argument marks the feed offline, which deleteFeed checks to drop it locally
        // without a server call.
        BinderFeed localFeed = new BinderFeed(true);
        localFeed.setId(uploadFileFeed.mFeedId);
        localFeed.setObjectId(mBinder.getObjectId());
        // Type 102 is the value deleteFeed treats as a comment feed, so deleting this placeholder
        // before it is confirmed goes down the comment path.
        localFeed.setType(102);
        localFeed.setActor(mBinder.getMyself());
        localFeed.setCreatedTime(now);
        localFeed.setUpdatedTime(now);

        BinderComment comment = new BinderComment(true/*isOffline*/);
        comment.setHasMedia(true);
        // The comment reuses the generated file id, not the feed id, while its resource path
        // points at the local file for playback.
        comment.setId(uploadFileFeed.mFileId);
        comment.setObjectId(mBinder.getObjectId());
        comment.setCreatedTime(now);
        comment.setUpdatedTime(now);
        comment.setResourcePath(filePath);
        localFeed.setBinderComment(comment);

        // Cached under its generated id so that a later ADD push with the same id finds this
        // object and clears its offline flags instead of making a second feed.
        mFeeds.put(localFeed.getId(), localFeed);

        if (mOnBinderFeedCallback != null) {
            // Announced as a one-item create batch, the same shape the push handler uses.
            mOnBinderFeedCallback.onBinderFeedsCreated(Arrays.asList(new BinderFeed[]{localFeed}));
        }

        return localFeed;
    }

    /**
     * Sends the recorded file as a comment; the placeholder from createVoiceMessageFeed is not
     * touched here, and any change to it comes through pushes.
     */
    @Override
    public void sendVoiceMessage(BinderFeed audioFeed, String filePath, long duration, String
            description, final Interactor.Callback<Void> callback) {
        // Only the path is checked; a null audioFeed fails later with a NullPointerException when
        // its id is read.
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        JsonRequest req = new JsonRequest("UPLOAD_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        // Description is optional and only sent when non-empty; duration is sent as given, with no
        // check on its range.
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("text", description);
        }
        req.addDataItem("path", filePath);
        req.addDataItem("duration", duration);
        req.addDataItem("upload_id", audioFeed.getId());
        logger.info("sendVoiceMessage(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * At least one of text and richText must be non-empty, otherwise it throws before any request
     * is made.
     */
    @Override public void sendTextMessage(final String text, final String richText,
                                          final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        // When notifications are turned off for this binder, the comment is posted silently.
        if (mBinderSdk.isSendNotificationOff(mBinder.getObjectId())) {
            req.setSilent(true);
        }
        // Plain text wins: if both are given, only text is sent and richText is dropped. For
        // example text "hi" with richText "<b>hi</b>" sends just "hi".
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText);
        }

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Same checks and text-over-richText choice as sendTextMessage, but uses a different request
     * that names the target binder in the data rather than as the request's object id.
     */
    @Override public void forwardTextMessage(final String text, final String richText, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_INSTANT_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("to_board_id", mBinder.getObjectId());
        if (mBinderSdk.isSendNotificationOff(mBinder.getObjectId())) {
            req.setSilent(true);
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem("text", text);
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addDataItem("rich_text", richText);
        }

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Adds or removes the favorite mark depending on the flag, one request type for each.
     */
    @Override public void setFavorite(BinderFeed feed, boolean favorite, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        JsonRequest req = new JsonRequest(favorite ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE");
        req.setRequestId(UUID.randomUUID().toString());
        // Uses the feed's own object id rather than mBinder's, so a feed from another binder is
        // addressed correctly.
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        logger.info("setFavorite(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Title is required and the note optional; on success the callback gets a BinderTodo holding
     * only the new id and this binder's object id.
     */
    @Override
    public void createTodo(String title, String description, final Interactor.Callback<BinderTodo>
            callback) {
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("name", title);
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("note", description);
        }
        logger.info("createTodo(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo todo = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(id);
                        todo.setObjectId(mBinder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(todo);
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
     * Chooses among three ways to delete: locally for an unconfirmed offline feed, on the server
     * as a whole resource when withResource is set, or else through the delete action that fits
     * the feed type.
     */
    @Override public void deleteFeed(@NonNull BinderFeed feed, boolean withResource, final Interactor.Callback<Void> callback) {
        if (feed == null) {
            logger.warn("deleteFeed(), <feed> cannot be null!");
            return;
        }

        // An offline feed that is still cached is only removed locally and announced; no request
        // is sent and the caller's callback is not called on this path.
        if (feed.isOffline()) {
            BinderFeed offlineFeed = mFeeds.remove(feed.getId());
            // Without a feed listener the feed is still taken out of the cache but not announced,
            // and control falls through to the server branches below.
            if (offlineFeed != null && mOnBinderFeedCallback != null) {
                mOnBinderFeedCallback.onBinderFeedsDeleted(Arrays.asList(new BinderFeed[]{offlineFeed}));
                return;
            }
        }

        // Deletes by feed id through one request, whatever the feed type.
        if (withResource) {
            deleteFeedResource(feed, callback);
        } else {
            // Feed types other than those listed send no request.
            switch (feed.getType()) {
                // comment feed
                case 102: {
                    // Deletes by the comment's id, which for a local voice feed is the generated
                    // file id.
                    BinderComment comment = feed.getBinderComment();
                    if (comment != null) {
                        deleteComment(comment, callback);
                    }
                    break;
                }
                // file feeds
                case 200:
                case 201:
                case 230:
                case 240:
                case 260:
                case 300: {
                    BinderFile file = feed.getFile();
                    if (file != null) {
                        // A throwaway interactor is set up for this binder just to delete the
                        // single attached file, passing the caller's callback through.
                        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                        interactor.init(mBinder, null);
                        interactor.deleteFiles(Arrays.asList(new BinderFile[]{file}), callback);
                    }
                    break;
                }
                // todo feeds
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610: {
                    BinderTodo todo = feed.getTodo();
                    if (todo != null) {
                        TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
                        interactor.init(todo, null);
                        interactor.deleteTodo(callback);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Copies the feed's resource into a new binder made with the given name; a null feed or empty
     * name is only logged, and the callback is not called.
     */
    @Override public void copyFeedResource(BinderFeed feed, String newBinderName, final Interactor.Callback<Void> callback) {
        if (feed == null || StringUtils.isEmpty(newBinderName)) {
            logger.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_new_board_name", newBinderName);
        logger.info("copyFeedResource(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Copies the feed's resource into an existing binder picked by its binder id.
     */
    @Override public void copyFeedResource(BinderFeed feed, UserBinder binder, final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            logger.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_board_id", binder.getBinderId());
        logger.info("copyFeedResource(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Like the overload above, with an optional target folder; a null folder leaves out
     * to_folder_id and the copy goes where the request without a folder puts it.
     */
    @Override public void copyFeedResource(BinderFeed feed, UserBinder binder, BinderFolder destFolder, final Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            logger.warn("copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        req.addDataItem("to_board_id", binder.getBinderId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        logger.info("copyFeedResource(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Only ends the feed subscription; the cached feeds, binder and listener stay, so a later
     * retrieveAllFeeds reuses the cached feed objects.
     */
    @Override public void cleanup() {
        unsubscribeFeedListener();
    }

    /**
     * Clearing the id after unregistering makes repeat calls do nothing, so cleanup and
     * retrieveAllFeeds can both call this safely.
     */
    private void unsubscribeFeedListener() {
        if (StringUtils.isNotEmpty(mSubscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mSubscribeRequestId);
            mSubscribeRequestId = null;
        }
    }

    /**
     * Applies one pushed batch to the cache and then notifies in a fixed order (updated, created,
     * deleted) whatever the order in the payload. Non-success pushes are ignored without notice.
     */
    private void handleRetrieveFeedsUpdated(JsonResponse response) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<BinderFeed> updatedArray = null;
                List<BinderFeed> addedArray = null;
                List<BinderFeed> deletedArray = null;

                // Each entry carries a feed id, an operation name and an optional event; an entry
                // with any other operation is skipped.
                List<JsonResponseData> feeds = data.datasWithKey("feeds");
                if (feeds != null) {
                    for (JsonResponseData item : feeds) {
                        String id = item.stringValueWithKey("id");
                        JsonResponseData event = item.dataWithKey("event");
                        String operation = item.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            // Reuses a cached feed if there is one; an unknown id gets a bare feed
                            // holding just id and object id, and it is cached so later UPDATE and
                            // DELETE entries can find it.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setObjectId(mBinder.getObjectId());
                                feed.setId(id);
                                mFeeds.put(id, feed);
                            } else {
                                // a locally created feed is now confirmed by the server
                                BinderComment comment = feed.getBinderComment();
                                if (comment != null) {
                                    // The comment flag is cleared as well as the feed flag, since
                                    // both were built offline in createVoiceMessageFeed.
                                    comment.setIsOffline(false);
                                }
                                feed.setIsOffline(false);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id not in the cache is dropped and not reported.
                            BinderFeed feed = mFeeds.get(id);
                            if (feed != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                // The feed is added before its fields change, which still works
                                // because the list holds the same object that is changed below.
                                updatedArray.add(feed);

                                if (event != null) {
                                    String eventType = event.stringValueWithKey("name");
                                    if ("FILE_UPLOAD".equals(eventType)) {
                                        String status = event.stringValueWithKey("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            // Progress is stored as given, with no scaling or
                                            // clamping. For example UPLOADING with progress 0.4
                                            // gives convert status 10 and upload progress 0.4f,
                                            // while DONE gives 30 and ERROR gives 40; any other
                                            // status leaves the feed unchanged but still reported
                                            // as updated.
                                            float progress = (float) event.doubleValueWithKey("progress");
                                            feed.setConvertStatus(10);
                                            feed.setFileUploadProgress(progress);

                                        } else if ("DONE".equals(status)) {
                                            feed.setConvertStatus(30);
                                        } else if ("ERROR".equals(status)) {
                                            feed.setConvertStatus(40);
                                        }
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removing from the cache before notifying means a later ADD with this
                            // id builds a new object. A DELETE for an unknown id is not reported.
                            BinderFeed feed = mFeeds.remove(id);
                            if (feed != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<>();
                                }
                                deletedArray.add(feed);
                            }
                        }
                    }
                }

                // Empty groups are not reported, so a listener never gets an empty list; a feed
                // both added and deleted in one batch shows up in both the created and deleted
                // lists.
                if (mOnBinderFeedCallback != null) {
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        mOnBinderFeedCallback.onBinderFeedsUpdated(updatedArray);
                    }
                    if (addedArray != null && !addedArray.isEmpty()) {
                        mOnBinderFeedCallback.onBinderFeedsCreated(addedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        mOnBinderFeedCallback.onBinderFeedsDeleted(deletedArray);
                    }
                }
            }
        }
    }


    /**
     * Turns the first subscription reply, a plain array of feed ids, into feed objects in the
     * server's order. Cached entries are reused, and cached feeds missing from the array are
     * neither removed nor reported.
     */
    private void handleRetrieveFeedsResponse(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            // A missing array gives an empty list on success rather than an error.
            String[] values = response.stringArrayValueWithKey("data");
            if (values != null) {
                for (String id : values) {
                    BinderFeed feed = mFeeds.get(id);
                    if (feed == null) {
                        // New feeds hold only id and object id here; everything else about them
                        // has to arrive later.
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(mBinder.getObjectId());
                        mFeeds.put(id, feed);
                    }
                    feeds.add(feed);
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Deletes the feed's resource on the server by feed id; the cache is not touched here, and
     * removal from it waits for the DELETE push.
     */
    private void deleteFeedResource(BinderFeed feed, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_DELETE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("feed_id", feed.getId());
        logger.info("deleteFeedResource(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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

    /**
     * Deletes by comment id, not feed id; as with deleteFeedResource, the cache is left for the
     * push handler to update.
     */
    private void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("comment_id", comment.getId());
        logger.info("deleteComment(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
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
}
