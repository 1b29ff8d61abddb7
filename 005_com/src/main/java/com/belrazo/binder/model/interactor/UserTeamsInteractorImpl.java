/*
 * Keeps an in-memory cache of the current user's groups in two maps keyed by team id: teams for
 * collaboration teams and managedTeams for type-20 client groups. subscribe clears both maps and
 * registers a listener under a random id. It then sends a subscribing RETRIEVE_LIST for "groups",
 * and the listener routes onExecute to the full-list handler and onResponse to the change handler.
 * The change handler reports ADD, UPDATE and DELETE entries to the single OnUserTeamCallback.
 * Contact lookups and search scan only the members of the teams map, while client-group membership
 * calls send stand-alone requests and leave the maps untouched.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserTeamsInteractorImpl implements UserTeamsInteractor {
    private final static String TAG = "UserTeamsInteractorImpl";

    /**
     * Taken from SdkFactory once in the constructor; subscribe and retrieveTeams throw
     * IllegalStateException when it is null.
     */
    private MxBinderSdk binderSdk;
    /**
     * Full-list callbacks receive teams.values(), which is a live view of this map, so later
     * pushes show through in it.
     */
    private final Map<String, UserTeam> teams = new HashMap<>();
    /**
     * The client groups (teams of type 20) in the same list, kept apart from the teams.
     */
    private final Map<String, UserTeam> managedTeams = new HashMap<>();
    /**
     * Shared by every pushed change; when null, pushes still update the maps but nobody is told.
     */
    private OnUserTeamCallback callback;
    /**
     * Null or empty while no subscription is active; it is also the request id of the subscribing
     * request, which ties the listener to it.
     */
    private String subscribeId;

    public UserTeamsInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Nulling the id makes repeated calls no-ops and lets subscribeManagedTeams see that no
     * subscription is running.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Merges into the maps without clearing them, so a team gone from the server stays cached
     * unless subscribe cleared the maps first. A null response returns without calling the
     * callback. A success with no data still completes with the current teams.
     */
    private void handleRetrieveTeamsResponse(JsonResponse response, Interactor.Callback<Collection<UserTeam>> callback) {
        Log.i(TAG, "handelRetrieveTeamsResponse(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {

                List<JsonResponseData> array = data.datasWithKey("groups");
                if (array != null) {
                    for (JsonResponseData node : array) {
                        String teamId = node.stringValueWithKey("id");
                        // The type is read back from the newly built UserTeam, not from the node.
                        // Types other than 10 and 20 are dropped here; for example, groups of
                        // types 10, 20 and 30 put one entry in teams, one in managedTeams and none
                        // for the third.
                        UserTeam team = new UserTeam(binderSdk.getUserId(), teamId);
                        // only teams of type 10 are kept
                        if (team.getType() == 10) {
                            teams.put(teamId, team);
                        } else if (team.getType() == 20) {
                            managedTeams.put(teamId, team);
                        }
                    }
                }
            }
            // Completes with only the type-10 teams; client groups must be read via
            // retrieveManagedTeams or subscribeManagedTeams.
            if (callback != null) {
                callback.onCompleted(teams.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Error and null responses are ignored without notice. The three lists are created only when
     * first needed, so each callback method fires only for a non-empty batch, in the order
     * created, updated, deleted.
     */
    private void handleTeamsUpdate(JsonResponse response) {
        Log.i(TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {

                List<UserTeam> newTeams = null;
                List<UserTeam> updatedTeams = null;
                List<UserTeam> deletedTeams = null;
                List<JsonResponseData> array = data.datasWithKey("groups");
                if (array != null) {
                    for (JsonResponseData node : array) {
                        String teamId = node.stringValueWithKey("id");
                        String operation = node.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached reuses that object and is still
                            // reported as created.
                            UserTeam team = teams.containsKey(teamId) ? teams.get(teamId) : managedTeams.get(teamId);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), teamId);
                                // Unlike the full-list handler, a new team of any type other than
                                // 20 lands in teams.
                                if (team.getType() == 20) {
                                    managedTeams.put(teamId, team);
                                } else {
                                    teams.put(teamId, team);
                                }
                            }
                            if (newTeams == null) {
                                newTeams = new ArrayList<>();
                            }
                            newTeams.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            // The cached object is reported as it is and not rebuilt; an UPDATE
                            // for an unknown id is dropped.
                            UserTeam team = teams.containsKey(teamId) ? teams.get(teamId) : managedTeams.get(teamId);
                            if (team != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removes the team from whichever map holds it; an unknown id is
                            // ignored, as are operations other than ADD, UPDATE and DELETE.
                            UserTeam team = teams.containsKey(teamId) ? teams.remove(teamId) : managedTeams.remove(teamId);
                            if (team != null) {
                                if (deletedTeams == null) {
                                    deletedTeams = new ArrayList<>();
                                }
                                deletedTeams.add(team);
                            }
                        }
                    }
                }

                if (callback != null) {
                    if (newTeams != null && !newTeams.isEmpty()) {
                        callback.onTeamsCreated(newTeams);
                    }

                    if (updatedTeams != null && !updatedTeams.isEmpty()) {
                        callback.onTeamsUpdated(updatedTeams);
                    }

                    if (deletedTeams != null && !deletedTeams.isEmpty()) {
                        callback.onTeamsDeleted(deletedTeams);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Interface methods
    //------------------------------------------------------------------------------------

    @Override
    public void setOnUserTeamCallback(OnUserTeamCallback callback) {
        this.callback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk != null) {
            // Dropping the old listener first keeps only one registered; clearing both maps makes
            // the fresh list replace everything cached.
            unsubscribe();

            teams.clear();
            managedTeams.clear();

            subscribeId = UUID.randomUUID().toString();
            // The listener is registered before the request is sent, so the first reply always
            // finds it.
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleTeamsUpdate(response);
                }

                @Override
                public void onExecute(JsonResponse response, String requestId) {
                    handleRetrieveTeamsResponse(response, callback);
                }
            });

            JsonRequest request = new JsonRequest("RETRIEVE_LIST");
            request.setRequestId(subscribeId);
            request.setSubscribe(true);
            request.setObjectId(binderSdk.getUserId());
            request.addDataItem("property", "groups");
            Log.v(TAG, "subscribe(), request={}", request);
            // The callback passed in is captured by the listener and gets each full-list reply;
            // pushes go to the field callback instead.
            binderSdk.sendLongRequest(request);
        } else {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
    }

    @Override
    public void retrieveTeams(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk != null) {
            JsonRequest request = new JsonRequest("RETRIEVE_LIST");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(binderSdk.getUserId());
            request.addDataItem("property", "groups");
            Log.v(TAG, "retrieveTeams(), request={}", request);

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handleRetrieveTeamsResponse(response, callback);
                }
            });
        } else {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
    }

    @Override
    public void createTeam(String teamName, final Interactor.Callback<UserTeam> callback) {
        // Unlike subscribe and retrieveTeams, this does not check binderSdk for null.
        JsonRequest request = new JsonRequest("CREATE_TEAM");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("name", teamName);
        Log.v(TAG, "createTeam(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String teamId = data.stringValueWithKey("team_id");
                        if (!StringUtils.isEmpty(teamId)) {
                            // The new team goes into teams whatever its type. If data is missing
                            // or team_id is empty, the callback is never called.
                            UserTeam team = teams.get(teamId);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), teamId);
                                teams.put(teamId, team);
                            }

                            if (callback != null) {
                                callback.onCompleted(team);
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        // Failure is reported as code 0 with no message, not the server's error
                        // code.
                        callback.onError(0, null);
                    }
                }
            }
        });
    }

    @Override
    public UserObject getContactByPhoneNum(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }

        if (teams == null) {
            return null;
        }

        // Holds the teams map's lock for the whole scan.
        synchronized (teams) {
            Collection<UserTeam> teamsArray = teams.values();
            if (teamsArray != null) {
                for (UserTeam t : teamsArray) {
                    List<TeamMember> members = t.getMembers();
                    if (members != null) {
                        for (TeamMember member : members) {
                            if (PhoneNumberUtils.compare(phoneNumber, member.getPhoneNum()) ||
                                    PhoneNumberUtils.compare(phoneNumber, member.getWorkPhoneNum()) ||
                                    PhoneNumberUtils.compare(phoneNumber, member.getExtPhoneNum())) {
                                return member;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public UserObject getContactByUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        if (teams == null) {
            return null;
        }

        synchronized (teams) {
            Collection<UserTeam> teamsArray = teams.values();
            if (teamsArray != null) {
                for (UserTeam t : teamsArray) {
                    List<TeamMember> members = t.getMembers();
                    if (members != null) {
                        for (TeamMember member : members) {
                            if (StringUtils.equals(member.getUserId(), userId)) {
                                return member;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void search(String keyword, final Interactor.Callback<List<UserContactSearchItem>> callback) {
        List<UserContactSearchItem> result = new ArrayList<>();
        if (teams != null) {
            synchronized (teams) {
                Collection<UserTeam> teamsArray = teams.values();
                if (teamsArray != null) {
                    for (UserTeam t : teamsArray) {
                        List<TeamMember> members = t.getMembers();
                        if (members != null) {
                            for (TeamMember member : members) {
                                String phoneNum = member.getPhoneNum();
                                String extPhoneNum = member.getExtPhoneNum();
                                String workPhoneNum = member.getWorkPhoneNum();
                                if (!StringUtils.isEmpty(extPhoneNum)
                                        && extPhoneNum.indexOf(keyword) != -1) {
                                    UserContactSearchItem vo = new UserContactSearchItem(member);
                                    vo.setIsExtPhoneNumMatched(true);
                                    result.add(vo);
                                }
                                if (!StringUtils.isEmpty(workPhoneNum)
                                        && workPhoneNum.indexOf(keyword) != -1) {
                                    UserContactSearchItem vo = new UserContactSearchItem(member);
                                    vo.setIsWorkPhoneNumMatched(true);
                                    result.add(vo);
                                }
                                if (!StringUtils.isEmpty(phoneNum)
                                        && phoneNum.indexOf(keyword) != -1) {
                                    UserContactSearchItem vo = new UserContactSearchItem(member);
                                    vo.setIsPhoneNumMatched(true);
                                    result.add(vo);
                                }
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        }
    }

    @Override
    public void cleanup() {
        // Only ends the subscription; both maps and the field callback are kept.
        unsubscribe();
    }

    /**
     * Downloads the picture of the team member with this user id; an unknown user is reported as
     * an error to the listener.
     */
    @Override
    public void downloadAvatar(String userId, EntityBase.OnDownloadListener listener) {
        // Looks only in the teams map, so a user known only from a client group is reported with
        // the 404 error.
        UserObject user = getContactByUserId(userId);
        if (user != null) {
            user.downloadPicture(listener);
        } else if (listener != null) {
            listener.onError(null, 404, "user not found: " + userId);
        }
    }

    /**
     * Reads the team list again; the callback gets the client groups in it.
     */
    @Override
    public void retrieveManagedTeams(final Interactor.Callback<Collection<UserTeam>> callback) {
        // The inner result is ignored; after the read has merged into the maps, the caller gets a
        // copy of managedTeams, which can still hold groups gone from the server.
        retrieveTeams(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> result) {
                if (callback != null) {
                    callback.onCompleted(new ArrayList<>(managedTeams.values()));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * The callback hears of the pushed changes; the subscription starts if it is not running yet.
     * Returns the client groups known now.
     */
    @Override
    public Collection<UserTeam> subscribeManagedTeams(OnUserTeamCallback callback) {
        // Replaces the single shared callback, so any listener set earlier stops hearing changes.
        setOnUserTeamCallback(callback);
        if (StringUtils.isEmpty(subscribeId)) {
            // The full-list reply of a subscription started here updates the maps without calling
            // anyone; this can throw IllegalStateException when binderSdk is null.
            subscribe(null);
        }
        // The copy is taken right away, so a subscription started just above may not have filled
        // it yet.
        return new ArrayList<>(managedTeams.values());
    }

    @Override
    public Collection<UserTeam> retrieveCollabTeams() {
        // A copy, so later changes to the cache don't affect the returned list.
        return new ArrayList<>(teams.values());
    }

    /**
     * A client group is a team: the users join it as team members.
     */
    @Override
    public void assignToClientGroup(List<String> userIds, UserTeam team, final Interactor.Callback<Void> callback) {
        // All user ids go in one request addressed by the team id; neither map is updated here.
        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("user_ids", userIds);
        Log.i(TAG, "assignToClientGroup(), request={}", req);
        binderSdk.sendRequest(req, (response, requestId) -> handleClientGroupResponse(response, callback));
    }

    /**
     * Removes one member, identified by user.getId(), from the team addressed by its team id.
     */
    @Override
    public void unAssignToClientGroup(UserObject user, UserTeam team, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GROUP_REMOVE_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("member_id", user.getId());
        Log.i(TAG, "unAssignToClientGroup(), request={}", req);
        binderSdk.sendRequest(req, (response, requestId) -> handleClientGroupResponse(response, callback));
    }

    /**
     * With no callback the response is not examined at all; success completes with null because
     * the result type is Void.
     */
    private static void handleClientGroupResponse(JsonResponse response, Interactor.Callback<Void> callback) {
        if (callback == null) {
            return;
        }
        if (response.isRequestSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Reads the team's users, managers among them, from the server each time.
     */
    @Override
    public void retrieveClientGroupMembersAndManagers(final UserTeam team, final Interactor.Callback<List<BizGroupMember>> callback, boolean refresh) {
        // Each call sends a fresh request; nothing here reads or fills the cached maps.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());
        req.addDataItem("property", "group_users");
        Log.i(TAG, "retrieveClientGroupMembersAndManagers(), request={}", req);
        binderSdk.sendRequest(req, (response, requestId) -> {
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }
            List<BizGroupMember> members = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            // Each entry becomes a BizGroupMember built from the team id and the entry's id;
            // missing data gives an empty list, not an error.
            List<JsonResponseData> items = data == null ? null : data.datasWithKey("group_users");
            if (items != null) {
                for (JsonResponseData item : items) {
                    members.add(new BizGroupMember(team.getTeamId(), item.stringValueWithKey("id")));
                }
            }
            callback.onCompleted(members);
        });
    }
}
