package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs global searches for the current user and turns each reply into a Result. The callback may
 * be null, in which case the outcome is dropped.
 */
public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {

    private final static String LOG_TAG = "GlobalSearchInteractorImpl";

    private Map<String, UserBinder> userBinders = new HashMap<>();
    private MxBinderSdk binderSdk;

    public GlobalSearchInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * A null response is reported as error 500. A successful reply without data still completes,
     * with an empty Result.
     */
    private void handleSearchResults(JsonResponse response, Interactor.Callback<Result> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError(500, "search failed");
            }
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            Result result = new Result();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                // The server's "sequence" becomes the criteria id. clearCache sends that same
                // value back as "sequence".
                result.setCriteriaId(datas.stringValueWithKey("sequence"));
                result.setCount(datas.intValueWithKey("count"));

                List<JsonResponseData> itemsData = datas.datasWithKey("result");
                if (itemsData != null) {
                    Item item;
                    for (JsonResponseData data : itemsData) {
                        item = new Item();
                        // Optional keys are copied only when present, so missing ones keep Item's
                        // defaults. item_type is read every time, even when it is absent.
                        if (data.hasKey("board_id")) {
                            item.setBoardId(data.stringValueWithKey("board_id"));
                        }

                        if (data.hasKey("userboard_id")) {
                            item.setUserBoardId(data.stringValueWithKey("userboard_id"));
                        }

                        if (data.hasKey("item_object_id")) {
                            item.setObjId(data.stringValueWithKey("item_object_id"));
                        }
                        if (data.hasKey("item_id")) {
                            item.setEntityId(data.stringValueWithKey("item_id"));
                        }

                        if (data.hasKey("feed_sequence")) {
                            item.setFeedSequence(data.longValueWithKey("feed_sequence"));
                        }

                        item.setType(data.stringValueWithKey("item_type"));

                        result.addItem(item);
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
    @Override
    public void search(Criteria criteria, final Interactor.Callback<Result> callback) {
        Log.d(LOG_TAG, "search: criteria={}", criteria);
        final JsonRequest req = new JsonRequest("GLOBAL_SEARCH");
        // Each request gets a fresh random id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        // The whole data payload is replaced by the criteria's JSON.
        req.setData(criteria.toJson());
        Log.d(LOG_TAG, "search: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String extra) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void searchAggregated(@NonNull AggregatedCriteria criteria, @Nullable final Interactor.Callback<Result> callback) {
        Log.d(LOG_TAG, "searchAggregated: criteria={}", criteria);
        final JsonRequest req = new JsonRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());

        // Here the criteria writes its own fields into the request instead of setting data in one
        // piece.
        criteria.addToRequest(req);
        Log.d(LOG_TAG, "searchAggregated: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String extra) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void clearCache(String criteriaId) {
        Log.d(LOG_TAG, "clearCache: criteriaId={}", criteriaId);
        final JsonRequest req = new JsonRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());

        // A null or empty criteriaId sends the request without a "sequence" item.
        if (!TextUtils.isEmpty(criteriaId)) {
            req.addDataItem("sequence", criteriaId);
        }
        Log.d(LOG_TAG, "clearCache: req={}", req);

        // The reply is ignored, so the caller never learns whether the cache was cleared.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String extra) {
            }
        });
    }
}
