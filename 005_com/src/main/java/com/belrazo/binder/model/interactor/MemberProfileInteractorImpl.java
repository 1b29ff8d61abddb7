/*
 * Runs server requests about one other member for the signed-in user: listing boards shared with
 * that member, checking whether their email is registered, deleting them as a contact, and
 * starting a conversation with them. init must supply the SDK and the member before any other
 * call, because every request reads one or both of them. Each method builds a JSON request with a
 * random request id and sends it. Its response listener passes success to onCompleted and any
 * other code type to onError, with the server's error code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private static final String TAG = "MemberProfileInteractorImpl";

    /**
     * The member these requests are about; its user id, email, object id and id each fill a
     * different request.
     */
    protected UserObject mUserObject;

    private MxBinderSdk binderSdk;

    /**
     * Used by startConversation: on success it wraps the returned "id" in a UserBinder whose
     * object id is the signed-in user's id; any non-success response goes to onError.
     */
    private void handleConversationResponse(JsonResponse resp, Interactor.Callback<UserBinder> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            String id = datas.stringValueWithKey("id");
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(binderSdk.getUserId());
            if (callback != null) {
                callback.onCompleted(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void init(MxBinderSdk binderSdk, UserObject userObject) {
        this.binderSdk = binderSdk;
        this.mUserObject = userObject;
    }

    /**
     * Registers no subscriptions or listeners of its own, so there is nothing to release here.
     */
    @Override
    public void cleanup() {

    }

    @Override
    public void fetchSharedBinders(final Interactor.Callback<List<UserBinder>> callback) {

        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the signed-in user's object and names the member in the
        // user_id item.
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("user_id", mUserObject.getUserId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {

                Log.d(TAG, "fetchSharedBinders(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    // Each entry under "boards" becomes a UserBinder tied to the signed-in user,
                    // and is only then filtered.
                    List<JsonResponseData> userList = datas.datasWithKey("boards");
                    if (userList != null) {
                        for (JsonResponseData data : userList) {
                            String id = data.stringValueWithKey("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                            // Generic-subscription and quick-link-subscription boards are dropped
                            // first, then ACD and SR boards; the rest reach the callback in the
                            // order the server listed them.
                            if (!CoreSdkUtils.isGenericSubscriptionBoard(binder) && !CoreSdkUtils.isQuickLinkSubscriptionBoard(binder)) {
                                if (!binder.isACD() && !binder.isSR()) {
                                    binders.add(binder);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(binders);
                        }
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
    public void lookupEmailStatus(final Interactor.Callback<Integer> callback) {

        JsonRequest req = new JsonRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        req.setObjectId(binderSdk.getUserId());
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", mUserObject.getEmail());

        Log.d(TAG, "lookupEmailStatus(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {

                Log.d(TAG, "lookupEmailStatus(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    // register_status is passed on as a raw int, and the callback decides what
                    // each value means.
                    int registerStatus = datas.intValueWithKey("register_status");
                    if (callback != null) {
                        callback.onCompleted(registerStatus);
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
    public void removeContact(final Interactor.Callback<UserObject> callback) {

        JsonRequest req = new JsonRequest("DELETE_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        // Addressed to the member's object id, with the member's id sent as contact_id.
        req.setObjectId(mUserObject.getObjectId());
        req.addDataItem("contact_id", mUserObject.getId());

        Log.d(TAG, "removeContact(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // Responses that do not mark the request done are ignored, so the callback fires
                // once, with null on success because no entity is built.
                if (resp.isRequestDone()) {

                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startConversation(UserObject userObject, final Interactor.Callback<UserBinder> callback) {

        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());

        String email = userObject.getEmail();
        ArrayList<String> emails;
        // Email and user id are each added as a one-element list only when non-empty; if both are
        // empty, the request carries neither.
        if (!StringUtils.isEmpty(email)) {
            emails = new ArrayList<String>();
            emails.add(email);
            req.addDataItem("emails", emails);
        }

        String userId = userObject.getUserId();
        if (!StringUtils.isEmpty(userId)) {
            ArrayList<String> userIds = new ArrayList<String>();
            userIds.add(userId);
            req.addDataItem("user_ids", userIds);
        }

        // Sent as an option item rather than a data item, next to the recipient lists.
        req.addOptionItem("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Result handling is shared in handleConversationResponse, which builds the
                // returned UserBinder from the new conversation id.
                handleConversationResponse(resp, callback);
            }
        });
    }
}
