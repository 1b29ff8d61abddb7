/*
 * Ties one team's profile to the binder SDK. `init` stores the team and an event callback, and
 * both subscribe methods register listeners under random request ids before sending long requests.
 * The one-shot operations (rename, delete, add or remove members, assign owner, leave) each send a
 * request and map the response code onto the caller's `Callback`. Pushed group events become
 * owner-changed or updated notifications. Member lists and incremental ADD/UPDATE/DELETE pushes
 * are reconciled through a shared id-to-member cache, so notifications reuse the same `TeamMember`
 * instances. `init` must run before any other method because every request reads the team, and
 * `cleanup` ends both subscriptions.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TeamProfileInteractorImpl implements TeamProfileInteractor {

    private static final String logTag = TeamProfileInteractorImpl.class.getSimpleName();

    private UserTeam team;
    private OnTeamProfileCallback callback;
    private MxBinderSdk binderSdk;

    /**
     * Request id of the active group subscription, or null when none. `unsubscribe` needs it both
     * to build the cancel request and to drop the matching listener.
     */
    private String subscribeRequestId;
    /**
     * Request id of the member-list subscription, or null when none. It is cleared only by
     * unregistering its listener.
     */
    private String teamMembersRequestId;

    /**
     * Members keyed by server id. The initial list and ADD pushes fill it, and DELETE pushes
     * shrink it, so later events hand back the instances the caller already holds.
     */
    private Map<String, TeamMember> membersById = new HashMap<String, TeamMember>();

    public TeamProfileInteractorImpl() {
        // Every request and listener registration in this class goes through this one SDK
        // instance.
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserTeam team, OnTeamProfileCallback callback) {
        this.team = team;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        // Cancels any earlier subscription first, so repeated calls never leave two listeners or
        // two group subscriptions for this team.
        unsubscribe();

        // A fresh random id ties the listener to this subscription's traffic. The listener is
        // registered before the request is sent, so it is in place for the first reply.
        subscribeRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
                handleTeamUpdate(response);
            }

            // The reply to the subscribe request itself is ignored. Only pushes delivered to
            // `onResponse` reach `handleTeamUpdate`.
            @Override
            public void onExecute(JsonResponse response, String transId) {
            }

        });

        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP");
        req.setRequestId(subscribeRequestId);
        req.setObjectId(team.getTeamId());
        req.setSubscribe(true);
        Log.i(logTag, "subscribe(), request={}", req);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribe() {
        // `isEmpty` treats both null and "" as not subscribed, so calling this twice, or before
        // `subscribe`, does nothing.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP");
            req.setRequestId(subscribeRequestId);
            req.setObjectId(team.getTeamId());
            Log.i(logTag, "unsubscribe(), request={}", req);
            // The outcome of the cancel request is not observed. The listener is dropped right
            // away and the id cleared, so a later `subscribe` starts fresh.
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    @Override
    public void updateTeamName(final String newName, final Callback<UserTeam> callback) {
        // A null or empty name throws instead of reaching the callback.
        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("name must not be empty");
        }
        // An unchanged name sends no request and completes synchronously with the current team.
        if (StringUtils.equals(newName, team.getName())) {
            Log.w(logTag, "updateTeamName(), the name is not changed, do nothing");
            if (callback != null) {
                callback.onCompleted(team);
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("team_id", team.getId());
        req.addDataItem("name", newName);
        Log.i(logTag, "updateTeamName(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Any code other than SUCCESS goes to `onError` with the server's code and
                // description. On success the same local team instance is returned; this method
                // does not modify it.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(team);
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
    public void deleteTeam(final Callback<UserTeam> callback) {
        JsonRequest req = new JsonRequest("DELETE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        // Unlike rename or member calls, the team id travels as a data item named object_id rather
        // than through `setObjectId`.
        req.addDataItem("object_id", team.getTeamId());
        Log.i(logTag, "deleteTeam(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(team);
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
    public void addMembers(InviteesVO invitees, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        Log.i(logTag, "addMembers(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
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

    @Override
    public void removeMember(TeamMember member, final Callback<TeamMember> callback) {
        // A null member is only logged, so the callback is never invoked for that call.
        if (member == null) {
            Log.w(logTag, "removeMember(), <member> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_REMOVE_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("member_id", member.getId());

        Log.i(logTag, "removeMember(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Completes with null rather than the removed member.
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
    public void setAsTeamOwner(TeamMember member, final Callback<TeamMember> callback) {
        // The member is not null-checked here; its id is sent as the request's item id.
        JsonRequest req = new JsonRequest("GROUP_ASSIGN_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.setItemId(member.getId());

        Log.i(logTag, "setAsTeamOwner(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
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

    @Override
    public void leaveTeam(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("LEAVE_TEAM");
        req.setRequestId(UUID.randomUUID().toString());
        // As in `deleteTeam`, the team id goes in the data under object_id.
        req.addDataItem("object_id", team.getTeamId());

        Log.i(logTag, "leaveTeam(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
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

    @Override
    public void subscribeTeamMembers(final Callback<List<TeamMember>> callback) {
        // Drops any earlier member listener so only one is registered at a time.
        unsubscribeTeamMembers();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        teamMembersRequestId = UUID.randomUUID().toString();
        req.setRequestId(teamMembersRequestId);
        req.setObjectId(team.getTeamId());

        // `onExecute` delivers the full list to this call's callback. `onResponse` delivers later
        // incremental changes to the callback given to `init`.
        binderSdk.registerSubscribeListener(teamMembersRequestId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String transId) {
                handleTeamMemberUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String transId) {
                handleTeamMemberResponse(response, callback);
            }

        });

        // The group_users property selects the member list; both handlers read the same key back
        // from the response data.
        req.addDataItem("property", "group_users");
        req.setSubscribe(true);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void cleanup() {
        // Ends both subscriptions. `membersById` keeps its entries.
        unsubscribe();
        unsubscribeTeamMembers();
    }

    /**
     * Dispatches a pushed group event by the data's name field. GROUP_OWNER_CHANGED reports a null
     * owner, GROUP_UPDATED reports a plain update, and any other name is only logged.
     */
    private void handleTeamUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleTeamUpdate(), no response content");
            return;
        }

        JsonResponseData data = response.getDatas();
        if (data != null) {
            String eventName = data.stringValueWithKey("name");

            Log.i(logTag, "handleTeamUpdate(), eventName={}", eventName);

            if ("GROUP_OWNER_CHANGED".equals(eventName)) {
                if (callback != null) {
                    callback.onTeamOwnerChanged(null);
                }

            } else if ("GROUP_UPDATED".equals(eventName)) {
                if (callback != null) {
                    callback.onTeamUpdated();
                }
            }
        } else {
            Log.w(logTag, "handleTeamUpdate(), no response data");
        }
    }

    /**
     * Removes the local listener only; no request is sent to the server.
     */
    private void unsubscribeTeamMembers() {
        if (!StringUtils.isEmpty(teamMembersRequestId)) {
            binderSdk.unregisterSubscribeListener(teamMembersRequestId);
            teamMembersRequestId = null;
        }
    }

    /**
     * Builds the full member list. Each id reuses its cached member or creates one bound to the
     * team id and caches it. For example, with ids a and b where only a is cached, the list is
     * [cached a, new b] and the cache then holds both. Ids missing from the response stay cached.
     * Missing data or group_users still completes, with an empty list. A failed request goes to
     * `onError`.
     */
    private void handleTeamMemberResponse(JsonResponse response,
            Callback<List<TeamMember>> callback) {
        if (response == null) {
            Log.w(logTag, "handleTeamMemberResponse(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            List<TeamMember> members = new ArrayList<TeamMember>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataUsers = data
                        .datasWithKey("group_users");
                if (dataUsers != null) {
                    for (JsonResponseData item : dataUsers) {
                        String id = item.stringValueWithKey("id");

                        TeamMember member = membersById.get(id);
                        if (member == null) {
                            member = new TeamMember();
                            member.setId(id);
                            member.setObjectId(team.getTeamId());

                            membersById.put(id, member);
                        }
                        members.add(member);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(members);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies incremental member changes, then fires each non-empty batch once, in the order
     * added, updated, removed. Unknown operations are ignored, and a failed response or missing
     * data fires nothing. For example, ADD x, UPDATE y (cached) and DELETE z (not cached) yields
     * `onTeamMembersAdded([x])` and `onTeamMembersUpdated([y])` only.
     */
    private void handleTeamMemberUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleTeamMemberUpdate(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Lists are created lazily; a null list means no change of that kind arrived.
                List<TeamMember> addedArray = null, updatedArray = null, deletedArray = null;

                List<JsonResponseData> dataUsers = data
                        .datasWithKey("group_users");
                if (dataUsers != null) {
                    for (JsonResponseData item : dataUsers) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached reuses that instance instead of
                            // creating a duplicate.
                            TeamMember member = membersById.get(id);
                            if (member == null) {
                                member = new TeamMember();
                                member.setId(id);
                                member.setObjectId(team.getTeamId());

                                membersById.put(id, member);
                            }

                            if (addedArray == null) {
                                addedArray = new ArrayList<TeamMember>();
                            }
                            addedArray.add(member);

                        } else if ("UPDATE".equals(operation)) {
                            TeamMember member = membersById.get(id);
                            // An UPDATE for an id that is not cached is skipped.
                            if (member != null) {
                                if (updatedArray == null) {
                                    updatedArray = new ArrayList<TeamMember>();
                                }
                                updatedArray.add(member);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // `remove` returns the evicted instance, so the removal batch carries
                            // the object the caller holds. A DELETE for an unknown id is skipped.
                            TeamMember member = membersById.remove(id);
                            if (member != null) {
                                if (deletedArray == null) {
                                    deletedArray = new ArrayList<TeamMember>();
                                }
                                deletedArray.add(member);
                            }
                        }
                    }
                }

                // The cache has already been updated by this point, even when no callback is set.
                if (callback != null) {
                    if (addedArray != null && !addedArray.isEmpty()) {
                        callback.onTeamMembersAdded(addedArray);
                    }
                    if (updatedArray != null && !updatedArray.isEmpty()) {
                        callback.onTeamMembersUpdated(updatedArray);
                    }
                    if (deletedArray != null && !deletedArray.isEmpty()) {
                        callback.onTeamMembersRemoved(deletedArray);
                    }
                }
            }
        }
    }
}
