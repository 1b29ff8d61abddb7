/*
 * Wraps one binder for the UI layer. Each operation builds a JsonRequest against the binder's
 * object id, sends it through MxBinderSdk, and turns the JsonResponse into Callback.onCompleted or
 * onError. Live views (binder state, members, teams, tags, waiting users, transactions) register
 * an OnSubscribeListener under a fresh request id and then send a long subscribe request.
 * onExecute delivers the full list into an id-keyed cache, and onResponse delivers
 * ADD/UPDATE/DELETE deltas that edit that cache and reach the matching listener. Callers set
 * listeners with init and the setters, start with load, and release every subscription id with
 * cleanup.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.Constants.BinderState;
import com.belrazo.binder.model.Constants.WaitingStatus;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.util.TodoFactory;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BinderInteractor for a single binder held in the binder field. All caches, listeners
 * and subscription ids belong to the instance; only subscribeCount is static and so shared by
 * every instance in the process. The private handlers near the top turn responses into cache edits
 * and listener calls, and the public methods below either start subscriptions that feed those
 * handlers or send one-shot requests whose outcome goes straight to the supplied callback.
 */
public class BinderInteractorImpl implements BinderInteractor {

    private static final String TAG = BinderInteractorImpl.class.getSimpleName();

    /**
     * The binder every request targets through getObjectId(). Both constructors replace a null
     * argument with an empty BinderObject and nothing reassigns the field afterwards, so it stays
     * non-null; load only changes its object id.
     */
    private BinderObject binder;
    /**
     * Taken once from SdkFactory in the constructor and used for every request, listener
     * registration and property lookup except in inCreaseUseCount.
     */
    private MxBinderSdk binderSdk;

    /**
     * Listeners for subscription pushes. Any of them may be null; every dispatch checks for null
     * first, so an unset listener means those events are dropped while the caches are still
     * updated.
     */
    private OnRoomUserCallback roomUserCallback;
    private OnBinderTagCallback tagCallback;
    private OnBinderCallback binderCallback;
    private OnBinderTeamCallback teamCallback;
    private OnTransactionCallback transactionCallback;

    /**
     * Id-keyed caches. The *Response handlers fill them from full lists and the *Update handlers
     * edit them from deltas. An UPDATE or DELETE hands the listener the same instance that ADD or
     * the full list reported earlier. The tag map is created here and the other four in the
     * constructor.
     */
    private Map<String, BinderTag> tags = new HashMap<>();
    private Map<String, BinderMember> members;
    private Map<String, BinderMember> teams;
    private Map<String, SessionRoster> roomUsers;
    private Map<String, BinderTransaction> transactions;

    /**
     * Request id of the binder subscription. It is non-empty while subscribed, is reused by
     * repeated subscribe calls instead of being replaced, and is cleared by unsubscribe.
     */
    private String binderSubscribeRequestId;
    /**
     * Static, so it counts subscribe calls minus unsubscribe calls over every instance. It is only
     * written to the log. subscribe raises it on every call, including repeats that reuse the id,
     * while unsubscribe lowers it once per active id.
     */
    private static int subscribeCount = 0;
    /**
     * Last binder state taken from the subscription. It is null before the first reply and again
     * after cleanup; handleSubscribeResponse treats null the same as NONE when choosing between a
     * first-load and an up-to-date report.
     */
    private Constants.BinderState state;

    /**
     * Request ids of the list subscriptions. Each is non-empty only while its listener is
     * registered with the SDK, and it is the key the matching cancel method uses to unregister it.
     */
    private String membersRequestId;
    private String teamsRequestId;
    private String roomUsersRequestId;
    private String transactionsRequestId;
    private String tagsRequestId;

    /**
     * Starts with an empty BinderObject whose object id is filled in later by load.
     */
    public BinderInteractorImpl() {
        this(new BinderObject());
    }

    /**
     * Takes the SDK reference from SdkFactory, so the factory must be ready before an interactor
     * is built.
     */
    public BinderInteractorImpl(BinderObject binder) {
        this.binderSdk = SdkFactory.getBinderSdk();
        this.binder = binder;
        // Replacing null here is what lets every request call binder.getObjectId() without a null
        // check of its own.
        if (this.binder == null) {
            this.binder = new BinderObject();
        }
        // The four remaining caches start empty; the tag map was already created at its
        // declaration.
        members = new HashMap<>();
        teams = new HashMap<>();
        roomUsers = new HashMap<>();
        transactions = new HashMap<>();
    }

