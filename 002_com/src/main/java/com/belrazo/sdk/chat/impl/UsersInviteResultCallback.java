/*
 * Reports the result of the User-based invite to the caller's callback held by
 * UsersInviteCapCallback. On success it passes null; on failure it passes the SDK-converted code
 * and the message derived from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class UsersInviteResultCallback implements Interactor.Callback<Void> {
    final UsersInviteCapCallback capCallback;

    UsersInviteResultCallback(UsersInviteCapCallback capCallback) {
        this.capCallback = capCallback;
    }

    public void onCompleted(Void response) {
        Log.i(ChatDetailImpl.logTag, "inviteWithUsers success");
        // The invite response carries no value, so the caller gets null.
        capCallback.callback.onCompleted(null);
    }

    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "inviteWithUsers: inviteMembers onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        capCallback.callback.onError(errCode, errMsg);
    }
}
