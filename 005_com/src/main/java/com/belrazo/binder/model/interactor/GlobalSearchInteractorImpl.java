/*
 * Runs searches for the current user and reports every outcome through Interactor.Callback. Global
 * searches, in plain or aggregated form, and binder searches go to the server as JSON requests,
 * each with a fresh random UUID as request id. Their replies are parsed into a Result of Items or
 * into a list of UserBinder objects. Contacts and teams are fetched in full from their own
 * interactors and filtered here by case-insensitive substring, while business contacts are handed
 * to a group interactor. Binders found by searchBinders persist in searchedBinders across calls.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {

    private final static String LOG_TAG = "GlobalSearchInteractorImpl";

    private Map<String, UserBinder> userBinders = new HashMap<>();
    /**
     * Set once in the constructor, this SDK sends every request, and its user id becomes the
     * request object id and each new binder's owner.
     */
    private MxBinderSdk binderSdk;
    /**
     * Binders found by searchBinders, keyed by the "id" string. A binder returned by an earlier
     * search is reused rather than rebuilt.
     */
    private final Map<String, UserBinder> searchedBinders = new HashMap<>();

    private static final int MAX_ORG_MEMBER_RECORDS = 200;

    public GlobalSearchInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Shared parser for search and searchAggregated, so changes to Item parsing affect both. A
     * null response becomes SDK_ERROR_FAILED. A success with no data still completes with an empty
     * Result. Any other code forwards the server's error code and description. A null callback is
     * allowed on every path.
     */
    private void handleSearchResults(JsonResponse response, Interactor.Callback<Result> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_FAILED, "search failed");
            }
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            Result result = new Result();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                // The server's "sequence" becomes the criteria id, which is the value clearCache
                // later sends back under the same "sequence" key.
                result.setCriteriaId(datas.stringValueWithKey("sequence"));
                result.setCount(datas.intValueWithKey("count"));

                List<JsonResponseData> itemsData = datas.datasWithKey("result");
                // Without a "result" list, the Result carries criteria id and count but no items.
                if (itemsData != null) {
                    Item item;
                    for (JsonResponseData data : itemsData) {
                        item = new Item();
                        // Optional keys are copied only when present, so an absent key leaves that
                        // Item field at its default.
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
        // The criteria's JSON becomes the whole data payload, whereas searchAggregated lets the
        // criteria write its own fields into the request.
        final JsonRequest req = new JsonRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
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

        // The criteria adds its fields to a request that already carries its id and object id.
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
        // Only a request id is set here. A null or empty criteriaId omits "sequence", because
        // TextUtils.isEmpty treats both alike.
        final JsonRequest req = new JsonRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(criteriaId)) {
            req.addDataItem("sequence", criteriaId);
        }
        Log.d(LOG_TAG, "clearCache: req={}", req);

        // The reply is received and dropped, so the caller gets no confirmation or error.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String extra) {
            }
        });
    }

    @Override
    public void searchBinders(String keyword, int from, int size, boolean oldData, final Interactor.Callback<List<UserBinder>> callback) {
        // Paging values and the old_data flag go to the server unchanged, and the reply is turned
        // into binders by handleBindersResponse.
        JsonRequest req = new JsonRequest("SEARCH_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("keyword", keyword);
        req.addDataItem("from_index", from);
        req.addDataItem("size", size);
        req.addDataItem("old_data", oldData);

        Log.i(LOG_TAG, "searchBinders(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleBindersResponse(jsonResponse, callback);
            }
        });
    }

    @Override
    public void searchContacts(final String keyword, final Interactor.Callback<List<UserContact>> callback) {
        // A new contacts interactor is built and initialised on every call. All contacts are
        // retrieved and filtered here, so cost grows with the size of the contact list.
        UserContactsInteractor interactor = new UserContactsInteractorImpl();
        interactor.init(binderSdk, null);
        interactor.retrieveContacts(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> response) {
                // The result keeps the order of the retrieved collection and is empty when the
                // response is null. For example, keyword "ANN" matches a first name "Joanna".
                List<UserContact> result = new ArrayList<UserContact>();
                if (response != null) {
                    for (UserContact c : response) {
                        // A contact matches if any of these seven fields contains the keyword,
                        // ignoring case. Null or empty fields never match.
                        if (isMatched(c.getLastName(), keyword) || isMatched(c.getFirstName(), keyword)
                                || isMatched(c.getName(), keyword) || isMatched(c.getEmail(), keyword)
                                || isMatched(c.getDepartment(), keyword) || isMatched(c.getDivision(), keyword)
                                || isMatched(c.getPhoneNum(), keyword)) {
                            result.add(c);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void searchTeams(final String keyword, final Interactor.Callback<List<UserTeam>> callback) {
        // A new teams interactor is created per call. All teams are retrieved and filtered here by
        // type and by name.
        UserTeamsInteractor interactor = new UserTeamsInteractorImpl();
        interactor.retrieveTeams(new Interactor.Callback<Collection<UserTeam>>() {

            @Override
            public void onCompleted(Collection<UserTeam> response) {
                List<UserTeam> result = new ArrayList<UserTeam>();
                if (response != null) {
                    for (UserTeam t : response) {
                        // only teams of type 10 are searched
                        if (t.getType() == 10
                                && isMatched(t.getName(), keyword)) {
                            result.add(t);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void searchBusinessContacts(final String keyword, final Interactor.Callback<List<BizGroupMember>> callback) {
        BizGroupInteractor interactor = new BizGroupInteractorImpl();
        // Org members are searched from index 0, up to 200 records.
        interactor.searchGroupMembers(null, keyword, 0, MAX_ORG_MEMBER_RECORDS, callback);
    }

    /**
     * Each board id maps to one UserBinder, which is reused across searches. A new binder gets its
     * id and the current user id. Entries are only ever added, so the map grows with each distinct
     * id seen.
     */
    private void handleBindersResponse(JsonResponse response, Interactor.Callback<List<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserBinder> result = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> binders = data.datasWithKey("boards");
                if (binders != null) {
                    for (JsonResponseData item : binders) {
                        String id = item.stringValueWithKey("id");
                        // Because of this reuse, a caller holding a binder from an earlier search
                        // receives the very same instance again.
                        UserBinder userBinder = searchedBinders.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(binderSdk.getUserId());

                            searchedBinders.put(id, userBinder);
                        }

                        // An id that appears twice in one reply adds the same instance to the list
                        // twice.
                        result.add(userBinder);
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
     * Case-insensitive substring test. A null or empty value on either side gives false.
     */
    private boolean isMatched(String actual, String keyword) {
        if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(keyword)) {
            return false;
        }

        // Both sides are lowercased before the test, so "Smith" with keyword "MIT" becomes "smith"
        // containing "mit", giving true.
        return actual.toLowerCase().contains(keyword.toLowerCase());
    }
}
