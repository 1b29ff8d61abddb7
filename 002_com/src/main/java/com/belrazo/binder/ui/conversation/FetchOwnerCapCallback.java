/*
 * Chooses the message after an invitation that needs approval, using the has_board_owner_delegate
 * entry of the owner capability map. A true value shows the pending-invite tip; false, a missing
 * entry or a failed fetch all show plain invite success.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.util.Log;

import java.util.Map;

class FetchOwnerCapCallback implements Callback<Map<String, Object>> {
    final InviteMembersCallback inviteMembersCallback;

    FetchOwnerCapCallback(InviteMembersCallback inviteMembersCallback) {
        this.inviteMembersCallback = inviteMembersCallback;
    }

    @Override
    public void onCompleted(Map<String, Object> capMap) {
        if (capMap.containsKey("has_board_owner_delegate")) {
            // The entry is unboxed as a Boolean, so it must hold one.
            boolean value = (Boolean) capMap.get("has_board_owner_delegate");
            Log.d(BinderPresenterImpl.TAG, "fetchOwnerCap: value={}", value);
            if (inviteMembersCallback.presenter.mView != null) {
                if (value) {
                    inviteMembersCallback.presenter.mView.showPendingInviteTip();
                } else {
                    inviteMembersCallback.presenter.mView.onInviteSentSuccess();
                }
            }
        } else {
            if (inviteMembersCallback.presenter.mView != null) {
                inviteMembersCallback.presenter.mView.onInviteSentSuccess();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (inviteMembersCallback.presenter.mView != null) {
            inviteMembersCallback.presenter.mView.onInviteSentSuccess();
        }
    }
}
