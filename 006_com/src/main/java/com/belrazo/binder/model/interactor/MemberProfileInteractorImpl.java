/*
 * Runs profile actions for one member through an SDK handed in by init, each as a single request
 * whose reply becomes a callback result. init has to come before any request, because every method
 * reads the SDK field and most also read the stored member; cleanup clears the SDK, so another
 * init is needed before further requests. Replies with a SUCCESS code type yield data built from
 * the response, such as binders stamped with the current user's id, while other code types go to
 * onError with the reply's code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private static final Logger logger = LoggerFactory.getLogger(UserBindersInteractorImpl.class);

    private MxBinderSdk mBinderSdk;
    /**
     * Protected, so subclasses can read the member set by init; retrieveSharedBinders,
     * lookupEmailStatus and removeContact use it, while startConversation takes its member as an
     * argument.
     */
    protected UserObject mUserObject;

    @Override
    public void init(MxBinderSdk sdk, UserObject userObject) {
        mBinderSdk = sdk;
        mUserObject = userObject;
    }

    @Override
    public void cleanup() {
        // Only the SDK is cleared; the member stays set.
        mBinderSdk = null;
    }

    @Override
    public void retrieveSharedBinders(final Callback<List<UserBinder>> cb) {
        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The signed-in user's id is read once before sending and captured for the listener, so
        // every returned binder carries it even if the field changes later.
        final String objectId = mBinderSdk.getUserId();
        req.setObjectId(objectId);
        req.addDataItem("user_id", mUserObject.getUserId());

        logger.info("retrieveSharedBinders(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("retrieveSharedBinders(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // When the reply has no boards list, the callback still gets an empty list
                    // rather than an error.
                    List<UserBinder> binders = new ArrayList<>();
                    List<JsonResponseData> boards = data.datasWithKey("boards");
                    if (boards != null) {
                        for (JsonResponseData item : boards) {
                            String id = item.stringValueWithKey("id");
                            // Only the id and the owner object id are set here.
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(objectId);

                            binders.add(userBinder);
                        }
                    }
                    if (cb != null) {
                        cb.onCompleted(binders);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void lookupEmailStatus(final Callback<Integer> cb) {
        JsonRequest request = new JsonRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        request.setObjectId(mUserObject.getObjectId());
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);

        request.addDataItem("email", mUserObject.getEmail());

        logger.info("lookupEmailStatus(), request={}", request);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("lookupEmailStatus(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    // The raw register_status integer is passed on unchanged.
                    int registerStatus = datas.intValueWithKey("register_status");
                    if(cb != null) {
                        cb.onCompleted(registerStatus);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removeContact(final Callback<UserObject> cb) {
        JsonRequest request = new JsonRequest("DELETE_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mUserObject.getObjectId());
        // The contact is identified by the member's id, while the request's object id is the
        // member's object id.
        request.addDataItem("contact_id", mUserObject.getId());

        logger.info("removeContact(), request={}", request);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Replies that do not mark the request as done are ignored, so the callback fires
                // only for a finished request.
                if (response.isRequestDone()) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (cb != null) {
                            // Success reports null rather than the removed member.
                            cb.onCompleted(null);
                        }
                    } else {
                        if (cb != null) {
                            cb.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startConversation(UserObject userObject, final Callback<UserBinder> cb) {
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());

        String email = userObject.getEmail();
        // Each identifier is sent as a one-element list, and only when non-empty; a member with
        // both an email and a user id sends both lists, and one with neither sends neither.
        if (!StringUtils.isEmpty(email)) {
            List<String> emails = new ArrayList<>();
            emails.add(email);

            req.addDataItem("emails", emails);
        }
        String userId = userObject.getUserId();
        if (!StringUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);

            req.addDataItem("user_ids", userIds);
        }

        logger.info("startConversation(), request={}", req);
        // Read before sending so the listener can stamp the new binder with the current user's id.
        final String objectId = mBinderSdk.getUserId();

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateBinderResponse(response, cb, objectId);
            }
        });
    }

    /**
     * On SUCCESS, the id in the reply plus the given object id make up the binder handed to cb.
     */
    private void handleCreateBinderResponse(JsonResponse response, Callback<UserBinder> cb,
            String objectId) {
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String id = data.stringValueWithKey("id");

            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);
            if (cb != null) {
                cb.onCompleted(binder);
            }
        } else {
            if (cb != null) {
                cb.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
