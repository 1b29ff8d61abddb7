/*
 * Copies the owner-capability response into presenter fields: the delegate flag and the tag map.
 * Permission checks such as hasShareOption read them later. Errors are ignored.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.Map;

class OwnerCapCallback implements Interactor.Callback<Map<String, Object>> {
    final BinderLoadCallback callback;

    OwnerCapCallback(BinderLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Map<String, Object> response) {
        // Each key is copied only when present, so a missing key keeps the presenter's earlier
        // value.
        if (response.containsKey("has_board_owner_delegate")) {
            callback.presenter.boardOwnerHasDelegate = (Boolean) response.get("has_board_owner_delegate");
        }

        if (response.containsKey("tags")) {
            callback.presenter.tags = (Map<String, String>) response.get("tags");
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
