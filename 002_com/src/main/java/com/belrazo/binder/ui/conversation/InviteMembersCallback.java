/*
 * Handles the result of inviteMembers. On success, if the binder requires approval and the
 * interactor is still alive, the owner capability is fetched and FetchOwnerCapCallback picks the
 * message; otherwise success is shown at once. On failure the error code is checked against binder
 * limits and the view is told the invite failed.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.util.Log;

class InviteMembersCallback implements Callback<Void> {
    final BinderPresenterImpl presenter;

    InviteMembersCallback(BinderPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(Void data) {
        Log.d(BinderPresenterImpl.TAG, "inviteMembers onCompleted");
        final boolean showAlert = presenter.binderInteractor != null &&
                BinderUtil.requestNeedApproval(presenter.binderObject);
        if (showAlert) {
            presenter.binderInteractor.fetchOwnerCap(new FetchOwnerCapCallback(this));
        } else if (presenter.mView != null) {
            presenter.mView.onInviteSentSuccess();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderPresenterImpl.TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
        UserCapUtil.checkBinderLimitationErrorCode(errorCode);
        if (presenter.mView != null) {
            presenter.mView.onInviteSentFailed(errorCode, errorMessage);
        }
    }
}
