/*
 * Runs keyword searches over binders, contacts, teams and business-group members, and each search
 * reports back through an Interactor.Callback. A binder search sends a SEARCH_BOARD request to the
 * SDK. Its response is turned into UserBinder objects that are cached by id in mBinders, so a
 * later search that returns the same id gives back the same instance. Contact and team searches
 * first fetch the full lists through other interactors and then filter them locally with a
 * case-insensitive substring match. A business-contact search is handed to BizGroupInteractor.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {
    /**
     * the debug logger
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalSearchInteractorImpl.class);

    private MxBinderSdk mBinderSdk;
    /**
     * Binders built from search results, keyed by board id. Within this class entries are only
     * added, so the map grows with every new id seen and keeps each instance for the life of this
     * object.
     */
    private Map<String, UserBinder> mBinders;

    /**
     * Default page size used by the two-argument binder search.
     */
    private static final int MAX_RECORDS = 100;
    /**
     * Record cap passed to the business-group member search.
     */
    private static final int MAX_ORG_MEMBER_RECORDS = 200;


    public GlobalSearchInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();

        mBinders = new HashMap<>();
    }

    @Override
    public void searchBinders(String keyword, Interactor.Callback<List<UserBinder>> callback) {
        // Searches from index 0 with a page of 100 binders.
        searchBinders(keyword, 0, MAX_RECORDS, callback);
    }

    @Override
    public void searchBinders(String keyword, int from, int size, Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("SEARCH_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        // The request's object id is the signed-in user's id, so the search runs in that user's
        // scope.
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("keyword", keyword);
        req.addDataItem("from_index", from);
        req.addDataItem("size", size);

        logger.info("searchBinders(), req={}", req);

        // The result arrives asynchronously, so the callback runs from the SDK listener and not
        // before this method returns.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                handleBindersResponse(jsonResponse, callback);
            }
        });
    }

    @Override
    public void searchContacts(final String keyword, final Interactor.Callback<List<UserContact>> callback) {
        UserContactsInteractor interactor = new UserContactsInteractorImpl();
        interactor.init(mBinderSdk, null);
        interactor.retrieveContacts(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> response) {
                List<UserContact> result = new ArrayList<UserContact>();
                if (response != null) {
                    for (UserContact c : response) {
                        // A contact matches when any of these seven fields contains the keyword,
                        // ignoring case. Null or empty fields never match, and an empty keyword
                        // matches nothing, so that case gives an empty list and not an error.
                        if (isMatched(c.getLastName(), keyword) || isMatched(c.getFirstName(), keyword)
                                || isMatched(c.getName(), keyword) || isMatched(c.getEmail(), keyword)
                                || isMatched(c.getDepartment(), keyword) || isMatched(c.getDivision(), keyword)
                                || isMatched(c.getPhoneNum(), keyword)) {
                            result.add(c);
                        }

                    }
                }

                // The filtered list is built even when the callback is null; it is then dropped.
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
        UserTeamsInteractor interactor = new UserTeamsInteractorImpl();
        interactor.retrieveTeams(new Interactor.Callback<Collection<UserTeam>>() {

            @Override
            public void onCompleted(Collection<UserTeam> response) {
                List<UserTeam> result = new ArrayList<UserTeam>();
                if (response != null) {
                    for (UserTeam t : response) {
                        // only teams of type 10 are searched
                        if (t.getType() == Constants.UserGroupType.TEAM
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
        // Starts at index 0 with up to 200 records. The caller's callback is passed straight
        // through, so results and errors come directly from that interactor.
        interactor.searchGroupMembers(null, keyword, 0, MAX_ORG_MEMBER_RECORDS, callback);
    }

    /**
     * Reports any non-SUCCESS code through onError with the server's code and description. A
     * success with no data or no "boards" list still completes, with an empty list.
     */
    private void handleBindersResponse(JsonResponse response, Interactor.Callback<List<UserBinder>> callback) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserBinder> result = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> binders = data.datasWithKey("boards");
                if (binders != null) {
                    for (JsonResponseData item : binders) {
                        String id = item.stringValueWithKey("id");
                        // Reuses the cached instance for a known id. New entries get only the id
                        // and the current user as object id before they are cached.
                        UserBinder userBinder = mBinders.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(mBinderSdk.getUserId());

                            mBinders.put(id, userBinder);
                        }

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
     * Lower-cases both strings and checks for a substring. For example, "Alice Smith" and "SMI"
     * give "alice smith".indexOf("smi") = 6, so the result is true.
     */
    private boolean isMatched(String actual, String keyword) {
        if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(keyword)) {
            return false;
        }

        String lowerCaseSrcString = actual.toLowerCase();
        return lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1;
    }
}
