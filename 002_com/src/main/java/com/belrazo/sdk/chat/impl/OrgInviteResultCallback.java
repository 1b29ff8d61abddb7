/*
 * Reports the result of the invite by org id to the caller's callback, which is stored on
 * OrgInviteCapCallback. On success it passes null; on failure it passes the SDK-converted code and
 * the message derived from it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class OrgInviteResultCallback implements Interactor.Callback<Void> {

    final OrgInviteCapCallback capCallback;

    OrgInviteResultCallback(OrgInviteCapCallback capCallback) {
        this.capCallback = capCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "inviteUsersWithOrgId success");
        // The invite response carries no value, so the caller gets null.
        capCallback.callback.onCompleted(null);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "inviteUsersWithOrgId: inviteMembers onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        capCallback.callback.onError(errCode, errMsg);
    }
}
