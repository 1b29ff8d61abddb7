/*
 * Keeps a per-instance map of the user's teams, keyed by team id, and fills it from binder SDK
 * RETRIEVE_LIST requests on the user's "groups" property. subscribe registers a long-lived
 * listener under a fresh request id. Its onExecute result goes through handleRetrieveTeamsResponse
 * to the caller's callback. Later onResponse pushes go through handleTeamsUpdate to the callback
 * given to setOnUserTeamCallback. retrieveTeams is a one-shot fetch into the same map, createTeam
 * adds the created team to it, and cleanup or a new subscribe unregisters the previous
 * subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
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

import org.apache.commons.lang3.StringUtils;

public class UserTeamsInteractorImpl implements UserTeamsInteractor {

    private static final Logger logger = LoggerFactory.getLogger(UserTeamsInteractorImpl.class);
    /**
     * Team cache keyed by team id, shared by the subscription, retrieveTeams and createTeam; list
     * callbacks receive its values() view rather than a copy.
     */
    private Map<String, UserTeam> mTeams = new HashMap<>();
    private MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();
    private OnUserTeamCallback mOnUserTeamCallback;
    /**
     * Request id of the active subscription, or null when none is registered; unsubscribe uses it
     * to remove the listener.
     */
    private String mSubscribeRequestId;

    @Override
    public void setOnUserTeamCallback(OnUserTeamCallback callback) {
        mOnUserTeamCallback = callback;
    }

    @Override
    public void subscribe(final Callback<Collection<UserTeam>> callback) {
        if (mBinderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Dropping any earlier subscription keeps at most one listener per instance, and clearing
        // the map lets the new list result rebuild it instead of merging with stale teams.
        unsubscribe();
        mTeams.clear();

        // The same id keys both the listener registration and the request, which is how this
        // request's responses reach the listener below.
        mSubscribeRequestId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            // Only the onExecute list result reaches the caller's callback; onResponse change sets
            // are reported through mOnUserTeamCallback instead.
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(mSubscribeRequestId);
        req.setSubscribe(true);
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("property", "groups");
        logger.trace("subscribe(), request={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * One-shot fetch without subscribing; results are merged into mTeams without clearing it, so
     * teams cached earlier stay in the collection passed to the callback.
     */
    @Override
    public void retrieveTeams(final Callback<Collection<UserTeam>> callback) {
        if (mBinderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("property", "groups");
        logger.trace("retrieveTeams(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });
    }

    /**
     * On success the returned team_id is looked up in the cache first, so a team already added by
     * a subscription push is reused rather than duplicated.
     */
    @Override
    public void createTeam(final String name, final Callback<UserTeam> callback) {
        JsonRequest req = new JsonRequest("CREATE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("name", name);
        logger.trace("createTeam(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String teamId = data.stringValueWithKey("team_id");
                        // With no data or an empty team_id, neither onCompleted nor onError is
                        // called.
                        if (!StringUtils.isEmpty(teamId)) {
                            UserTeam team = mTeams.get(teamId);
                            if (team == null) {
                                team = new UserTeam(mBinderSdk.getUserId(), teamId);
                                mTeams.put(teamId, team);
                            }
                            if (callback != null) {
                                callback.onCompleted(team);
                            }
                        }
                    }
                } else if (callback != null) {
                    // A failed create reports error code 0 and a null message rather than the
                    // response's own error details.
                    callback.onError(0, null);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    /**
     * Does nothing without an active subscription; clearing the id after unregistering makes a
     * second call a no-op.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(mSubscribeRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mSubscribeRequestId);
            mSubscribeRequestId = null;
        }
    }

    /**
     * Serves both subscribe and retrieveTeams: each group becomes a UserTeam for the current user,
     * and only those of type TEAM are cached. On success the callback gets the cache values even
     * when data or groups is absent. A null response calls neither callback method.
     */
    private void handleRetrieveTeamsResponse(final JsonResponse response, final Callback<Collection<UserTeam>> callback) {
        logger.info("handelRetrieveTeamsResponse(), response={}", response);
        if (response == null) {
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> groups = data.datasWithKey("groups");
                if (groups != null) {
                    for (JsonResponseData item: groups) {
                        String id = item.stringValueWithKey("id");
                        UserTeam team = new UserTeam(mBinderSdk.getUserId(), id);
                        if (team.getType() == Constants.UserGroupType.TEAM) {
                            mTeams.put(id, team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(mTeams.values());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * ADD reuses or creates the cached team and reports it as created, UPDATE reports only cached
     * ids, DELETE removes and reports only cached ids, and other operations are ignored. For
     * example, entries {a, ADD} and {b, DELETE} with b not cached yield a single
     * onTeamsCreated([a]).
     */
    private void handleTeamsUpdate(final JsonResponse response) {
        logger.info("handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> groups = data.datasWithKey("groups");
                if (groups != null) {
                    // Lists are created only when an entry needs them, so an empty list is never
                    // reported.
                    List<UserTeam> updatedArray = null;
                    List<UserTeam> addedArray = null;
                    List<UserTeam> deletedArray = null;
                    for (JsonResponseData item: groups) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            UserTeam team = mTeams.get(id);
                            if (team == null) {
                                team = new UserTeam(mBinderSdk.getUserId(), id);
                                mTeams.put(id, team);
                            }
                            if (addedArray == null) {
                                addedArray = new ArrayList<>();
                            }
                            addedArray.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            UserTeam team = mTeams.get(id);
                            if (team != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<>();
                                }
                                updatedArray.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            UserTeam team = mTeams.remove(id);
                            if (team != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<>();
                                }
                                deletedArray.add(team);
                            }
                        }
                    }
                    // Callbacks fire after the whole batch is applied, at most once each, in the
                    // order created, updated, deleted; with no callback set the cache is still
                    // updated.
                    if (mOnUserTeamCallback != null) {
                        if (addedArray != null && !addedArray.isEmpty()) {
                            mOnUserTeamCallback.onTeamsCreated(addedArray);
                        }
                        if (updatedArray != null && !updatedArray.isEmpty()) {
                            mOnUserTeamCallback.onTeamsUpdated(updatedArray);
                        }
                        if (deletedArray != null && !deletedArray.isEmpty()) {
                            mOnUserTeamCallback.onTeamsDeleted(deletedArray);
                        }
                    }
                }
            }
        }
    }
}
