/*
 * After the binder loads, finds the member whose unique id and org id both equal the requested
 * ones and asks the interactor to remove it. RemoveMemberResultCallback reports back. When no
 * member matches, the caller gets code 7 and no removal request is sent.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.List;

class RemoveMemberCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final String uniqueId;
    final String orgId;
    final ApiCallback callback;

    RemoveMemberCallback(ChatDetailImpl chatDetail, String uniqueId, String orgId, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.uniqueId = uniqueId;
        this.orgId = orgId;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "removeMember() load success.");
        List<BinderMember> members = chatDetail.binderInteractor.getBinder().getMembers();

        for (BinderMember binderMember : members) {
            // Only the first match is removed. uniqueId and orgId must be non-null because equals
            // is called on them; a member with a null id simply does not match.
            if (uniqueId.equals(binderMember.getUniqueId()) && orgId.equals(binderMember.getOrgId())) {
                chatDetail.binderInteractor.removeMember(binderMember, new RemoveMemberResultCallback(this));
                return;
            }
        }

        Log.e(ChatDetailImpl.logTag, "removeMember: Can't find the member with uniqueId = {} and orgId = {}", uniqueId, orgId);
        int errorCode = 7;
        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }

    /**
     * A load failure never reaches the member search.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "removeMember: loadBinder onError() called with: errorCode = {}, message = {}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
