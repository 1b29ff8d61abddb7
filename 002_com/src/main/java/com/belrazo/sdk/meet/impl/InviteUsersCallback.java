/*
 * Checks the meeting's user cap and, when the new users fit, invites them grouped by each user's
 * own org. fetchSessionOwnerCap calls back here. onCompleted counts the users plus the JOINED
 * participants and splits the users' unique IDs into an org-less list and an org-to-IDs map. It
 * then calls LiveMeetManager.invite with an InviteUsersResultCallback, which reports through this
 * object's callback field.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.meetsdk.Participant;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class InviteUsersCallback implements Interactor.Callback<Void> {
    /**
     * May be null. It is package-visible so that InviteUsersResultCallback can deliver the invite
     * outcome through it.
     */
    final ApiCallback callback;
    final LiveMeetManager liveMeetManager;
    /**
     * Raw list whose elements must be User objects, because onCompleted casts each element to User
     * while grouping.
     */
    final List users;

    InviteUsersCallback(List users, LiveMeetManager liveMeetManager, ApiCallback callback) {
        this.users = users;
        this.liveMeetManager = liveMeetManager;
        this.callback = callback;
    }

    @Override // com.belrazo.binder.model.interactor.Interactor.Callback
    public void onCompleted(Void result) {
        // A cap of zero or less means no limit. Example: with a cap of 5, two users and three
        // JOINED rosters give 5, which passes, while a fourth JOINED roster would make 6 and fail
        // with error 4.
        long sessionUserMaxValue = UserCapUtil.getSessionUserMaxValue();
        int size = this.users.size();
        for (Participant participant : this.liveMeetManager.getAllParticipants()) {
            if (participant != null && (participant instanceof SessionRoster) && ((SessionRoster) participant).getInvitedState() == SessionRoster.InviteState.JOINED) {
                size++;
            }
        }
        if (sessionUserMaxValue <= 0 || size <= sessionUserMaxValue) {
            List idsWithoutOrg = new ArrayList();
            HashMap idsByOrg = new HashMap();
            // Users without an org go to the plain list, the rest are grouped by org id
            for (User user : (List<User>) this.users) {
                // The existing-key test runs first, but an empty or null org ID is never stored as
                // a key, so such users always land in the org-less list. Example: A in org x, B
                // with an empty org and C in org x give idsWithoutOrg [B] and idsByOrg {x: [A,
                // C]}.
                if (idsByOrg.keySet().contains(user.getOrgId())) {
                    List orgIds = (List) idsByOrg.get(user.getOrgId());
                    orgIds.add(user.getUniqueId());
                } else if (StringUtils.isEmpty(user.getOrgId())) {
                    idsWithoutOrg.add(user.getUniqueId());
                } else {
                    ArrayList orgIds = new ArrayList();
                    orgIds.add(user.getUniqueId());
                    idsByOrg.put(user.getOrgId(), orgIds);
                }
            }
            // Both collections go into a single invite call even when one of them is empty.
            LiveMeetManager.getInst().invite(null, null, null, idsWithoutOrg, idsByOrg, "", new InviteUsersResultCallback(this));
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
            // Converts the raw interactor code to an SDK code before fetching the message, as the
            // org variant does.
            int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
            this.callback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
        }
    }
}
