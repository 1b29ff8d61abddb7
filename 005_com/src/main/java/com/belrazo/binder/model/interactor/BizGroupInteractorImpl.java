/*
 * Runs organization directory lookups over the binder SDK. Each public method builds a JsonRequest
 * with a fresh UUID request id, mostly addressed to the current org id from
 * MyProfileInteractorImpl, sends it, and turns the asynchronous JsonResponse into entity objects
 * delivered through an Interactor.Callback. Two maps cache entities across calls, groupUnits for
 * org units and publicTeams for public teams, so repeated lookups by id return the same instances.
 * Public teams can also be followed live: subscribePublicTeam registers a listener under
 * subscribeId, after which incremental ADD, UPDATE and DELETE entries edit publicTeams and are
 * reported to the OnPublicTeamCallback set through setOnPublicTeamCallback. cleanup ends that
 * subscription, and the private response handlers are shared by several request methods.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BizGroupInteractorImpl implements BizGroupInteractor {

    private static final String TAG = "BizGroupInteractorImpl";

    /**
     * Obtained once in the constructor and used by every request; subscribePublicTeam and
     * retrievePublicTeam throw IllegalStateException if it is null, while the other methods call
     * it directly.
     */
    private MxBinderSdk binderSdk;
    /**
     * Cache of org units keyed by unit id, filled only by retrieveRootGroupUnits; entries are
     * created once and reused, and nothing in this class removes them, so callers see every unit
     * id returned so far.
     */
    private Map<String, BizGroupUnit> groupUnits = new HashMap<>();
    /**
     * Cache of public teams keyed by team id: subscribePublicTeam clears it, both team handlers
     * add to it, and DELETE updates remove from it. Callbacks receive its values() view, which
     * reflects later changes to the map.
     */
    private Map<String, UserTeam> publicTeams = new HashMap<>();

    /**
     * Key of the active subscription listener and also the request id of the subscribing long
     * request; null or empty while no subscription is active.
     */
    private String subscribeId;

    /**
     * Receives incremental team changes; when null, updates still edit publicTeams but no events
     * are delivered.
     */
    private BizGroupInteractor.OnPublicTeamCallback publicTeamCallback;

    public BizGroupInteractorImpl() {
        // The SDK reference is fetched once per instance and kept for every later request.
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Removes the current subscription listener if one exists and clears subscribeId, so a second
     * call does nothing; used both before re-subscribing and by cleanup.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Handles a full public team list. On success each org_public_teams entry is looked up by id
     * and added to publicTeams only when absent, then the whole cache, not just this response,
     * goes to the callback. Example: the cache holds team a and the response lists b and a; the
     * callback gets a view over {a, b} with the existing a instance kept. On failure the error
     * code and description are forwarded, and a null callback is tolerated on both paths.
     */
    private void handleRetrieveTeamsResponse(JsonResponse resp,
                                             final Interactor.Callback<Collection<UserTeam>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", resp);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> groups = data.datasWithKey("org_public_teams");
                if (groups != null) {
                    // parse teams
                    for (JsonResponseData group : groups) {
                        String id = group.stringValueWithKey("id");
                        // Reusing an existing entry keeps instances stable, so objects already
                        // handed out by an earlier callback or team event stay the ones held in
                        // the cache.
                        UserTeam entity = publicTeams.get(id);
                        if (entity == null) {
                            entity = new UserTeam();
                            // New teams are tagged with the current org id as their object id.
                            entity.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                            entity.setId(id);
                            publicTeams.put(id, entity);
                        }

                    }
                }
            }
            // Reached on success even when data or the list is missing, in which case the
            // unchanged cache is reported.
            if (callback != null) {
                callback.onCompleted(publicTeams.values());
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies an incremental team update. Entries are sorted by their operation field into added,
     * updated and removed lists while publicTeams is edited, and only after the loop are the
     * non-empty lists reported. A null response or a non-success code is ignored without any
     * callback, and entries whose operation is not ADD, UPDATE or DELETE are skipped.
     */
    private void handleTeamsUpdate(JsonResponse resp) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", resp);
        if (resp == null) {
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            final JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> teams = data.datasWithKey("org_public_teams");
                if (teams != null) {
                    // parse teams
                    List<UserTeam> addingTeams = null;
                    List<UserTeam> updatingTeams = null;
                    List<UserTeam> removingTeams = null;
                    for (JsonResponseData t : teams) {
                        String id = t.stringValueWithKey("id");
                        String op = t.stringValueWithKey("operation");
                        // ADD reuses a cached team when the id is already present, so a duplicate
                        // ADD still reports the team as created without making a second instance.
                        if ("ADD".equals(op)) {
                            UserTeam userGroup = publicTeams.get(id);
                            if (userGroup == null) {
                                userGroup = new UserTeam(MyProfileInteractorImpl.getInstance().getOrgId(), id);
                                publicTeams.put(id, userGroup);
                            }
                            if (addingTeams == null) {
                                addingTeams = new ArrayList<>();
                            }
                            addingTeams.add(userGroup);
                        } else if ("UPDATE".equals(op)) {
                            UserTeam userGroup = publicTeams.get(id);
                            if (userGroup != null) {
                                if (updatingTeams == null) {
                                    updatingTeams = new ArrayList<>();
                                }
                                updatingTeams.add(userGroup);
                            }
                        } else if ("DELETE".equals(op)) {
                            // remove both deletes and returns the cached team, so a DELETE for an
                            // unknown id, or a repeated DELETE, reports nothing.
                            UserTeam userGroup = publicTeams.remove(id);
                            if (userGroup != null) {
                                if (removingTeams == null) {
                                    removingTeams = new ArrayList<>();
                                }
                                removingTeams.add(userGroup);
                            }
                        }
                    }
                    // Events fire in a fixed order, created then updated then deleted, each at
                    // most once per message. Example: ADD a, UPDATE b with b not cached, and
                    // DELETE c with c cached give onTeamsCreated([a]) then onTeamsDeleted([c]) and
                    // no onTeamsUpdated.
                    if (publicTeamCallback != null) {
                        if (addingTeams != null && !addingTeams.isEmpty()) {
                            publicTeamCallback.onTeamsCreated(addingTeams);
                        }

                        if (updatingTeams != null && !updatingTeams.isEmpty()) {
                            publicTeamCallback.onTeamsUpdated(updatingTeams);
                        }

                        if (removingTeams != null && !removingTeams.isEmpty()) {
                            publicTeamCallback.onTeamsDeleted(removingTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds team members from group_users and gives each one the team id of the given team as
     * object id; unlike handleGroupMembersResponse it keeps disabled members. A success without
     * data or list yields an empty list, never null.
     */
    private void handleTeamMembersResponse(UserTeam team, JsonResponse resp,
                                           final Interactor.Callback<List<BizGroupMember>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BizGroupMember> entities = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> teamUsers = data.datasWithKey("group_users");
                if (teamUsers != null) {
                    // parse members
                    for (JsonResponseData teamUser : teamUsers) {
                        String id = teamUser.stringValueWithKey("id");
                        BizGroupMember entity = new BizGroupMember();
                        entity.setObjectId(team.getTeamId());
                        entity.setId(id);
                        entities.add(entity);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Shared by retrieveGroupMembers, the keyword member search and fetchInternalGroupMembers:
     * builds org members from group_users with the current org id as object id and delivers a new
     * list, empty if data or list is missing.
     */
    private void handleGroupMembersResponse(JsonResponse resp, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BizGroupMember> entities = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> teamUsers = data.datasWithKey("group_users");
                if (teamUsers != null) {
                    // parse members, skipping disabled ones
                    for (JsonResponseData teamUser : teamUsers) {
                        String id = teamUser.stringValueWithKey("id");
                        BizGroupMember entity = new BizGroupMember();
                        // The org id is read again for each entry rather than captured when the
                        // request was sent.
                        entity.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                        entity.setId(id);
                        // The disabled check is made on the entity only after its object id and id
                        // are set. Filtering happens after the server has applied start and limit,
                        // so a page requested with limit n can come back with fewer than n members
                        // even when more exist.
                        if (entity.isDisabled()) {
                            continue;
                        }
                        entities.add(entity);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void setOnPublicTeamCallback(BizGroupInteractor.OnPublicTeamCallback callback) {
        // Replaces any earlier callback; passing null stops event delivery without ending the
        // subscription.
        this.publicTeamCallback = callback;
    }

    @Override
    public void retrieveRootGroupUnits(final Interactor.Callback<Collection<BizGroupUnit>> callback) {
        // Without an org id no request is sent and the callback gets SDK_ERROR_NOT_FOUND before
        // this method returns.
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "retrieveRootGroupUnits(), no org id!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("property", "org_units");

        Log.d(TAG, "retrieveRootGroupUnits(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Same merge-into-cache pattern as handleRetrieveTeamsResponse: new unit ids are
                // added to groupUnits, existing ones are kept, and the callback receives every
                // cached unit, including ones from earlier calls that this response no longer
                // lists.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        List<JsonResponseData> groups = data.datasWithKey("org_units");
                        if (groups != null) {
                            // parse groups
                            for (JsonResponseData group : groups) {
                                String id = group.stringValueWithKey("id");
                                BizGroupUnit groupUnit = groupUnits.get(id);
                                if (groupUnit == null) {
                                    groupUnit = new BizGroupUnit();
                                    groupUnit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    groupUnit.setId(id);
                                    groupUnits.put(id, groupUnit);
                                }

                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(groupUnits.values());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribePublicTeam(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk != null) {
            unsubscribe();
            publicTeams.clear();
            subscribeId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    // onResponse events are treated as incremental ADD, UPDATE or DELETE changes.
                    handleTeamsUpdate(resp);
                }

                @Override
                public void onExecute(JsonResponse resp, String reqId) {
                    // onExecute events are treated as a full list and merged by
                    // handleRetrieveTeamsResponse, which calls the subscribe callback each time
                    // one arrives.
                    handleRetrieveTeamsResponse(resp, callback);
                }
            });
            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(subscribeId);
            // Marks the request as a subscription; no response listener is passed to
            // sendLongRequest, so results reach this class only through the listener registered
            // above.
            req.setSubscribe(true);
            req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            req.addDataItem("property", "org_public_teams");

            Log.v(TAG, "subscribePublicTeam(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            // Thrown synchronously, so the caller sees the failure as an exception, not through
            // the callback.
            throw new IllegalStateException("mBinderSdk must not be null");
        }
    }

    @Override
    public void retrievePublicTeam(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            req.addDataItem("property", "org_public_teams");

            Log.v(TAG, "retrievePublicTeam(), request={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    handleRetrieveTeamsResponse(resp, callback);
                }
            });
        } else {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
    }

    @Override
    public void retrieveGroupMembers(BizGroupUnit unit, int from, int size,
                                     final Interactor.Callback<List<BizGroupMember>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "retrieveGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (unit != null) {
            req.setItemId(unit.getId());
        }
        req.addDataItem("start", from);
        req.addDataItem("limit", size);
        req.addDataItem("recursively", false);

        Log.d(TAG, "retrieveGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleGroupMembersResponse(resp, callback);
            }
        });
    }

    @Override
    public void searchGroupUnits(BizGroupUnit unit, String keyword, final Interactor.Callback<List<BizGroupUnit>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupUnits(), no org id!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_UNIT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        String unitId = unit == null ? "" : unit.getId();
        req.setItemId(unitId);
        req.addDataItem("keyword", keyword != null ? keyword : "");

        Log.d(TAG, "searchGroupUnits(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<BizGroupUnit> items = new ArrayList<>();
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        List<JsonResponseData> groups = data.datasWithKey("org_units");
                        if (groups != null) {
                            // parse groups
                            for (JsonResponseData group : groups) {
                                String id = group.stringValueWithKey("id");
                                BizGroupUnit unit = new BizGroupUnit();
                                unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                unit.setId(id);
                                items.add(unit);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(items);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void searchGroupMembers(BizGroupUnit unit, String keyword, int from, int size, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (unit != null) {
            req.setItemId(unit.getId());
        }
        req.addDataItem("keyword", keyword != null ? keyword : "");
        req.addDataItem("start", from);
        req.addDataItem("limit", size);
        req.addDataItem("recursively", unit == null);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleGroupMembersResponse(resp, callback);
            }
        });
    }

    @Override
    public void searchGroupMembers(List<String> userIds, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (callback == null) return;
        if (CollectionUtil.isEmpty(userIds)) {
            callback.onCompleted(Collections.<BizGroupMember>emptyList());
            return;
        }
        // The org id is captured once here and used both for the request and as the object id of
        // every returned member; unlike the other searches, an empty org id is not rejected up
        // front.
        final String orgID = MyProfileInteractorImpl.getInstance().getOrgId();
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgID);
        req.addDataItem("user_ids", userIds);
        Log.d(TAG, "searchGroupMembers: req={}", req);
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.i(TAG, "searchGroupMembers: resp={}", resp);
                // Success here is judged with isRequestSuccess, not with the code type comparison
                // used by the other handlers.
                if (!resp.isRequestSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                JsonResponseData data = resp.getDatas();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onCompleted(Collections.<BizGroupMember>emptyList());
                    return;
                }
                List<JsonResponseData> groupUsers = data.datasWithKey("group_users");
                // Missing data and an empty list both complete with an empty list; this path does
                // not filter out disabled members.
                if (CollectionUtil.isEmpty(groupUsers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onCompleted(Collections.<BizGroupMember>emptyList());
                    return;
                }
                ArrayList<BizGroupMember> members = new ArrayList<>(groupUsers.size());
                for (JsonResponseData groupUser : groupUsers) {
                    String userId = groupUser.stringValueWithKey("id");
                    BizGroupMember member = new BizGroupMember(orgID, userId);
                    members.add(member);
                }
                callback.onCompleted(members);
            }
        });
    }

    @Override
    public void fetchInternalGroupMembers(String keyword, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("keyword", keyword != null ? keyword : "");
        req.addDataItem("start", 0);
        req.addDataItem("limit", Integer.MAX_VALUE);
        req.addDataItem("filter_internal", true);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handleGroupMembersResponse(resp, callback);
            }
        });
    }

    @Override
    public void checkEmailRegistered(@NonNull String email, final Interactor.Callback<BizGroupMember> callback) {
        if(!StringUtils.isEmpty(email)) {
            JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            req.addDataItem("start", 0);
            req.addDataItem("limit", 200);
            req.addDataItem("email", email);
            Log.i(TAG, "checkEmailRegistered(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        BizGroupMember entity = null;
                        JsonResponseData dat = resp.getDatas();
                        if(dat != null) {
                            List<JsonResponseData> users = dat.datasWithKey("group_users");
                            if(users != null && users.size() > 0) {
                                // A null first entry also leaves entity null, so the callback
                                // completes with null.
                                JsonResponseData user = users.get(0);
                                if(user != null) {
                                    String id = user.stringValueWithKey("id");
                                    // parse group member
                                    entity = new BizGroupMember();
                                    entity.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    entity.setId(id);
                                }
                            }
                        }
                        if(callback != null) {
                            callback.onCompleted(entity);
                        }
                    } else {
                        if(callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("Email should not be empty!");
        }
    }

    @Override
    public void checkPhoneNumberRegistered(String phoneNumber, final Interactor.Callback<BizGroupMember> callback) {
        if(!StringUtils.isEmpty(phoneNumber)) {
            JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            req.addDataItem("start", 0);
            req.addDataItem("limit", 200);
            req.addDataItem("phone_number", phoneNumber);
            Log.i(TAG, "checkPhoneNumberRegistered(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        BizGroupMember entity = null;
                        JsonResponseData dat = resp.getDatas();
                        if(dat != null) {
                            List<JsonResponseData> users = dat.datasWithKey("group_users");
                            if(users != null && users.size() > 0) {
                                JsonResponseData user = users.get(0);
                                if(user != null) {
                                    String id = user.stringValueWithKey("id");
                                    // parse group member
                                    entity = new BizGroupMember();
                                    entity.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    entity.setId(id);
                                }
                            }
                        }
                        if(callback != null) {
                            callback.onCompleted(entity);
                        }
                    } else {
                        if(callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    @Override
    public void retrieveGroupMember(@Nullable String domain, @NonNull String qrcodeToken, @NonNull final Interactor.Callback<BizGroupMember> callback) {
        JsonRequest req = new JsonRequest("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        req.addDataItem("token", qrcodeToken);
        Log.d(TAG, "retrieveGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (!response.isRequestSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                } else {
                    JsonResponseData data = response.getDatas();
                    if (data == null) {
                        Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                        callback.onError(-1, "no group member found");
                    } else {
                        String groupId = data.stringValueWithKey("group_id");
                        String groupUserId = data.stringValueWithKey("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                            BizGroupMember member = new BizGroupMember(groupId, groupUserId);
                            callback.onCompleted(member);
                        } else {
                            Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                            callback.onCompleted(null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateGroupMember(String userId, String firstName, String lastName,
            final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("user_id", userId);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        Log.d(TAG, "updateGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "updateGroupMember(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void fetchTeamMembers(final UserTeam userTeam, final Interactor.Callback<List<BizGroupMember>> callback) {
        if (userTeam == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_OBJECT, "userTeam is null");
            }
            return;
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userTeam.getTeamId());
        req.addDataItem("start", 0);
        req.addDataItem("limit", Integer.MAX_VALUE);
        Log.d(TAG, "fetchTeamMembers(), req={}", req);
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // userTeam is final so the anonymous listener can capture it and pass it on; the
                // handler stamps each member with this team's id.
                handleTeamMembersResponse(userTeam, resp, callback);
            }
        });
    }

    @Override
    public void fetchSharedBinders(UserTeam userTeam, final Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("team_id", userTeam.getTeamId());
        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "fetchSharedBinders(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData dat = resp.getDatas();
                    List<UserBinder> results = new ArrayList<>();
                    if (dat != null) {
                        List<JsonResponseData> binders = dat.datasWithKey("boards");
                        if (binders != null) {
                            for (JsonResponseData binder : binders) {
                                String id = binder.stringValueWithKey("id");

                                // parse user binder
                                UserBinder userBinder = new UserBinder();
                                userBinder.setId(id);
                                // Both the id and the owning user id are set before the filter
                                // checks, which inspect this newly built binder.
                                userBinder.setObjectId(binderSdk.getUserId());
                                // skip subscription, ACD and SR binders
                                if (CoreSdkUtils.isGenericSubscriptionBoard(userBinder)
                                        || CoreSdkUtils.isQuickLinkSubscriptionBoard(userBinder)
                                        || userBinder.isACD()
                                        || userBinder.isSR())
                                    continue;
                                results.add(userBinder);
                            }
                        }
                    }
                    // A success without data or boards yields an empty list; filtered binders are
                    // simply absent, so the list can be shorter than the number of boards the
                    // server returned.
                    if (callback != null) {
                        callback.onCompleted(results);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }
}
