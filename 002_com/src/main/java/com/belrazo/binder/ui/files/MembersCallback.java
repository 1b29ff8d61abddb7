/*
 * Passes the subscribed binder member list to the presenter's view. It is reached through the load
 * callback that created it. Errors are ignored.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

class MembersCallback implements Interactor.Callback<List<BinderMember>> {
    final BinderLoadCallback callback;

    MembersCallback(BinderLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(List<BinderMember> response) {
        // Skipped when no view is attached.
        if (callback.presenter.view != null) {
            callback.presenter.view.reloadBinderMembers(response);
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
