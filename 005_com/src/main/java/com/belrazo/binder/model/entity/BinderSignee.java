/*
 * Reads a signer's state from the entity's stored properties and turns it into objects and a
 * status code for one signature file. The actor is resolved lazily from the "actor" property and
 * matched against the binder's current and then deleted members. Element lists are fetched through
 * RETRIEVE_LIST requests on the shared SDK. getStatus combines this signee's submission flags with
 * the signature file's ordering, current signee and decline state. The disabled flag and the
 * temporary actor are held only in this object and are never read from or written to properties.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderSignee extends EntityBase {
    /**
     * Cached actor built from the "actor" property; getActor replaces it only when that property
     * holds a non-empty id that differs from the cached one.
     */
    public UserObject mActor;
    /**
     * Member record matching mActor's user id, or null when none matches; it is recomputed only at
     * the moment mActor is replaced.
     */
    private BinderMember actorMember;
    //flag whether this actor is disabled for access or not.
    private boolean disabled;
    /**
     * Set and read only through its accessors; getActor never consults it.
     */
    private UserObject tempActor;

    /**
     * Returns null for an empty id, otherwise the first member whose user id matches, searching
     * active members before deleted users.
     */
    private BinderMember findMemberByUserId(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // A fresh BinderObject carrying this signee's object id is the way in to the binder's
        // member lists.
        BinderObject binder = new BinderObject();
        binder.setObjectId(mObjectId);

        List<BinderMember> members = binder.getMembers();
        for (BinderMember item : members) {
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }

        // Falling back to deleted users lets a signee who has since left the binder still resolve
        // to a member record.
        members = binder.getDeletedUsers();
        for (BinderMember item : members) {
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the member record when one was found, so callers get member data where available and
     * the plain UserObject otherwise; an empty "actor" property keeps whatever was cached before.
     */
    public UserObject getActor() {
        String actor = super.getProperty("actor");
        if (!StringUtils.isEmpty(actor)) {
            if (mActor == null || !StringUtils.equals(mActor.getId(), actor)) {
                mActor = new UserObject(mObjectId, actor);
                actorMember = findMemberByUserId(mActor.getUserId());
            }
        }
        return actorMember == null ? mActor : actorMember;
    }

    public boolean isSubmitted() {
        return super.getPropertyBoolValue("is_submitted");
    }

    /**
     * For example, is_submitted true with submitted_elements_count 0 is not completed, and
     * getStatus reports 3 for that case.
     */
    public boolean isCompleted() {
        //is_submitted = true and submitted_elements_count > 0
        return isSubmitted() && getSubmittedElementCount() > 0;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getElementCount() {
        return super.getPropertyIntValue("elements_count");
    }

    public int getSubmittedElementCount() {
        return super.getPropertyIntValue("submitted_elements_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    //SignRequest decline reason
    public String getDeclineReason() {
        return getProperty("msg");
    }

    /**
     * Builds one element per id in the "elements" list of a SUCCESS response, each bound to this
     * signee's object id. Elements are added only inside the listener, so the returned list holds
     * entries only once the SDK has delivered that response to it.
     */
    public List<BinderSignatureElement> getElements() {
        final List<BinderSignatureElement> elements = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "elements");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse json, String obj) {
                JsonResponse.ResponseCodeType codeType = json.getCodeType();
                // Any non-SUCCESS response leaves the list empty.
                if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }

                JsonResponseData responseData = json.getDatas();
                List<JsonResponseData> datas = responseData.datasWithKey("elements");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        BinderSignatureElement element = new BinderSignatureElement();
                        element.setId(id);
                        element.setObjectId(BinderSignee.this.mObjectId);
                        elements.add(element);
                    }
                }
            }
        });
        return elements;
    }

    /**
     * Same flow as getElements, but reads the "submitted_elements" property and response key.
     */
    public List<BinderSignatureElement> getSubmittedElements() {
        final List<BinderSignatureElement> elements = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "submitted_elements");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse json, String obj) {
                JsonResponse.ResponseCodeType codeType = json.getCodeType();
                if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }

                JsonResponseData responseData = json.getDatas();
                List<JsonResponseData> datas = responseData.datasWithKey("submitted_elements");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        BinderSignatureElement element = new BinderSignatureElement();
                        element.setId(id);
                        element.setObjectId(BinderSignee.this.mObjectId);
                        elements.add(element);
                    }
                }
            }
        });
        return elements;
    }

    /**
     * Wraps the "current_signature" id in a SignatureFile bound to this object id; returns null
     * when the property is empty.
     */
    public SignatureFile getSignFile() {
        String file = getProperty("current_signature");
        if (!TextUtils.isEmpty(file)) {
            SignatureFile f = new SignatureFile();
            f.setId(file);
            f.setObjectId(mObjectId);
            return f;
        }
        return null;
    }

    /**
     * Status codes: 0 when there is no sign file or this signee is not among its ordered signees,
     * 3 or 4 once submitted, 5 when the file was declined, 1 when waiting for a turn in ordered
     * signing, and 2 when it is this signee's turn or signing is unordered.
     */
    public int getStatus() {
        SignatureFile signatureFile = getSignFile();
        // Membership uses equals on BinderSignee, so the match depends on EntityBase's equality.
        if (signatureFile != null && signatureFile.getOrderedSigneesToSign().contains(this)) {
            if (isSubmitted()) {
                // Submitted with 0 submitted elements gives 3; submitted with, say, 2 gives 4.
                return getSubmittedElementCount() == 0 ? 3 : 4;
            } else {
                // Decline is checked before ordering, so an unsubmitted signee on a declined file
                // gets 5 whether or not it was their turn.
                if (signatureFile.getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_DECLINED) {
                    return 5;
                } else if (signatureFile.isOrderSign()) {
                    if (signatureFile.getCurrentSignee().equals(this)) {
                        return 2;
                    }
                    return 1;
                } else {
                    return 2;
                }
            }
        }
        return 0;
    }

    //return true if the signee is anonymous
    public boolean isAnonymousSignee() {
        return super.getPropertyBoolValue("is_anonymous");
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public UserObject getTempActor() {
        return tempActor;
    }

    public void setTempActor(UserObject tempActor) {
        this.tempActor = tempActor;
    }
}