    /**
     * Applies a tag delta push from the tag subscription's onResponse. Each entry carries an id
     * and an operation. ADD reuses a cached tag or creates and caches one, UPDATE reports only
     * tags already cached, DELETE removes and reports a cached tag, and any other operation is
     * ignored. Example: entries [ADD t1, UPDATE t9 not cached, DELETE t2 cached] end with t1
     * cached and t2 gone, then onBinderTagsCreated([t1]) and onBinderTagsDeleted([t2]), with no
     * update call.
     */
    private void handleTagsUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTagsUpdate: no response content!");
            return;
        }

        // Uses isRequestSuccess, while most handlers here compare getCodeType with SUCCESS; a
        // failed push changes nothing and calls no listener.
        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> datas = data.datasWithKey("tags");
                if (datas != null) {
                    List<BinderTag> createdTags = new ArrayList<>();
                    List<BinderTag> deletedTags = new ArrayList<>();
                    List<BinderTag> updatedTags = new ArrayList<>();
                    for (JsonResponseData obj : datas) {
                        String id = obj.stringValueWithKey("id");
                        String operation = obj.stringValueWithKey("operation");
                        // An ADD for an id already cached still counts as created, reported with
                        // the existing instance rather than a new one.
                        if ("ADD".equals(operation)) {
                            BinderTag tag = tags.get(id);
                            if (tag == null) {
                                tag = new BinderTag();
                                tag.setId(id);
                                tag.setObjectId(this.binder.getObjectId());
                                tags.put(id, tag);
                            }
                            createdTags.add(tag);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE carries no tag fields here, so nothing in the cached object
                            // changes. The listener only learns which cached tags the server
                            // marked as updated; ids that were never cached are dropped.
                            BinderTag tag = tags.get(id);
                            if (tag != null) {
                                updatedTags.add(tag);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns null for an unknown id, so deleting a tag that was
                            // never cached reports nothing.
                            BinderTag tag = tags.remove(id);
                            if (tag != null) {
                                deletedTags.add(tag);
                            }
                        }
                    }
                    // Listener calls always follow the order created, updated, deleted, and each
                    // is made only for a non-empty list. The cache has already taken every entry
                    // of the batch before the first call.
                    if (tagCallback != null) {
                        if (!createdTags.isEmpty()) {
                            tagCallback.onBinderTagsCreated(createdTags);
                        }
                        if (!updatedTags.isEmpty()) {
                            tagCallback.onBinderTagsUpdated(updatedTags);
                        }
                        if (!deletedTags.isEmpty()) {
                            tagCallback.onBinderTagsDeleted(deletedTags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the full tag list delivered to the subscription's onExecute. Each listed id gets a
     * new BinderTag that overwrites any cached entry, but the map is not cleared first. Tags
     * cached earlier and absent from this list therefore stay and are also included in the list
     * passed to onCompleted. A null response returns without calling the callback, and a failed
     * one passes its error code and description to onError.
     */
    private void handleTagsResponse(final JsonResponse response, final Callback<List<BinderTag>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTagsResponse: no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> datas = data.datasWithKey("tags");
                if (datas != null) {
                    for (JsonResponseData obj : datas) {
                        String id = obj.stringValueWithKey("id");
                        BinderTag tag = new BinderTag();
                        tag.setId(id);
                        tag.setObjectId(this.binder.getObjectId());
                        tags.put(id, tag);
                    }

                }
            }
            // The callback receives a new ArrayList of the cache values in HashMap order, so the
            // caller can change that list without touching the cache.
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(tags.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Sends one BOARD_INVITE with whichever invitee lists are non-null and non-empty.
     * sendSeparatedInvites calls it with exactly one invitee per call. access_type is always sent,
     * message only when non-empty, and is_meet, email_off and invite_directly always. The callback
     * is called once, for this request's outcome only.
     */
    private void sendInviteRequest(List<String> emails, List<String> userIds, List<String> uniqueIds,
                                   List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds,
                                   int accessType, String msg, boolean emailOff, boolean approveRequired,
                                   boolean isMeetInvite, final Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());

        // When notifications are switched off for this binder through setSendNotificationOff, the
        // invite is marked silent.
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        // access_type is added even when every invitee list is empty, so such a request still goes
        // out with only the access type and options.
        req.addDataItem("access_type", accessType);
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }
        if (!StringUtils.isEmpty(msg)) {
            req.addDataItem("message", msg);
        }
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            // Below API 19 (KITKAT) the list of org maps is added as a JSON string built by
            // JsonHelper.stringify; from API 19 on, the list object itself is added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        // approveRequired is sent under the option key invite_directly, with the boolean passed
        // through unchanged.
        req.addOptionItem("is_meet", isMeetInvite);
        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", approveRequired);

        Log.i(TAG, "sendInvite(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                // Only ResponseCodeType.SUCCESS counts as success; any other code type goes to
                // onError with the response's error code and description.
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends every invitee in the InviteesVO as one BOARD_INVITE, so the callback is called once.
     * Each entry of the org map becomes one {org_id, unique_ids} object in cross_org_unique_ids.
     * Example: {orgA: [u1, u2], orgB: [u3]} produces two objects, the first carrying both u1 and
     * u2. Lists that are null or empty are left out of the payload.
     */
    private void sendInvites(InviteesVO invitees, int accessType, String msg, boolean emailOff,
                              boolean approveRequired, boolean isMeetInvite, final Callback<Void> callback) {
        Log.i(TAG, "sendInvites()");

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());

        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("access_type", accessType);

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(msg)) {
            req.addDataItem("message", msg);
        }

        req.addOptionItem("is_meet", isMeetInvite);

        // The org map's iteration order sets the order of the org objects in the request; an org
        // mapped to a null list still gets an object, with unique_ids null.
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> orgUniqueIds = new ArrayList<>();

            for (String orgId : orgIds.keySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", orgId);
                map.put("unique_ids", orgIds.get(orgId));
                orgUniqueIds.add(map);
            }

            // Same API 19 split as in sendInviteRequest: before KITKAT the org list is sent as a
            // JSON string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(orgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", orgUniqueIds);
            }
        }

        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", approveRequired);

        Log.i(TAG, "sendInvites(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Splits an InviteesVO into one BOARD_INVITE per invitee through sendInviteRequest, in the
     * order emails, user ids, unique ids, team ids, then cross-org unique ids. Every request
     * shares the same callback, so it is called once per request. Example: two emails and one team
     * id send three requests and give up to three onCompleted or onError calls. Empty invitees
     * send nothing and never call the callback.
     */
    private void sendSeparatedInvites(InviteesVO invitees, int accessType, String msg, boolean emailOff,
                                       boolean approveRequired, boolean isMeetInvite, final Callback<Void> callback) {
        Log.i(TAG, "sendSeparatedInvites()");

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            for (String email : emails) {
                // Arrays.asList wraps the single address as a fixed-size one-element list, which
                // is what sendInviteRequest expects for its email list.
                List<String> item = Arrays.asList(email);
                sendInviteRequest(item, null, null, null, null, accessType, msg,
                        emailOff, approveRequired, isMeetInvite, callback);
            }
        }

        // User ids, unique ids and team ids repeat the same pattern, each going into its own
        // parameter slot of sendInviteRequest.
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            for (String userId : userIds) {
                List<String> item = Arrays.asList(userId);
                sendInviteRequest(null, item, null, null, null, accessType, msg,
                        emailOff, approveRequired, isMeetInvite, callback);
            }
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            for (String uniqueId : uniqueIds) {
                List<String> item = Arrays.asList(uniqueId);
                sendInviteRequest(null, null, item, null, null, accessType, msg,
                        emailOff, approveRequired, isMeetInvite, callback);
            }
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            for (String teamId : teamIds) {
                List<String> item = Arrays.asList(teamId);
                sendInviteRequest(null, null, null, item, null, accessType, msg,
                        emailOff, approveRequired, isMeetInvite, callback);
            }
        }

        // Each unique id under an org becomes its own request whose cross-org list holds one map
        // with a one-element unique_ids list. Example: {orgA: [u1, u2]} sends two requests, one
        // for u1 and one for u2. Orgs with a null or empty list send nothing.
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            for (String orgId : orgIds.keySet()) {
                List<String> uniqueIdList = orgIds.get(orgId);
                if (uniqueIdList != null && !uniqueIdList.isEmpty()) {
                    for (String uniqueId : uniqueIdList) {
                        // A new list and map are built for every id, because each request carries
                        // its own org list.
                        List<Map<String, Object>> orgUniqueIds = new ArrayList<>();
                        Map<String, Object> map = new HashMap<>();
                        map.put("org_id", orgId);
                        map.put("unique_ids", Arrays.asList(uniqueId));
                        orgUniqueIds.add(map);
                        sendInviteRequest(null, null, null, null, orgUniqueIds, accessType, msg,
                                emailOff, approveRequired, isMeetInvite, callback);
                    }
                }
            }
        }
    }

    /**
     * Applies transaction deltas from the transaction subscription's onResponse, with the same
     * ADD/UPDATE/DELETE rules as the tag handler. New entries come from
     * BinderTransaction.fromBinder with this binder's object id. Nothing happens unless the code
     * type is SUCCESS, and a null response only logs.
     */
    private void handleTransactionsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTransUpdates(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderTransaction> createdTransactions = new ArrayList<>();
            List<BinderTransaction> deletedTransactions = new ArrayList<>();
            List<BinderTransaction> updatedTransactions = new ArrayList<>();
            JsonResponseData responseData = response.getDatas();
            // The delta list is read under the key transactions; a missing list still leads to the
            // listener step, which then finds every list empty and makes no call.
            List<JsonResponseData> datas = responseData.datasWithKey("transactions");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    String operation = obj.stringValueWithKey("operation");
                    // An ADD for a cached id reports the cached object as created; only an unknown
                    // id builds a new one.
                    if ("ADD".equals(operation)) {
                        BinderTransaction trans = transactions.get(id);
                        if (trans == null) {
                            trans = BinderTransaction.fromBinder(binder.getObjectId(), id);
                            transactions.put(id, trans);
                        }
                        createdTransactions.add(trans);

                    } else if ("UPDATE".equals(operation)) {
                        BinderTransaction trans = transactions.get(id);
                        if (trans != null) {
                            updatedTransactions.add(trans);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderTransaction trans = transactions.remove(id);
                        if (trans != null) {
                            deletedTransactions.add(trans);
                        }
                    }
                }
            }

            // The order is created, updated, then deleted, each only when non-empty, so one batch
            // can produce up to three listener calls.
            if (transactionCallback != null) {
                if (!createdTransactions.isEmpty()) {
                    transactionCallback.onBinderTransactionsCreated(createdTransactions);
                }
                if (!updatedTransactions.isEmpty()) {
                    transactionCallback.onBinderTransactionsUpdated(updatedTransactions);
                }
                if (!deletedTransactions.isEmpty()) {
                    transactionCallback.onBinderTransactionsDeleted(deletedTransactions);
                }
            }
        }
    }

    /**
     * Fills the transaction cache from the full list delivered to onExecute. Every listed id gets
     * a new object from fromBinder that replaces any cached one, unlike the waiting-user handler,
     * which keeps existing objects. Ids missing from the list stay cached, and the callback
     * receives a copy of every cached value.
     */
    private void handleTransactionsResponse(JsonResponse response, final Callback<List<BinderTransaction>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTransResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("transactions");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    // Building a new object for each listed id means an instance a listener got
                    // from an earlier ADD is no longer the one held in the cache after a full list
                    // arrives.
                    BinderTransaction trans = BinderTransaction.fromBinder(binder.getObjectId(), id);
                    transactions.put(id, trans);
                }
            }

            if (callback != null) {
                callback.onCompleted(new ArrayList<>(transactions.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies waiting-user deltas under the key waiting_users, with the same ADD/UPDATE/DELETE
     * rules as the other update handlers, and reports them to the listener set through
     * setOnRoomUserCallback.
     */
    private void handleRoomUsersUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersUpdate(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SessionRoster> createdUnits = new ArrayList<>();
            List<SessionRoster> deletedUnits = new ArrayList<>();
            List<SessionRoster> updatedUnits = new ArrayList<>();
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("waiting_users");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    String operation = obj.stringValueWithKey("operation");
                    // A new SessionRoster is built from the SDK reference, the binder object id
                    // and the entry id; an ADD for a cached id reuses the cached one.
                    if ("ADD".equals(operation)) {
                        SessionRoster unit = roomUsers.get(id);
                        if (unit == null) {
                            unit = new SessionRoster(binderSdk, binder.getObjectId(), id);
                            roomUsers.put(id, unit);
                        }
                        createdUnits.add(unit);

                    } else if ("UPDATE".equals(operation)) {
                        SessionRoster unit = roomUsers.get(id);
                        if (unit != null) {
                            updatedUnits.add(unit);
                        }
                    } else if ("DELETE".equals(operation)) {
                        SessionRoster unit = roomUsers.remove(id);
                        if (unit != null) {
                            deletedUnits.add(unit);
                        }
                    }
                }
            }

            if (roomUserCallback != null) {
                if (!createdUnits.isEmpty()) {
                    roomUserCallback.onRoomUsersCreated(createdUnits);
                }
                if (!updatedUnits.isEmpty()) {
                    roomUserCallback.onRoomUsersUpdated(updatedUnits);
                }
                if (!deletedUnits.isEmpty()) {
                    roomUserCallback.onRoomUsersDeleted(deletedUnits);
                }
            }
        }
    }

    /**
     * Adds waiting users from the full list delivered to onExecute. An already cached
     * SessionRoster is kept for its id, and the map is not cleared, so entries missing from this
     * list remain. The callback gets a copy of every cached value, or the error code and
     * description on failure.
     */
    private void handleRoomUsersResponse(JsonResponse response, final Callback<List<SessionRoster>> callback) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("waiting_users");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    SessionRoster unit = roomUsers.get(id);
                    if (unit == null) {
                        unit = new SessionRoster(binderSdk, binder.getObjectId(), id);
                        roomUsers.put(id, unit);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(new ArrayList<>(roomUsers.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Drives the binder state from SUBSCRIBE_BOARD replies, both the first one and later pushes,
     * since subscribe routes onResponse and onExecute here. For a non-ERROR code with data:
     * BOARD_STATE_READY sets READY and reports onBinderLoadSuccess(false). BOARD_STATE_UPTODATE
     * reports either a first load or an up-to-date transition, sets UPTODATE and completes the
     * callback. MEET_STATE_UPTODATE sets MEET_UPTODATE and completes the callback. Events in the
     * payload are handled afterwards.
     */
    private void handleSubscribeResponse(final JsonResponse response, final Callback<BinderState> callback) {
        JsonResponse.ResponseCodeType responseCodeType = response.getCodeType();
        Log.i(TAG, "onSubscribeResponse(), code={}", responseCodeType);

        JsonResponseData responseData = response.getDatas();
        // Only ERROR is treated as failure; any other code type, not only SUCCESS, takes the state
        // branch.
        if (responseCodeType != JsonResponse.ResponseCodeType.ERROR) {
            if (responseData != null) {
                String state = responseData.stringValueWithKey("state");
                // READY reports through the listener but does not complete the subscribe callback;
                // that callback only completes on one of the two up-to-date states.
                if ("BOARD_STATE_READY".equals(state)) {
                    this.state = BinderState.READY;
                    if (binderCallback != null) {
                        binderCallback.onBinderLoadSuccess(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i(TAG, "onSubscribeResponse: mState={}", this.state);
                    if (binderCallback != null) {
                        // Example: after load, READY arrives first and sets READY, so the
                        // following UPTODATE calls onBinderUpToDate. If UPTODATE arrives with no
                        // READY before it, the state is still null and onBinderLoadSuccess(true)
                        // is called instead. The same happens after cleanup, which resets the
                        // state to null.
                        if (this.state == null || this.state == BinderState.NONE) {
                            binderCallback.onBinderLoadSuccess(true);
                        } else {
                            binderCallback.onBinderUpToDate();
                        }
                    }
                    // The state changes only after the listener call, so during
                    // onBinderLoadSuccess(true) isLoadSuccess() still returns false.
                    this.state = BinderState.UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(this.state);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    // MEET_UPTODATE completes the callback but calls no OnBinderCallback method,
                    // and isLoadSuccess counts it as not loaded.
                    this.state = BinderState.MEET_UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(this.state);
                    }
                }
                // Runs for every non-error reply that has data, whatever its state string and even
                // when it has none, so events carried on plain pushes are still dispatched.
                handleEvents(response);
            }
        } else {
            // On ERROR, a payload whose state is BOARD_STATE_READY still marks the binder READY
            // and reports load success before the error is dispatched. A payload with any other
            // state leaves the state unchanged, and no payload at all resets it to NONE.
            if (responseData != null) {
                String state = responseData.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    this.state = BinderState.READY;
                    if (binderCallback != null) {
                        binderCallback.onBinderLoadSuccess(false);
                    }
                }
            } else {
                this.state = BinderState.NONE;
            }

            // Error codes map to listener calls as follows. BINDER_ERROR_LOAD_FAILED goes to
            // onBinderLoadFailed. BINDER_ERROR_UPTODATE_FAILED and CONNECTION_ERROR_DISCONNECTED
            // both go to onBinderUpToDateFailed. SDK_ERROR_INVALID_OBJECT and SDK_ERROR_NOT_FOUND
            // go to onBinderLoadError. Any other code reaches only the callback.
            int errorCode = response.getErrorCode();
            if (errorCode == SdkErrors.BINDER_ERROR_LOAD_FAILED) {
                if (binderCallback != null) {
                    binderCallback.onBinderLoadFailed(response.getErrorCode(), response.getErrorDescription());
                }
            } else if (errorCode == SdkErrors.BINDER_ERROR_UPTODATE_FAILED) {
                if (binderCallback != null) {
                    binderCallback.onBinderUpToDateFailed(response.getErrorCode(), response.getErrorDescription());
                }
            } else if (errorCode == SdkErrors.CONNECTION_ERROR_DISCONNECTED) {
                if (binderCallback != null) {
                    binderCallback.onBinderUpToDateFailed(response.getErrorCode(), response.getErrorDescription());
                }
            } else if (errorCode == SdkErrors.SDK_ERROR_INVALID_OBJECT || errorCode == SdkErrors.SDK_ERROR_NOT_FOUND) {
                if (binderCallback != null) {
                    binderCallback.onBinderLoadError(errorCode, response.getErrorDescription());
                }
            }

            // The subscribe callback gets onError for every ERROR reply, including later pushes,
            // in addition to any listener call above.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

    }

    /**
     * Walks the event list of a subscription payload and turns each known event name into one
     * OnBinderCallback call; unknown names are skipped. Each branch checks binderCallback itself,
     * so with no listener set, events are dropped, and for the typing and enter events no member
     * is cached either.
     */
    private void handleEvents(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleEvents(), no response content!");
            return;
        }

        JsonResponseData data = response.getDatas();
        // hasKey is checked before datasWithKey, and a payload without an event key does nothing.
        if (data != null && data.hasKey("event")) {
            List<JsonResponseData> list = data.datasWithKey("event");
            if (list != null) {
                for (JsonResponseData d : list) {
                    String name = d.stringValueWithKey("name");
                    if ("BOARD_THUMBNAIL_UPDATED".equals(name)) {
                        if (binderCallback != null) {
                            binderCallback.onBinderThumbnailUpdated();
                        }

                    } else if ("BOARD_NAME_UPDATED".equals(name)
                            || "BOARD_UPDATED".equals(name)) {
                        if (binderCallback != null) {
                            binderCallback.onBinderUpdated();
                        }

                    } else if ("BOARD_USER_IS_TYPING".equals(name)) {
                        // A typing event names the member by boarduser_id. If that id is not
                        // cached, a bare BinderMember is created and kept in members, so later
                        // typing or enter events and member deltas for that id see the same
                        // instance.
                        if (binderCallback != null) {
                            String id = d.stringValueWithKey("boarduser_id");
                            long timestamp = d.longValueWithKey("timestamp");
                            BinderMember user = members.get(id);
                            if (user == null) {
                                user = new BinderMember();
                                user.setId(id);
                                user.setObjectId(binder.getObjectId());
                                members.put(id, user);
                            }
                            binderCallback.onBinderMemberTyping(user, timestamp);
                        }

                    } else if ("BOARD_DELETED".equals(name)) {
                        if (binderCallback != null) {
                            binderCallback.onBinderDeleted();
                        }

                    } else if ("BOARD_USER_ENTER_BOARD".equals(name)) {
                        // The enter event uses the same lookup-or-create step as typing, keyed by
                        // boarduser_id.
                        if (binderCallback != null) {
                            String id = d.stringValueWithKey("boarduser_id");
                            BinderMember user = members.get(id);
                            if (user == null) {
                                user = new BinderMember();
                                user.setId(id);
                                user.setObjectId(binder.getObjectId());
                                members.put(id, user);
                            }

                            // ReadStatus pairs the member with the event timestamp; exacttime
                            // keeps its default because this event does not carry it.
                            BinderInteractor.ReadStatus status = new BinderInteractor.ReadStatus();
                            status.member = user;
                            status.timestamp = d.longValueWithKey("timestamp");
                            binderCallback.onUserEnterBinder(status);
                        }

                    } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(name)) {
                        if (binderCallback != null) {
                            binderCallback.onBinderRoutingStatusUpdated();
                        }

                    } else if ("MEET_RSVP_STATUS_UPDATED".equals(name)) {
                        if (binderCallback != null) {
                            binderCallback.onBinderRSVPUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the member cache from a full users list. The map is cleared first, so members
     * missing from the list are dropped. With filter true, members whose login type is the bot
     * type are left out of both the cache and the result. This is shared by the one-shot
     * retrieveMembers and by the onExecute of subscribeMembers. A null response returns without
     * calling the callback.
     */
    private void handleMembersResponse(final JsonResponse response,
                                        final Callback<List<BinderMember>> callback,
                                        boolean filter) {
        if (response == null) {
            Log.w(TAG, "handleMembersResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("users");
            // Because of the clear, the lookup below only finds an entry when the same id appears
            // twice in one list, and the first object for that id is then kept.
            members.clear();
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    BinderMember member = members.get(id);
                    if (member == null) {
                        member = new BinderMember();
                        member.setId(id);
                        member.setObjectId(binder.getObjectId());

                        // login type 100 members are left out when filtering
                        if (!filter || member.getLoginType() != Constants.UserType.USER_TYPE_BOT) {
                            members.put(id, member);
                        }
                    }
                }
            }

            // The callback receives a copy of the rebuilt cache, so with filter true it never
            // contains a bot.
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(members.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies users deltas and reports them to binderCallback rather than to a separate listener.
     * With filter true, bots are kept out of the cache and out of the created and updated lists.
     * DELETE, however, reports any cached member that it removes.
     */
    private void handleMembersUpdate(final JsonResponse response, boolean filter) {
        if (response == null) {
            Log.w(TAG, "handleMembersUpdate(), no response");
            return;
        }
        Log.d(TAG, "handleMembersUpdate(), response = {}", response);

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderMember> createdMembers = new ArrayList<>();
            List<BinderMember> deletedMembers = new ArrayList<>();
            List<BinderMember> updatedMembers = new ArrayList<>();
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("users");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String id = obj.stringValueWithKey("id");
                    String operation = obj.stringValueWithKey("operation");
                    // An ADD for an id already cached reuses that member; only an unknown id
                    // creates one.
                    if ("ADD".equals(operation)) {
                        BinderMember m = members.get(id);
                        if (m == null) {
                            m = new BinderMember();
                            m.setId(id);
                            m.setObjectId(binder.getObjectId());

                            if (!filter || m.getLoginType() != Constants.UserType.USER_TYPE_BOT) {
                                members.put(id, m);
                            }
                        }

                        // This second check covers both new and already cached members. A bot that
                        // was not cached is therefore neither stored nor reported when filter is
                        // on.
                        if (!filter || m.getLoginType() != Constants.UserType.USER_TYPE_BOT) {
                            createdMembers.add(m);
                        }

                    } else if ("UPDATE".equals(operation)) {
                        BinderMember m = members.get(id);
                        // UPDATE reports a cached member only if it passes the same bot filter.
                        if (m != null && (!filter || m.getLoginType() != Constants.UserType.USER_TYPE_BOT)) {
                            updatedMembers.add(m);
                        }

                    } else if ("DELETE".equals(operation)) {
                        // DELETE applies no filter: whatever was cached for the id is removed and
                        // reported.
                        BinderMember m = members.remove(id);
                        if (m != null) {
                            deletedMembers.add(m);
                        }
                    }
                }
            }

            // Member deltas go to binderCallback, the listener set by init, in the order created,
            // updated, deleted.
            if (binderCallback != null) {
                if (!createdMembers.isEmpty()) {
                    binderCallback.onBinderMembersCreated(createdMembers);
                }
                if (!updatedMembers.isEmpty()) {
                    binderCallback.onBinderMembersUpdated(updatedMembers);
                }
                if (!deletedMembers.isEmpty()) {
                    binderCallback.onBinderMembersDeleted(deletedMembers);
                }
            }
        }
    }

    /**
     * Starts or repeats the binder subscription. The listener is registered only when no
     * subscription id exists, so it captures the callback of the first call. Later calls re-send
     * SUBSCRIBE_BOARD under the same id, while that first callback keeps receiving results. Both
     * onResponse and onExecute go to handleSubscribeResponse.
     */
    private void subscribe(final Callback<BinderState> callback) {
        // A non-empty id means a subscription is already active, so registration is skipped and
        // only the request is sent again.
        if (StringUtils.isEmpty(binderSubscribeRequestId)) {
            binderSubscribeRequestId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(binderSubscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String reqId) {
                    handleSubscribeResponse(response, callback);
                }

                @Override
                public void onExecute(JsonResponse response, String reqId) {
                    handleSubscribeResponse(response, callback);
                }
            });
        }

        // The request carries the stored id and the subscribe flag and is sent with
        // sendLongRequest without a listener argument; its replies reach the listener registered
        // under that same id.
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(binderSubscribeRequestId);
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);

        // Raised on every call, including repeats that reuse the id, while unsubscribe lowers it
        // once per active id.
        subscribeCount++;
        Log.i(TAG, "subscribe(), mSubscribeCount={}", subscribeCount);
    }

    /**
     * Ends the binder subscription only if one is active. It sends UNSUBSCRIBE_BOARD without a
     * response listener, unregisters the listener and clears the id, so a later subscribe
     * registers a fresh listener with the then-current callback. A second call finds the id empty
     * and does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(binderSubscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(binder.getObjectId());
            req.setRequestId(binderSubscribeRequestId);
            // Passing null as the listener means the outcome of the unsubscribe request is not
            // observed.
            binderSdk.sendRequest(req, null);

            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", binderSubscribeRequestId);
            binderSdk.unregisterSubscribeListener(binderSubscribeRequestId);
            // Clearing the id is what lets a later subscribe register a new listener and take a
            // new callback.
            binderSubscribeRequestId = null;

            subscribeCount--;
            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
    }

    /**
     * Unregisters the member listener and forgets its id. Unlike unsubscribe, no request goes to
     * the server. With no active id it does nothing, which lets subscribeMembers call it
     * unconditionally.
     */
    private void cancelMembersSubscription() {
        if (!StringUtils.isEmpty(membersRequestId)) {
            binderSdk.unregisterSubscribeListener(membersRequestId);
            membersRequestId = null;
        }
    }

    /**
     * Same pattern for the waiting-user subscription, used by subscribeRoomUsers and cleanup.
     */
    private void cancelRoomUsersSubscription() {
        if (!StringUtils.isEmpty(roomUsersRequestId)) {
            binderSdk.unregisterSubscribeListener(roomUsersRequestId);
            roomUsersRequestId = null;
        }
    }

    /**
     * Same pattern for the transaction subscription; only cleanup calls it.
     */
    private void cancelTransactionsSubscription() {
        if (!StringUtils.isEmpty(transactionsRequestId)) {
            binderSdk.unregisterSubscribeListener(transactionsRequestId);
            transactionsRequestId = null;
        }
    }

    /**
     * Same pattern for the tag subscription, used by subscribeTags and cleanup.
     */
    private void cancelTagsSubscription() {
        if (!StringUtils.isEmpty(tagsRequestId)) {
            binderSdk.unregisterSubscribeListener(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * True unless the current user's own entry in the binder is the owner or a delegate. A missing
     * binder or a missing own entry also gives true, which sends inviteMembers through the
     * capability check.
     */
    private boolean isNotOwnerOrDelegate() {
        boolean isOwner = false;
        boolean isDelegate = false;
        if (binder != null) {
            BinderMember me = binder.getMyselfInBinder();
            isOwner = me != null && me.isOwner();
            isDelegate = me != null && me.isDelegate();
        }
        return !isOwner && !isDelegate;
    }

    /**
     * Same pattern for the team subscription, used by subscribeTeams and cleanup.
     */
    private void cancelTeamsSubscription() {
        if (!StringUtils.isEmpty(teamsRequestId)) {
            binderSdk.unregisterSubscribeListener(teamsRequestId);
            teamsRequestId = null;
        }
    }

    /**
     * Applies team deltas with the same ADD/UPDATE/DELETE rules as the other update handlers.
     * Teams are BinderMember objects built from the binder object id and the team id, and they are
     * reported to the listener set by setOnBinderTeamsCallback.
     */
    private void handleTeamsUpdate(final JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTeamsUpdate(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderMember> createdTeams = new ArrayList<>();
            List<BinderMember> deletedTeams = new ArrayList<>();
            List<BinderMember> updatedTeams = new ArrayList<>();
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("teams");
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String teamId = obj.stringValueWithKey("id");
                    String operation = obj.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderMember team = this.teams.get(teamId);
                        if (team == null) {
                            // Teams use the two-argument BinderMember constructor rather than the
                            // setters used for members.
                            team = new BinderMember(binder.getObjectId(), teamId);
                            teams.put(teamId, team);
                        }
                        createdTeams.add(team);
                    } else if ("UPDATE".equals(operation)) {
                        BinderMember team = this.teams.get(teamId);
                        if (team != null) {
                            updatedTeams.add(team);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderMember team = teams.remove(teamId);
                        if (team != null) {
                            deletedTeams.add(team);
                        }
                    }
                }
            }
            if (teamCallback != null) {
                if (!createdTeams.isEmpty()) {
                    teamCallback.onBinderTeamsCreated(createdTeams);
                }
                if (!updatedTeams.isEmpty()) {
                    teamCallback.onBinderTeamsUpdated(updatedTeams);
                }
                if (!deletedTeams.isEmpty()) {
                    teamCallback.onBinderTeamsDeleted(deletedTeams);
                }
            }
        }
    }

    /**
     * Clears and rebuilds the team cache from the full list, the same way the member handler does,
     * then passes a copy to the callback. It serves both retrieveTeams and the onExecute of
     * subscribeTeams, so a one-shot retrieve also replaces what a subscription has cached.
     */
    private void handleTeamsResponse(final JsonResponse response, final Callback<List<BinderMember>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTeamsResponse(), no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            List<JsonResponseData> datas = responseData.datasWithKey("teams");
            // Clearing first means teams missing from the list are dropped from the cache.
            teams.clear();
            if (datas != null) {
                for (JsonResponseData obj : datas) {
                    String teamId = obj.stringValueWithKey("id");
                    BinderMember team = teams.get(teamId);
                    if (team == null) {
                        team = new BinderMember(binder.getObjectId(), teamId);
                        teams.put(teamId, team);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(teams.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sets only the binder listener and sets the tag listener to null, replacing any set earlier.
     */
    @Override
    public void init(OnBinderCallback callback) {
        init(callback, null);
    }

    /**
     * Both listeners are replaced as given, and null removes one. They should be set before load,
     * since replies that arrive while a listener is null are dropped.
     */
    @Override
    public void init(OnBinderCallback callback, OnBinderTagCallback tagCallback) {
        this.binderCallback = callback;
        this.tagCallback = tagCallback;
    }

    /**
     * Receives waiting-user deltas. cleanup sets it back to null.
     */
    @Override
    public void setOnRoomUserCallback(OnRoomUserCallback callback) {
        this.roomUserCallback = callback;
    }

    /**
     * Receives transaction deltas. cleanup leaves it set.
     */
    @Override
    public void setOnTransactionCallback(OnTransactionCallback callback) {
        this.transactionCallback = callback;
    }

    @Override
    public BinderObject getBinder() {
        return this.binder;
    }

    /**
     * Returns null only when the binder is null, which the constructors rule out, so in practice
     * it delegates to the BinderObject.
     */
    @Override
    public UserBinder getUserBinder() {
        return (binder == null ? null : binder.getUserBinder());
    }

    /**
     * Points the held binder at the given user binder's binder id and then subscribes. A null
     * argument reports SDK_ERROR_NOT_FOUND to the callback and sends nothing. The parameter
     * shadows the field, so the field is reached through this.binder.
     */
    @Override
    public void load(@NonNull UserBinder binder, Callback<BinderState> callback) {
        if (binder == null) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder object");
            }
            return;
        }

        // The held BinderObject is reused and only its object id changes, so caches filled for an
        // earlier binder are not cleared here.
        this.binder.setObjectId(binder.getBinderId());
        subscribe(callback);
    }

    /**
     * An empty or null id reports SDK_ERROR_NOT_FOUND and sends nothing; otherwise it behaves like
     * the UserBinder form.
     */
    @Override
    public void load(@NonNull String binderId, Callback<BinderState> callback) {
        if (StringUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder id");
            }
            return;
        }

        this.binder.setObjectId(binderId);
        subscribe(callback);
    }

    /**
     * Replaces any tag subscription with a new one. onExecute passes the full list to
     * handleTagsResponse and the given callback, and onResponse passes deltas to handleTagsUpdate
     * and the tag listener from init. The binder null check cannot trigger, because the field is
     * never null.
     */
    @Override
    public void subscribeTags(final Callback<List<BinderTag>> callback) {
        if (binder == null) {
            Log.w(TAG, "subscribeTags: <mBinder> cannot be null!");
            return;
        }

        // Unregistering first keeps at most one tag listener per instance, and its id is the one
        // cleanup later releases.
        cancelTagsSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        tagsRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is sent, so the first
        // reply already has a receiver.
        binderSdk.registerSubscribeListener(tagsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleTagsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleTagsResponse(response, callback);
            }
        });
        // The request asks for the tags property, with the subscribe flag set so that later
        // changes arrive as deltas.
        req.setSubscribe(true);
        req.setRequestId(tagsRequestId);
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "tags");
        Log.i(TAG, "subscribeTags: req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Releases the binder subscription and every list subscription, then clears the state and the
     * binder and waiting-user listeners. The tag, team and transaction listeners and all caches
     * are kept. With the state null again, the next UPTODATE after a load reports
     * onBinderLoadSuccess(true).
     */
    @Override
    public void cleanup() {
        unsubscribe();
        cancelMembersSubscription();
        cancelTeamsSubscription();
        cancelTagsSubscription();
        cancelRoomUsersSubscription();
        cancelTransactionsSubscription();
        // Resetting to null rather than NONE has the same effect in handleSubscribeResponse; both
        // count as never loaded.
        state = null;
        binderCallback = null;
        roomUserCallback = null;
    }

    /**
     * MEET_UPTODATE, NONE and null all count as not loaded.
     */
    @Override
    public boolean isLoadSuccess() {
        return (state == BinderState.READY || state == BinderState.UPTODATE);
    }

    /**
     * Reads the per-binder flag the SDK keeps. The same flag makes invites and cover uploads
     * silent.
     */
    @Override
    public boolean isSendNotificationOff() {
        return binderSdk.isSendNotificationOff(binder.getObjectId());
    }

    /**
     * Stores the flag in the SDK keyed by this binder's object id, so it applies to requests this
     * and any later interactor send for the same binder.
     */
    @Override
    public void setSendNotificationOff(boolean off) {
        binderSdk.setSendNotificationOff(binder.getObjectId(), off);
    }

    /**
     * Sends MUTE_BOARD or UNMUTE_BOARD depending on the flag.
     */
    @Override
    public void mute(boolean mute, final Callback<Void> callback) {
        Log.i(TAG, "mute()");

        String id = UUID.randomUUID().toString();
        String type = (mute ? "MUTE_BOARD" : "UNMUTE_BOARD");

        JsonRequest req = new JsonRequest(type);
        req.setRequestId(id);
        req.setObjectId(binder.getObjectId());
        // The item id is the held binder's own id, sent alongside its object id.
        req.setItemId(binder.getId());
        Log.i(TAG, "mute(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                Log.i(TAG, "mute(), response={}", result);
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Delegates to the BinderObject; no request is sent.
     */
    @Override
    @Deprecated
    public boolean canWrite() {
        return this.binder.canWrite();
    }

    /**
     * Delegates to the BinderObject; the address is not fetched.
     */
    @Override
    public String getBinderEmail() {
        return this.binder.getEmailAddress();
    }

    /**
     * Sends UPDATE_BOARD with only a description field.
     */
    @Override
    public void updateDescription(String description, final Callback<Void> callback) {
        // A null description becomes an empty string, so the request always carries a description
        // field and null is sent as empty text.
        if (description == null) {
            description = "";
        }

        String id = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("UPDATE_BOARD");
        request.setObjectId(binder.getObjectId());
        request.setRequestId(id);
        request.addDataItem("description", description);
        Log.i(TAG, "updateDescription(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String requestId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", result.getErrorDescription());
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Deletes the binder.
     */
    @Override
    public void deleteBinder(final Callback<Void> callback) {
        String id = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("DELETE_BOARD");
        request.setRequestId(id);
        // The binder id goes in the data item object_id, and the request object id is not set.
        request.addDataItem("object_id", binder.getObjectId());
        Log.i(TAG, "deleteBinder(), request={}", request);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String requestId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", result.getErrorDescription());
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Defaults approveRequired to false and continues through the fuller overload.
     */
    @Override
    public void inviteMembers(InviteesVO invitees, int accessType, String message,
                              boolean emailOff, final Callback<Void> callback) {
        inviteMembers(invitees, accessType, message, emailOff, false, callback);
    }

    /**
     * Defaults isMeetInvite to false.
     */
    @Override
    public void inviteMembers(InviteesVO invitees, int accessType, String message, boolean emailOff,
                              boolean approveRequired, final Callback<Void> callback) {
        inviteMembers(invitees, accessType, message, emailOff, approveRequired, false, callback);
    }

    /**
     * Chooses between one batched invite and one request per invitee. Owners and delegates always
     * batch. Others first fetch the org capabilities: has_board_owner_delegate true splits the
     * invites through sendSeparatedInvites, while false, a missing key, a null map or a fetch
     * error all fall back to sendInvites. Example: a non-owner whose org reports true and who
     * invites two emails gets two requests and two callback results.
     */
    @Override
    public void inviteMembers(final InviteesVO invitees, final int accessType, final String msg,
                              final boolean emailOff, final boolean approveRequired,
                              final boolean isMeetInvite, final Callback<Void> callback) {
        // The ownership check reads the local BinderObject, so it reflects whatever member data
        // that object holds when this is called.
        if (isNotOwnerOrDelegate()) {
            fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> result) {
                    Log.i(TAG, "fetchOwnerCap: completed");
                    // fetchOwnerCap completes with an empty map when the payload has no group_cap,
                    // and that case lands here as a missing key.
                    if (result == null || !result.containsKey("has_board_owner_delegate")) {
                        sendInvites(invitees, accessType, msg, emailOff,
                                approveRequired, isMeetInvite, callback);
                        return;
                    }
                    // The value is cast and unboxed; it comes from the map fetchOwnerCap fills
                    // with boolValueWithKey.
                    boolean hasDelegate = (boolean) result.get("has_board_owner_delegate");
                    Log.i(TAG, "fetchOwnerCap: value={}", hasDelegate);
                    if (hasDelegate) {
                        sendSeparatedInvites(invitees, accessType, msg, emailOff,
                                approveRequired, isMeetInvite, callback);
                    } else {
                        sendInvites(invitees, accessType, msg, emailOff,
                                approveRequired, isMeetInvite, callback);
                    }
                }

                // A failed capability lookup, including the no-owner case, still sends the invite
                // as one batched request.
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errCode, errMsg);
                    sendInvites(invitees, accessType, msg, emailOff,
                            approveRequired, isMeetInvite, callback);
                }
            });
        } else {
            sendInvites(invitees, accessType, msg, emailOff,
                    approveRequired, isMeetInvite, callback);
        }
    }

    /**
     * Public form of the single-request invite that takes separate lists. It uses the same payload
     * rules as sendInviteRequest and does no owner or capability check.
     */
    @Override
    public void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds,
                           List<String> teamIds, List<Map<String, Object>> orgUniqueIds, int access,
                           String msg, boolean emailOff, boolean approveRequired,
                           boolean isMeetInvite, final Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");

        JsonRequest req = new JsonRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());

        // Silent when notifications are off for this binder, as with the other invite paths.
        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        req.addDataItem("access_type", access);
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }
        if (!StringUtils.isEmpty(msg)) {
            req.addDataItem("message", msg);
        }
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(orgUniqueIds));
            } else {
                req.addDataItem("cross_org_unique_ids", orgUniqueIds);
            }
        }
        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", approveRequired);
        req.addOptionItem("is_meet", isMeetInvite);
        Log.i(TAG, "sendInvite(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Answered synchronously from the SDK's property getter for this binder; no request is sent.
     */
    @Override
    public boolean isMeetAutoRecordingEnabled() {
        return binderSdk.getPropertyBoolValue(binder.getObjectId(), "",
                "auto_recording");
    }

    /**
     * Unfiltered by default, so bots are included; retrieveMembers defaults the other way.
     */
    @Override
    public void subscribeMembers(final Callback<List<BinderMember>> callback) {
        subscribeMembers(false, callback);
    }

    /**
     * Replaces any member subscription. The full list goes through handleMembersResponse to the
     * callback, and later deltas go through handleMembersUpdate to the binder listener, both with
     * the filter flag captured here.
     */
    @Override
    public void subscribeMembers(final boolean filter, final Callback<List<BinderMember>> callback) {
        // Unregistering the old id first keeps exactly one member listener active.
        cancelMembersSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        membersRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(membersRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleMembersUpdate(response, filter);
            }

            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleMembersResponse(response, callback, filter);
            }
        });
        req.setRequestId(membersRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "users");
        Log.i(TAG, "subscribeMembers(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Replaces any waiting-user subscription. The full list goes to handleRoomUsersResponse and
     * the callback, and deltas go to handleRoomUsersUpdate and the listener from
     * setOnRoomUserCallback.
     */
    @Override
    public void subscribeRoomUsers(final Callback<List<SessionRoster>> callback) {
        cancelRoomUsersSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        roomUsersRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(roomUsersRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleRoomUsersUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleRoomUsersResponse(response, callback);
            }
        });
        req.setRequestId(roomUsersRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "waiting_users");
        Log.i(TAG, "subscribeRoomUsers(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Registers a transaction subscription under a new id kept in transactionsRequestId. The full
     * list goes to handleTransactionsResponse and the callback, and deltas go to
     * handleTransactionsUpdate and the transaction listener.
     */
    @Override
    public void subscribeTransactions(final Callback<List<BinderTransaction>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        transactionsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(transactionsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleTransactionsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleTransactionsResponse(response, callback);
            }
        });
        req.setRequestId(transactionsRequestId);
        req.setObjectId(this.binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "transactions");
        Log.i(TAG, "subscribeTransactions(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Adds a waiting user. The name is optional; when it is empty the request carries no name
     * field.
     */
    @Override
    public void createRoomUser(String name, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }

        Log.i(TAG, "createRoomUser: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
     * Sets a waiting user's status. A null status logs and returns without calling the callback.
     */
    @Override
    public void setRoomUserStatus(SessionRoster unit, WaitingStatus status,
                                  final Callback<Void> callback) {
        if (status == null) {
            Log.w(TAG, "setRoomUserStatus: <status> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(unit.getId());
        req.setObjectId(binder.getObjectId());
        // The status is sent as its enum constant name.
        req.addDataItem("waiting_user_status", status.name());

        Log.i(TAG, "setRoomUserStatus: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
     * Removes a waiting user.
     */
    @Override
    public void leaveWaitingRoom(SessionRoster unit, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The waiting user's id goes under waiting_users as a single value, not as a list.
        req.addDataItem("waiting_users", unit.getId());

        Log.i(TAG, "leaveWaitingRoom: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
     * Filtered by default, so bots are left out.
     */
    @Override
    public void retrieveMembers(final Callback<List<BinderMember>> callback) {
        retrieveMembers(true, callback);
    }

    /**
     * One-shot fetch through a plain sendRequest. The result still replaces the shared member
     * cache through handleMembersResponse, and any member subscription's later deltas then edit
     * that rebuilt cache.
     */
    @Override
    public void retrieveMembers(final boolean filter, final Callback<List<BinderMember>> callback) {
        if (binder == null) {
            Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                handleMembersResponse(result, callback, filter);
            }
        });
    }

    /**
     * Copies a resource into another binder, optionally into a folder and under a new name. A null
     * resource or destination logs and returns without a callback.
     */
    @Override
    public void copyResource(BinderResource res, UserBinder destBinder, BinderFolder destFolder,
                             @NonNull String renameTo, final Callback<Void> callback) {
        if (res == null || destBinder == null) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        // The destination is identified by getBinderId of the UserBinder, not by its own id.
        req.addDataItem("to_board_id", destBinder.getBinderId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        if (!TextUtils.isEmpty(renameTo)) {
            req.addDataItem("new_file_name", renameTo);
        }

        Log.i(TAG, "copyResource(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies a resource into a newly created binder named newBinderName. A null resource or an
     * empty name stops the call without a callback.
     */
    @Override
    public void copyResource(BinderResource res, String newBinderName, final Callback<Void> callback) {
        if (res == null || StringUtils.isEmpty(newBinderName)) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        req.addDataItem("to_new_board_name", newBinderName);
        Log.i(TAG, "copyResource(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks for public links to a resource, with the feed entry suppressed. On success up to three
     * URLs are read from the payload. Any that are absent, or all three when there is no payload,
     * are passed as null instead of being turned into an error. A null resource only logs.
     */
    @Override
    public void fetchPublicViewUrl(BinderResource res, final OnRequestPublicViewUrlCallback callback) {
        if (res == null) {
            Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
            return;
        }

        JsonRequest req = new JsonRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        // suppress feed
        req.addOptionItem("supress_feed", Boolean.TRUE);
        Log.i(TAG, "fetchPublicViewUrl(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                // The failure path uses the separate onRequestPublicViewUrlFailed method of this
                // callback type rather than onError.
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = result.getDatas();
                    String publicUrl = null;
                    String fileUrl = null;
                    String downloadUrl = null;
                    if (datas != null) {
                        publicUrl = datas.stringValueWithKey("url");
                        fileUrl = datas.stringValueWithKey("picture_url");
                        downloadUrl = datas.stringValueWithKey("download_url");
                    }
                    if (callback != null) {
                        callback.onRequestPublicViewUrlSuccess(publicUrl, fileUrl, downloadUrl);
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks for a public link to the binder's meet recording, with the feed entry suppressed.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // suppress feed
        req.addOptionItem("supress_feed", Boolean.TRUE);
        Log.i(TAG, "fetchMeetRecordingPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                // Success is judged by isRequestSuccess. Only the url field is read, and the other
                // two arguments are always null.
                if (result.isRequestSuccess()) {
                    JsonResponseData datas = result.getDatas();
                    String publicUrl = null;
                    if (datas != null) {
                        publicUrl = datas.stringValueWithKey("url");
                    }
                    if (callback != null) {
                        callback.onRequestPublicViewUrlSuccess(publicUrl, null, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onRequestPublicViewUrlFailed(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Changes a member's access level. A null member throws IllegalArgumentException instead of
     * being reported through the callback. The role goes out as access_type, the same key invites
     * use.
     */
    @Override
    public void changeMemberRole(BinderMember member, int role, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        JsonRequest req = new JsonRequest("BOARD_UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("access_type", role);
        Log.i(TAG, "changeMemberRole(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Transfers ownership to a member. It also throws on a null member.
     */
    @Override
    public void setMemberAsOwner(@NonNull BinderMember member, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        JsonRequest req = new JsonRequest("BOARD_SET_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The member id is sent as boarduser_id data rather than as the item id.
        req.addDataItem("boarduser_id", member.getId());
        Log.i(TAG, "setMemberAsOwner(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Grants or removes delegate status. A null member only logs and returns, and the callback is
     * not called. Passing false sends the same request with is_owner_delegate false.
     */
    @Override
    public void setMemberAsDelegate(@NonNull BinderMember member, boolean isDelegate,
                                    final Callback<Void> callback) {
        if (member == null) {
            Log.w(TAG, "setMemberAsDelegate(), <member> must not be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_SET_OWNER_DELEGATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("is_owner_delegate", isDelegate);
        Log.i(TAG, "setMemberAsDelegate(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Expels one member, sending its id under user_id.
     */
    @Override
    public void removeMember(BinderMember user, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("user_id", user.getId());
        Log.i(TAG, "removeMember(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Expels several users and teams. Each list is added only when non-empty; with both empty the
     * request is still sent, carrying neither.
     */
    @Override
    public void removeMember(List<String> userIds, List<String  > teamIds, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }
        Log.i(TAG, "removeMember(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Renames the binder through UPDATE_BOARD. A null name is sent as an empty string.
     */
    @Override
    public void renameBinder(String newBinderName, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", newBinderName == null ? "" : newBinderName);
        Log.i(TAG, "renameBinder(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Uploads a new cover image for the binder.
     */
    @Override
    public void updateThumbnail(String thumbPath, String thumbName, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPLOAD_BOARD_COVER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        if (binderSdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        // cover_path is added even when null, and cover_name only when non-empty. The request is
        // silent when notifications are off.
        req.addDataItem("cover_path", thumbPath);
        if (!StringUtils.isEmpty(thumbName)) {
            req.addDataItem("cover_name", thumbName);
        }
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Duplicates the binder into the current user's list. On success the callback gets a
     * UserBinder carrying the returned id and the user id as object id, or null when the payload
     * is missing. An empty name logs and returns without a callback.
     */
    @Override
    public void duplicateBinder(@NonNull String newBinderName, final Callback<UserBinder> callback) {
        if (binder == null) {
            Log.w(TAG, "duplicateBinder(), no binder object!");
            return;
        }
        if (StringUtils.isEmpty(newBinderName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        // The request targets the current user's object id, and the source binder id goes in data
        // under id.
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("name", newBinderName);
        req.addDataItem("id", binder.getObjectId());
        Log.i(TAG, "duplicateBinder(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == ResponseCodeType.SUCCESS) {
                    // This local UserBinder shadows the field for the rest of the listener; the
                    // held binder is not touched.
                    UserBinder binder = null;
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        String id = datas.stringValueWithKey("id");
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Emails the binder's public link. A null or empty address list logs and returns without a
     * callback, and the message is optional.
     */
    @Override
    public void emailPublicViewUrl(List<String> emails, String message, final Callback<Void> callback) {
        if (emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("EMAIL_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }
        Log.i(TAG, "emailPublicViewUrl(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Emails a resource's public link. A null resource or an empty address list logs and returns
     * without a callback.
     */
    @Override
    public void emailPublicViewUrl(BinderResource resource, List<String> emails, String message,
                                   final Callback<Void> callback) {
        if (resource == null) {
            Log.w(TAG, "emailPublicViewUrl(), no resource!");
            return;
        }
        if (emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", resource.getId());
        req.addDataItem("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }
        Log.i(TAG, "emailPublicViewUrl(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends a typing signal for the current user; other members receive it as the
     * BOARD_USER_IS_TYPING event handled in handleEvents.
     */
    @Override
    public void sendTypingIndication(final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SEND_TYPING_INDICATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "sendTypingIndication(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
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
     * Builds one {key, value} JSON object per map entry whose key and value are both non-empty.
     * Example: {a: "1", b: ""} sends only a. If no entry qualifies, or the map is null, the
     * request is still sent without a tags field. This method does not touch the tag cache.
     */
    @Override
    public void createTags(Map<String, String> tags, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> datas = new ArrayList<>();
            Set<Map.Entry<String, String>> entrySet = tags.entrySet();
            // The try wraps the whole loop, so a JSONException stops it there, and the objects
            // built before it are still sent.
            try {
                for (Map.Entry<String, String> entry : entrySet) {
                    if (entry == null) {
                        continue;
                    }

                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", key);
                        obj.put("value", value);
                        datas.add(obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!datas.isEmpty()) {
                req.addDataItem("tags", datas);
            }
        }
        // The object id is set after the data; the order makes no difference to the payload.
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "createTags(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.isRequestSuccess()) {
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
     * Same payload rules as createTags, but sent as BOARD_CREATE_OR_UPDATE_TAG.
     */
    @Override
    public void createUniqueTags(Map<String, String> tags, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_CREATE_OR_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> datas = new ArrayList<>();
            Set<Map.Entry<String, String>> entrySet = tags.entrySet();
            try {
                for (Map.Entry<String, String> entry : entrySet) {
                    if (entry == null) {
                        continue;
                    }

                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", key);
                        obj.put("value", value);
                        datas.add(obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!datas.isEmpty()) {
                req.addDataItem("tags", datas);
            }
        }
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "createUniqueTags(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.isRequestSuccess()) {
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
     * Reads the record resource id from the SDK's properties synchronously. An empty or null value
     * gives null; otherwise it returns a BinderResource bound to this binder.
     */
    @Override
    public BinderResource getMeetRecordResource() {
        String value = binderSdk.getPropertyStringValue(binder.getObjectId(), "",
                "board_meet_record_resource");
        if (!StringUtils.isEmpty(value)) {
            BinderResource res = new BinderResource();
            res.setId(value);
            res.setObjectId(binder.getObjectId());
            return res;
        }
        return null;
    }

    /**
     * Builds a BinderResource for each non-empty id in the property list and returns the first
     * whose getSequence equals the argument, or null if none matches or the property is missing.
     */
    @Override
    public BinderResource getMeetRecordResource(long sequence) {
        List<String> values = binderSdk.getPropertyStringArrayValue(binder.getObjectId(), "",
                "meet_record_all_resources");
        if (values != null) {
            for (String v : values) {
                if (StringUtils.isEmpty(v)) {
                    continue;
                }
                BinderResource res = new BinderResource();
                res.setId(v);
                res.setObjectId(binder.getObjectId());
                // The sequence is read from each newly built resource, so every id is turned into
                // a resource until one matches.
                if (res.getSequence() == sequence) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Never null; the list is empty when the property is missing, and empty ids are skipped.
     */
    @NonNull
    @Override
    public List<BinderResource> getAllMeetRecordResources() {
        List<BinderResource> res = new ArrayList<>();
        List<String> values = binderSdk.getPropertyStringArrayValue(binder.getObjectId(), "",
                "meet_record_all_resources");
        if (values != null) {
            for (String v : values) {
                if (StringUtils.isEmpty(v)) {
                    continue;
                }
                BinderResource r = new BinderResource();
                r.setId(v);
                r.setObjectId(binder.getObjectId());
                res.add(r);
            }
        }
        return res;
    }

    /**
     * Requests a signature copy of a file, optionally keeping its annotations and naming it. The
     * callback gets a SignatureFile built from signature_id, or null when the payload is missing.
     * A null original logs and returns without a callback.
     */
    @Override
    public void createSignatureFile(@NonNull BinderFile original, boolean copyAnnotation,
                                    @Nullable String signatureName, final Callback<SignatureFile> callback) {
        if (original == null) {
            Log.w(TAG, "createSignatureFile: no original file!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addDataItem("original_file", original.getId());
        req.addDataItem("copy_annotations", copyAnnotation);
        if (!TextUtils.isEmpty(signatureName)) {
            req.addDataItem("new_file_name", signatureName);
        }

        Log.i(TAG, "createSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    // On success without a payload the callback still completes, with null.
                    SignatureFile signature = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String id = datas.stringValueWithKey("signature_id");
                        signature = new SignatureFile();
                        signature.setId(id);
                        signature.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(signature);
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
     * Updates a signature file's name, order number and signing order.
     */
    @Override
    public void updateSignatureFile(@NonNull BinderFile signature, String signatureName,
                                    String orderNum, boolean signByOrder, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.setItemId(signature.getId());
        if (!StringUtils.isEmpty(signatureName)) {
            req.addDataItem("name", signatureName);
        }
        if (!StringUtils.isEmpty(orderNum)) {
            req.addDataItem("order_number", orderNum);
        }
        // name and order_number are added only when non-empty, while sign_by_order is always sent,
        // so passing false sends false.
        req.addDataItem("sign_by_order", signByOrder);

        Log.i(TAG, "updateSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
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
     * Deletes a signature file. On success the callback runs first, then a CoreEvent with code 509
     * and the file's sequence is posted on the default EventBus. A null file logs and returns
     * without a callback.
     */
    @Override
    public void deleteSignatureFile(@NonNull BinderFile signature, final Callback<Void> callback) {
        if (signature == null) {
            Log.w(TAG, "deleteSignatureFile: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addDataItem("signature_id", signature.getId());
        // The sequence is read before sending, so the event carries the value the file had when
        // the deletion started.
        final long sequence = signature.getSequence();

        Log.i(TAG, "deleteSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(),
                            509, sequence));

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Declines a signature file with an optional message. On success the callback runs, then a
     * CoreEvent with code 510 is posted.
     */
    @Override
    public void declineSignatureFile(@NonNull final BinderFile signature, String declineMsg,
                                     final Callback<Void> callback) {
        if (signature == null) {
            Log.w(TAG, "declineSignatureFile: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DECLINE_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signature.getId());
        req.setObjectId(this.binder.getObjectId());
        if (!StringUtils.isEmpty(declineMsg)) {
            req.addDataItem("message", declineMsg);
        }

        Log.i(TAG, "declineSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // Here the sequence is read inside the listener, when the reply arrives, not
                    // before sending.
                    EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(),
                            510, signature.getSequence()));

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends START_SIGNATURE with the file as item id. No event is posted, and a null file logs and
     * returns.
     */
    @Override
    public void finalizeSignatureFile(@NonNull BinderFile signature, final Callback<Void> callback) {
        if (signature == null) {
            Log.w(TAG, "finalizeSignatureFile: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("START_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signature.getId());
        req.setObjectId(this.binder.getObjectId());

        Log.i(TAG, "finalizeSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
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
     * Submits the current user's signed elements. On success the callback runs, and then the
     * finished check below may post a CoreEvent.
     */
    @Override
    public void submitSignatureFile(@NonNull final BinderFile signature, final Callback<Void> callback) {
        if (signature == null) {
            Log.w(TAG, "submitSignatureFile: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signature.getId());
        req.setObjectId(this.binder.getObjectId());

        Log.i(TAG, "submitSignatureFile: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // The success path casts the argument, so it must be a SignatureFile; any
                    // other BinderFile throws ClassCastException here, after the callback has
                    // already been called.
                    SignatureFile file = (SignatureFile) signature;
                    // isFinished is read when the reply arrives; the 511 event is posted only if
                    // the file reports finished at that moment.
                    if (file.isFinished()) {
                        // If signature file is finished, trigger finish event
                        EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(),
                                511, signature.getSequence()));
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
     * Looks up the capabilities of the organisation that owns the binder and returns them as a map
     * of named flags, privilege objects and tags. The org id comes from the owner; with no owner
     * id it is taken from the members, but only when all of them share one org id. No usable org
     * id reports SDK_ERROR_NOT_FOUND and sends nothing.
     */
    @Override
    public void fetchOwnerCap(final Callback<Map<String, Object>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchOwnerCap: no binder object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder object");
            }
            return;
        }

        String entId = null;
        BinderMember owner = binder.getOwner();
        // Example: members in orgs A, A and B give two distinct ids and therefore no org. Members
        // all in A give A. A member with no org counts as the empty id, so A plus such a member
        // also gives none.
        if (owner == null || TextUtils.isEmpty(owner.getId())) {
            List<String> entIds = new ArrayList<>();
            List<BinderMember> members = binder.getMembers(true);
            if (members != null) {
                for (BinderMember member : members) {
                    String memberEntId = member.getOrgId();
                    if (memberEntId == null) {
                        memberEntId = "";
                    }
                    if (!entIds.contains(memberEntId)) {
                        entIds.add(memberEntId);
                    }
                }
            }
            // Exactly one distinct id is required; zero members also leave entId null.
            if (entIds.size() == 1) {
                entId = entIds.get(0);
            }
        } else {
            entId = owner.getOrgId();
        }

        Log.i(TAG, "fetchOwnerCap: orgId={}", entId);
        // An empty org id, including the single-org case where every member lacks one, is treated
        // as no owner.
        if (!StringUtils.isEmpty(entId)) {
            final Map<String, Object> ownerCap = new HashMap<>();
            String requestId = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(requestId);
            // The request targets the current user's object id, and the org is passed as group_id.
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("group_id", entId);

            Log.i(TAG, "fetchOrgCap: req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse result, String reqId) {
                    Log.i(TAG, "onResponse: response={}", result);
                    // On success the map is completed even when group_cap is missing, which leaves
                    // it empty; inviteMembers then falls back to one batched invite.
                    if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        JsonResponseData datas = result.getDatas();
                        if (datas != null) {
                            JsonResponseData data = datas.dataWithKey("group_cap");
                            if (data != null) {
                                ownerCap.put("has_branding", data.boolValueWithKey("has_branding"));
                                ownerCap.put("has_board_owner_delegate", data.boolValueWithKey("has_board_owner_delegate"));
                                ownerCap.put("is_board_delegate_option_enabled", data.boolValueWithKey("is_board_delegate_option_enabled"));
                                ownerCap.put("hide_belrazo_logo", data.boolValueWithKey("hide_belrazo_logo"));
                                ownerCap.put("has_sip", data.boolValueWithKey("has_sip"));

                                // The three privilege values are read as longs and each is wrapped
                                // in BinderMemberPrivileges under the same key name.
                                long value = data.longValueWithKey("board_owner_privileges");
                                ownerCap.put("board_owner_privileges", new BinderMemberPrivileges(value));

                                value = data.longValueWithKey("board_editor_privileges");
                                ownerCap.put("board_editor_privileges", new BinderMemberPrivileges(value));

                                value = data.longValueWithKey("board_viewer_privileges");
                                ownerCap.put("board_viewer_privileges", new BinderMemberPrivileges(value));

                                // getTag
                                String tagsVal = data.stringValueWithKey("tags");
                                // tags arrives as a JSON object encoded in a string. Each key maps
                                // to optString of its value, so non-string values become their
                                // string form. A parse failure is caught, and only the tags entry
                                // is left out; the rest of the map is still delivered.
                                if (!StringUtils.isEmpty(tagsVal)) {
                                    try {
                                        Map<String, String> tags = new HashMap<>();
                                        JSONObject obj = new JSONObject(tagsVal);
                                        Iterator<String> iterator = obj.keys();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            tags.put(key, obj.optString(key));
                                        }
                                        // An object with no keys adds nothing, so tags is present
                                        // only when at least one pair was read.
                                        if (!tags.isEmpty()) {
                                            ownerCap.put("tags", tags);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(ownerCap);
                        }

                    } else {
                        if (callback != null) {
                            callback.onError(result.getErrorCode(), result.getErrorDescription());
                        }
                    }
                }
            });

        } else {
            // Reached when no single org id could be found, before any request is made.
            Log.w(TAG, "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder owner");
            }
        }
    }

    /**
     * Lists the bots attached to the binder. Each entry becomes a Bot with only a name and a url,
     * and the list is empty when the payload has none. No cache is involved.
     */
    @Override
    public void fetchBots(final Callback<List<Bot>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchBots: no binder object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "No binder object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_GET_BOTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "fetchBots: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                Log.i(TAG, "onResponse: response={}", result);
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<Bot> bots = new ArrayList<>();
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> items = datas.datasWithKey("bots");
                        if (items != null) {
                            for (JsonResponseData item : items) {
                                Bot bot = new Bot();
                                bot.setName(item.stringValueWithKey("name"));
                                bot.setUrl(item.stringValueWithKey("url"));
                                bots.add(bot);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(bots);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reports who has read a feed. Each entry becomes a ReadStatus whose member is a new
     * BinderMember built from boarduser_id rather than taken from the member cache, and entries
     * whose member isBot are skipped. A null feed reports SDK_ERROR_NOT_FOUND.
     */
    @Override
    public void fetchFeedStatus(BinderFeed feed, final Callback<List<ReadStatus>> callback) {
        if (feed == null) {
            Log.w(TAG, "fetchFeedStatus: no feed object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no feed object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("FEED_GET_READ_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(feed.getId());
        Log.i(TAG, "fetchFeedStatus: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<ReadStatus> status = new ArrayList<>();
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> memberDatas = datas.datasWithKey("members");
                        // An empty member list completes with an empty result, not an error.
                        if (memberDatas != null && memberDatas.size() > 0) {
                            for (int i = 0; i < memberDatas.size(); i++) {
                                BinderMember user = new BinderMember();
                                user.setId(memberDatas.get(i).stringValueWithKey("boarduser_id"));
                                user.setObjectId(binder.getObjectId());

                                // If is bot, then ignore this member
                                if (user.isBot()) {
                                    continue;
                                }

                                ReadStatus s = new ReadStatus();
                                s.member = user;
                                // The timestamp comes as a string and is parsed with
                                // Long.parseLong, which throws NumberFormatException for a missing
                                // or non-numeric value; exacttime is read from is_exact_time.
                                s.timestamp = Long.parseLong(memberDatas.get(i).stringValueWithKey("timestamp"));
                                s.exacttime = memberDatas.get(i).boolValueWithKey("is_exact_time");

                                status.add(s);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(status);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchEntityBySequence(final String type, long sequence, final Callback<EntityBase> callback) {
        JsonRequest req = new JsonRequest("QUERY_OBJECT_BY_SEQUENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("type", type);
        req.addDataItem("sequence", sequence);
        // client_uuid is filled with the binder object id, the same value as the request object
        // id.
        req.addDataItem("client_uuid", binder.getObjectId());
        Log.i(TAG, "fetchEntityBySequence: req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    EntityBase entity = null;
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        String itemId = datas.stringValueWithKey("item_id");
                        if (!TextUtils.isEmpty(itemId)) {
                            if ("feed".equals(type)) {
                                entity = new BinderFeed();
                            } else if ("page".equals(type)) {
                                entity = new BinderPage();
                            } else if ("todo".equals(type)) {
                                String todoType = binderSdk.getPropertyStringValue(binder.getObjectId(), itemId,
                                        "todo_type");
                                entity = TodoFactory.newTodo(todoType);
                            } else if ("flow".equals(type)) {
                                entity = new BinderFlow();
                            } else if ("file".equals(type)) {
                                entity = new BinderFile();
                            } else if ("signature".equals(type)) {
                                entity = new SignatureFile();
                            } else if ("transaction".equals(type)) {
                                entity = new BinderTransaction();
                            }
                            // Only the id and object id are set; every other field is left for the
                            // entity to load.
                            if (entity != null) {
                                entity.setId(itemId);
                                entity.setObjectId(binder.getObjectId());
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(entity);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a to-do flow. An empty title throws IllegalArgumentException before any request. The
     * callback gets a BinderFlow built from flow_id, or null when the payload is missing.
     */
    @Override
    public void createTodo(final String title, final String description,
                           final List<String> mentionedUserIds, final Callback<BinderFlow> callback) {
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("PURE_FLOW_REQUEST_CREATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);
        // Mentioned user ids are sent only when the list is non-empty.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        Log.i(TAG, "createTodo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFlow flow = null;
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        String id = datas.stringValueWithKey("flow_id");
                        flow = new BinderFlow();
                        flow.setId(id);
                        flow.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(flow);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies a to-do flow into another binder, identified by its binder id. A null destination
     * logs and returns without a callback.
     */
    @Override
    public void copyTodo(BinderFlow flow, UserBinder destBinder, final Callback<Void> callback) {
        if (destBinder == null) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_COPY_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("flow_id", flow.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());
        Log.i(TAG, "copyTodo(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unlocks a password-protected file. A null file reports SDK_ERROR_NOT_FOUND. Only the file id
     * is logged, never the password.
     */
    @Override
    public void decryptFile(BinderFile file, String password, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "decryptFile: no file!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no file object.");
            }
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPDATE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(file.getId());
        if (!StringUtils.isEmpty(password)) {
            // The password is UTF-8 encoded and then Base64 encoded with DEFAULT flags, whose
            // output ends in a newline, and is sent under hashed_password. An empty password sends
            // the request without this field.
            byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
            byte[] encryt = Base64.encode(bytes, Base64.DEFAULT);
            String passwordHash = new String(encryt, StandardCharsets.UTF_8);
            req.addDataItem("hashed_password", passwordHash);
        }
        Log.i(TAG, "decryptFile(), fileId={}", file.getId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Read synchronously from the SDK's property getter; no request is sent.
     */
    @Override
    public boolean isOwnerDelegateEnabled() {
        return binderSdk.getPropertyBoolValue(binder.getObjectId(), "",
                "is_owner_delegate_enabled");
    }

    /**
     * Turns the owner-delegate option on or off for this binder through
     * BOARD_SET_OWNER_DELEGATE_OPTION.
     */
    @Override
    public void setOwnerDelegateEnabled(boolean enabled, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SET_OWNER_DELEGATE_OPTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("is_owner_delegate_enabled", enabled);
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "setOwnerDelegateEnabled(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Delegates to the BinderObject; no request is sent.
     */
    @NonNull
    @Override
    public List<BinderMember> retrieveDeletedUsers() {
        return binder.getDeletedUsers();
    }

    /**
     * Updates this binder's request record. Name and description are added only when non-empty,
     * and status is always sent.
     */
    @Override
    public void updateACDRequest(int status, @Nullable String name, @Nullable String description,
                                 final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ACD_SR_UPDATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(description)) {
            req.addDataItem("description", description);
        }
        req.addDataItem("status", status);
        // The binder id goes in data as board_id; the request object id is not set.
        req.addDataItem("board_id", binder.getObjectId());
        Log.i(TAG, "updateACDRequest(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Deletes a to-do flow. A null to-do reports SDK_ERROR_NOT_FOUND. On success the callback
     * runs, then a CoreEvent with code 512 is posted.
     */
    @Override
    public void deleteTodo(BinderFlow todo, final Callback<Void> callback) {
        if (todo == null) {
            Log.w(TAG, "deleteTodo: cannot delete null to-do!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no to-do object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("PURE_FLOW_REQUEST_DELETE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("item_id", todo.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "deleteTodo(), req={}", req);
        // The sequence is captured before sending, so the event carries the value from the time of
        // the call.
        final long sequence = todo.getSequence();

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // To-Do flow is deleted
                    EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(),
                            512, sequence));

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Finds the flow linked to an item. An empty flow_id completes with null instead of an error,
     * and a null entity reports SDK_ERROR_NOT_FOUND.
     */
    @Override
    public void fetchFlow(@NonNull EntityBase entity, final Callback<BinderFlow> callback) {
        Log.i(TAG, "fetchFlow: entity={}", entity);

        if (entity == null) {
            Log.w(TAG, "fetchFlow: no entity!");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "no item object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("GET_FLOW_FROM_ITEMOBJECT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("item_id", entity.getId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                Log.i(TAG, "fetchFlow: response={}", result);
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFlow flow = null;
                    JsonResponseData datas = result.getDatas();
                    if (datas != null) {
                        String id = datas.stringValueWithKey("flow_id");
                        // Only a non-empty id produces a BinderFlow.
                        if (!StringUtils.isEmpty(id)) {
                            flow = new BinderFlow();
                            flow.setId(id);
                            flow.setObjectId(binder.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(flow);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends a new signing order. A null or empty list, or a null file, logs and returns without a
     * callback.
     */
    @Override
    public void reorderSignees(@NonNull List<BinderSignee> signees, @NonNull BinderFile file,
                               final Callback<Void> callback) {
        if (signees == null || signees.isEmpty()) {
            Log.w(TAG, "reorderSignees: <signees> cannot be empty!");
            return;
        }
        if (file == null) {
            Log.w(TAG, "reorderSignees: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("REORDER_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(this.binder.getObjectId());
        // Signee ids are sent in list order, and that order is the one requested.
        List<String> signeeIds = new ArrayList<>();
        for (BinderSignee signee : signees) {
            signeeIds.add(signee.getId());
        }
        req.addDataItem("signees", signeeIds);

        Log.i(TAG, "reorderSignees: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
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
     * Marks a feed unread. The feed is named by its sequence rather than its id.
     */
    @Override
    public void setFeedUnread(BinderFeed feed, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("SET_FEED_UNREAD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setType("SET_FEED_UNREAD");
        // The sequence goes under feed_sequence, and the feed must not be null because its getter
        // is called directly.
        req.addDataItem("feed_sequence", feed.getSequence());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "setFeedUnread(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Maps user ids to integer RSVP statuses. The callback is required, since it is called without
     * a null check. board, when given, adds its userboard_id to the request.
     */
    @Override
    public void retrieveMembersRSVPStatus(@Nullable UserBinder board,
                                          @NonNull List<String> userIds,
                                          boolean ignoreDismiss,
                                          @NonNull final Callback<Map<String, Integer>> callback) {
        JsonRequest req = new JsonRequest("QUERY_RSVP_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("ignore_dismiss", ignoreDismiss);
        req.addDataItem("user_ids", userIds);
        if (board != null) {
            req.addDataItem("userboard_id", board.getId());
        }
        Log.d(TAG, "retrieveMembersRSVPStatus(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                Log.d(TAG, "retrieveMembersRSVPStatus(), resp={}", result);
                // A failed request goes straight to onError; there is no fallback.
                if (!result.isRequestSuccess()) {
                    callback.onError(result.getErrorCode(), result.getErrorDescription());
                    return;
                }

                JsonResponseData datas = result.getDatas();
                // A missing payload or rsvps list completes with an immutable empty map.
                if (datas == null) {
                    callback.onCompleted(Collections.<String, Integer>emptyMap());
                    return;
                }

                List<JsonResponseData> rsvps = datas.datasWithKey("rsvps");
                if (rsvps == null) {
                    callback.onCompleted(Collections.<String, Integer>emptyMap());
                    return;
                }

                // ArrayMap is sized to the entry count. If one user id appears twice, the later
                // status replaces the earlier one.
                Map<String, Integer> rsvpMap = new ArrayMap<>(rsvps.size());
                for (JsonResponseData d : rsvps) {
                    String userId = d.stringValueWithKey("user_id");
                    int rsvp = d.intValueWithKey("rsvp_status");
                    rsvpMap.put(userId, rsvp);
                }

                callback.onCompleted(rsvpMap);
            }
        });
    }

    /**
     * One-shot team fetch. Its result replaces the team cache through handleTeamsResponse.
     */
    @Override
    public void retrieveTeams(final Callback<List<BinderMember>> callback) {
        if (binder == null) {
            Log.w(TAG, "retrieveTeams(), <mBinder> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "teams");
        Log.i(TAG, "retrieveTeams(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                handleTeamsResponse(result, callback);
            }
        });
    }

    /**
     * Replaces any team subscription. The full list goes to handleTeamsResponse and the callback,
     * and deltas go to handleTeamsUpdate and the listener set by setOnBinderTeamsCallback.
     */
    @Override
    public void subscribeTeams(final Callback<List<BinderMember>> callback) {
        cancelTeamsSubscription();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        teamsRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(teamsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String reqId) {
                handleTeamsResponse(response, callback);
            }
        });
        req.setRequestId(teamsRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "teams");
        Log.i(TAG, "subscribeTeams(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Receives team deltas. cleanup leaves it set.
     */
    @Override
    public void setOnBinderTeamsCallback(OnBinderTeamCallback callback) {
       teamCallback = callback;
    }

    /**
     * Raises a usage count for an item identified by type and sequence.
     */
    @Override
    public void inCreaseUseCount(String objectId,String type, long sequence,final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The request targets the object id passed in, not the held binder.
        req.setObjectId(objectId);
        req.addDataItem("type",type);
        req.addDataItem("sequence",sequence);
        Log.i(TAG, "inCreaseUseCount: req={}", req);

        // The SDK is fetched again from SdkFactory instead of using the stored binderSdk
        // reference.
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse result, String reqId) {
                Log.i(TAG, "inCreaseUseCount: response={}", result);
                if (result.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        });

    }



}
