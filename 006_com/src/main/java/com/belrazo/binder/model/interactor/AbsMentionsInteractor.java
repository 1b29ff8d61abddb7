/*
 * Reads the "mentionmes" list property of the entity passed to init, once or as a live
 * subscription, and hands each reply to one of three abstract handlers. Every request method
 * returns with only a logged warning while no entity is set, so init must come first. subscribe
 * replaces any earlier subscription, and cleanup removes it. The listener's onExecute replies go
 * to handleMentionsResponse with the caller's callback, its onResponse replies go to
 * handleMentionsUpdate, and mFeeds is the id-to-feed cache shared with subclasses.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsMentionsInteractor implements MentionsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(AbsMentionsInteractor.class);

    /**
     * The SDK instance is fetched from the factory when the object is constructed.
     */
    protected MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();

    /**
     * Id-to-feed cache for subclasses to fill and read across replies.
     */
    protected Map<String, BinderFeed> mFeeds = new HashMap<>();
    /**
     * Null or empty when no subscription listener is registered.
     */
    private String mSubscribeRequestId;

    protected MentionsInteractor.OnMentionFeedCallback mOnMentionMeFeedCallback;
    protected EntityBase mEntity;

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MentionsInteractor#init(com.belrazo.binder.model.entity.EntityBase, com.belrazo.binder.model.interactor.MentionsInteractor.OnMentionFeedCallback)
     */
    @Override
    public <T extends EntityBase> void init(T entity, OnMentionFeedCallback callback) {
        // Only stores both values; no request is sent and no cache is cleared.
        mEntity = entity;
        mOnMentionMeFeedCallback = callback;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MentionsInteractor#subscribe(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void subscribe(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            logger.warn("subscribe(), no entity!");
            return;

        }
        // Unregisters any previous listener, so repeated subscribe calls never stack listeners.
        unsubscribeMentionListener();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh random id serves both as the listener key and as the request id set below.
        mSubscribeRequestId = UUID.randomUUID().toString();
        // Registered before sendLongRequest so the listener exists before any reply arrives.
        mBinderSdk.registerSubscribeListener(mSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestID) {
                handleMentionsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleMentionsUpdate(response);
            }
        });
        req.setRequestId(mSubscribeRequestId);
        req.setObjectId(mEntity.getObjectId());
        // Together with sendLongRequest, this marks the request as a subscription rather than a
        // one-shot read.
        req.setSubscribe(true);
        req.addDataItem("property", "mentionmes");
        logger.info("retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MentionsInteractor#retrieveMentionFeeds(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void retrieveMentionFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        if (mEntity == null) {
            logger.warn("retrieveMentionFeeds(), no entity!");
            return;

        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The one-shot id is not kept in mSubscribeRequestId, so unsubscribing never touches this
        // request.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "mentionmes");
        logger.info("retrieveMentionFeeds(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleMentionsResponse(response, callback);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MentionsInteractor#retrieveMentionsCount(com.belrazo.binder.model.interactor.Interactor.Callback)
     */
    @Override
    public void retrieveMentionsCount(final Interactor.Callback<Integer> callback) {
        if (mEntity == null) {
            logger.warn("retrieveMentionsCount(), no entity!");
            return;

        }
        // Identical to the request in retrieveMentionFeeds; only the handler differs, reducing the
        // reply to a count.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mEntity.getObjectId());
        req.addDataItem("property", "mentionmes");
        logger.info("retrieveMentionsCount(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleMentionsCountResponse(response, callback);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.model.interactor.MentionsInteractor#cleanup()
     */
    @Override
    public void cleanup() {
        unsubscribeMentionListener();
    }

    protected abstract void handleMentionsResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback);
    protected abstract void handleMentionsCountResponse(JsonResponse response, Interactor.Callback<Integer> callback);
    /**
     * Handles pushed changes and has no caller callback, so results must go through
     * mOnMentionMeFeedCallback.
     */
    protected abstract void handleMentionsUpdate(JsonResponse response);


    /**
     * Returns quietly when nothing is registered; clearing the id lets cleanup and a later
     * subscribe run in any order.
     */
    private void unsubscribeMentionListener() {
        if (!StringUtils.isEmpty(mSubscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mSubscribeRequestId);
            mSubscribeRequestId = null;
        }
    }
}
