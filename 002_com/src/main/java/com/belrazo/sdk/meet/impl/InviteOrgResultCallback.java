/*
 * Passes the result of the org invite request to the SDK callback held by the InviteOrgCallback
 * that created it. On success it calls onCompleted with null. On failure it maps the SessionError
 * to an SDK code and sends that code with its message. When that callback is null, both paths only
 * log.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class InviteOrgResultCallback implements ApiCallback<Void> {
    final InviteOrgCallback inviteCallback;

    InviteOrgResultCallback(InviteOrgCallback inviteOrgCallback) {
        this.inviteCallback = inviteOrgCallback;
    }

    @Override // com.belrazo.meetsdk.ApiCallback
    public void onCompleted(Void result) {
        Log.i(MeetSessionImpl.TAG, "inviteParticipants: success");
        if (this.inviteCallback.callback != null) {
            this.inviteCallback.callback.onCompleted(null);
        }
    }

    @Override // com.belrazo.meetsdk.ApiCallback
    public void onFailed(SessionError sessionError) {
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: onFailed() called with: error = {}", sessionError);
        if (this.inviteCallback.callback != null) {
            int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
            this.inviteCallback.callback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
        }
    }
}
