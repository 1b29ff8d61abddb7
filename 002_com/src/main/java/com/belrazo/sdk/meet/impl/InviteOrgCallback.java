/*
 * Checks the meeting's user cap and, if the new invitees fit, sends one invite that puts a list of
 * unique IDs under a single org. fetchSessionOwnerCap calls back into this object. onCompleted
 * counts the invitees plus the joined participants against UserCapUtil's cap, then calls
 * LiveMeetManager.invite with an InviteOrgResultCallback. That callback reports the final outcome
 * through this object's callback field.
 */
package com.belrazo.sdk.meet.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.meetsdk.Participant;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;

class InviteOrgCallback implements Interactor.Callback<Void> {
    final List uniqueIDs;
    /**
     * The caller's result sink, which may be null. It is package-visible because
     * InviteOrgResultCallback reads it to report how the invite request ended.
     */
    final ApiCallback callback;
    final LiveMeetManager liveMeetManager;
    final String orgId;

    InviteOrgCallback(List uniqueIDs, LiveMeetManager liveMeetManager, ApiCallback callback, String orgId) {
        this.uniqueIDs = uniqueIDs;
        this.liveMeetManager = liveMeetManager;
        this.callback = callback;
        this.orgId = orgId;
    }

    @Override // com.belrazo.binder.model.interactor.Interactor.Callback
    public void onCompleted(Void result) {
        // A cap of zero or less turns off the limit. Example: with a cap of 10, three IDs and
        // eight JOINED rosters give 11, so the invite is refused with SDK error 4.
        long sessionUserMaxValue = UserCapUtil.getSessionUserMaxValue();
        int size = this.uniqueIDs.size();
        for (Participant participant : this.liveMeetManager.getAllParticipants()) {
            // Only SessionRoster participants in the JOINED state add to the count. Rosters that
            // were invited but have not joined do not.
            if (participant != null && (participant instanceof SessionRoster) && ((SessionRoster) participant).getInvitedState() == SessionRoster.InviteState.JOINED) {
                size++;
            }
        }
        if (sessionUserMaxValue <= 0 || size <= sessionUserMaxValue) {
            HashMap idsByOrg = new HashMap();
            // An empty or null orgId falls back to the caller's own roster org. Either way, every
            // ID goes under that one key and no org-less list is sent.
            idsByOrg.put(TextUtils.isEmpty(this.orgId) ? this.liveMeetManager.getMyRoster().getOrgId() : this.orgId, this.uniqueIDs);
            LiveMeetManager.getInst().invite(null, null, null, null, idsByOrg, "", new InviteOrgResultCallback(this));
            return;
        }
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: number of meet members exceeded.");
        if (this.callback != null) {
            this.callback.onError(4, ErrorCodeUtils.convertToSDKErrorMessage(4));
        }
    }

    @Override // com.belrazo.binder.model.interactor.Interactor.Callback
    public void onError(int errorCode, String message) {
        Log.e(MeetSessionImpl.TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
        if (this.callback != null) {
            // The interactor's raw error code is mapped to an SDK code first, and the message is
            // then looked up from the mapped code.
            int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            this.callback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
        }
    }
}
