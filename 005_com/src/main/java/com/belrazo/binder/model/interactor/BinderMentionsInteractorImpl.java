/*
 * Turns the server's mention responses into BinderFeed objects, keeping one instance per mention
 * id in the inherited mFeeds map. handleMentionsResponse answers a single fetch through the
 * caller's callback. handleMentionsUpdate applies pushed ADD/UPDATE/DELETE operations to that same
 * map and reports them to mOnMentionMeFeedCallback. Because both paths share mFeeds, a feed
 * returned by a fetch is the same object that later update notifications report.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BinderMentionsInteractorImpl extends AbsMentionsInteractor {

    private static final String logTag = "BinderMentionsInteractorImpl";

    /**
     * response for a mentions fetch request
     */
    @Override
    protected void handleMentionsResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> cb) {

        // A null response is only logged; cb gets neither onCompleted nor onError, so a caller
        // waiting on it gets no answer.
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            // Built fresh on every call in the server's order; a successful response without a
            // "mentionmes" array still completes with an empty list, not null.
            List<BinderFeed> mentionMes = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> feedDatas = datas.datasWithKey("mentionmes");
                if (feedDatas != null && !feedDatas.isEmpty()) {
                    for (JsonResponseData feedData : feedDatas) {

                        String mentionMeId = feedData.stringValueWithKey("id");
                        // A cached feed is reused so repeated fetches hand back the same instance.
                        // An unknown id gets a stub holding only mEntity's object id and the
                        // mention id, and the stub is cached for later updates.
                        BinderFeed mentionMe = mFeeds.get(mentionMeId);
                        if (mentionMe == null) {
                            mentionMe = new BinderFeed();
                            mentionMe.setObjectId(mEntity.getObjectId());
                            mentionMe.setId(mentionMeId);
                            mFeeds.put(mentionMeId, mentionMe);
                        }
                        mentionMes.add(mentionMe);
                    }
                }
            }

            if (cb != null) {
                cb.onCompleted(mentionMes);
            }

        } else {
            // On any non-success code, the server's error code and description go to cb unchanged.
            if (cb != null) {
                cb.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

    }

    @Override
    protected void handleMentionsResponseEfficiently(JsonResponse response, Interactor.Callback<List<BinderFeed>> cb) {
    }

    /**
     * callback from server to update new added/updated/deleted mentions
     */
    @Override
    protected void handleMentionsUpdate(JsonResponse response) {

        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each list is created only when its first matching operation arrives; null means that
            // kind of change did not occur in this batch.
            List<BinderFeed> updateMentionMes = null;
            List<BinderFeed> createMentionMes = null;
            List<BinderFeed> deleteMentionMes = null;

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> feedDatas = datas.datasWithKey("mentionmes");
                if (feedDatas != null && !feedDatas.isEmpty()) {
                    for (JsonResponseData feedData : feedDatas) {

                        String mentionMeId = feedData.stringValueWithKey("id");
                        String op = feedData.stringValueWithKey("operation");
                        // add/update/delete feeds
                        if ("ADD".equals(op)) {
                            // ADD reuses a feed that is already cached, for example one returned
                            // by an earlier fetch, so listeners see the same object they already
                            // hold.
                            BinderFeed mentionMe = mFeeds.get(mentionMeId);
                            if (mentionMe == null) {
                                mentionMe = new BinderFeed();
                                mentionMe.setObjectId(mEntity.getObjectId());
                                mentionMe.setId(mentionMeId);
                                mFeeds.put(mentionMeId, mentionMe);
                            }
                            if (createMentionMes == null) {
                                createMentionMes = new ArrayList<>();
                            }
                            createMentionMes.add(mentionMe);
                        } else if ("UPDATE".equals(op)) {
                            // UPDATE only reports ids already in the cache; an update for an
                            // unknown id is dropped and does not create a feed.
                            BinderFeed mentionMe = mFeeds.get(mentionMeId);
                            if (mentionMe != null) {
                                if (updateMentionMes == null) {
                                    updateMentionMes = new ArrayList<>();
                                }
                                updateMentionMes.add(mentionMe);
                            }
                        } else if ("DELETE".equals(op)) {
                            // DELETE evicts from the cache and reports only ids that were present,
                            // so a second delete of the same id in one batch is reported once. A
                            // missing or unrecognised operation matches no branch and is skipped.
                            BinderFeed mentionMe = mFeeds.remove(mentionMeId);
                            if (mentionMe != null) {
                                if (deleteMentionMes == null) {
                                    deleteMentionMes = new ArrayList<>();
                                }
                                deleteMentionMes.add(mentionMe);
                            }
                        }
                    }
                }
            }

            // callback
            if (mOnMentionMeFeedCallback != null) {
                // Listeners hear created, then updated, then deleted, each only when non-empty.
                // With no listener set, the cache is still changed.
                if (createMentionMes != null && !createMentionMes.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsCreated(createMentionMes);
                }
                if (updateMentionMes != null && !updateMentionMes.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsUpdated(updateMentionMes);
                }
                if (deleteMentionMes != null && !deleteMentionMes.isEmpty()) {
                    mOnMentionMeFeedCallback.onMentionFeedsDeleted(deleteMentionMes);
                }
            }
        }

    }

}
