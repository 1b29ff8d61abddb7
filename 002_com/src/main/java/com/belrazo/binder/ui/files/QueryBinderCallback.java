/*
 * Final step of creating a folder in a local binder. After the binder is queried, it posts a
 * switch-binder event on the greenrobot EventBus. The event carries the folder name, so the folder
 * is created after the switch. Errors are only logged.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

class QueryBinderCallback implements Interactor.Callback<UserBinder> {
    final SyncLocalBoardCallback callback;

    QueryBinderCallback(SyncLocalBoardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder response) {
        Log.i(FilesPresenterImpl.TAG, "queryBinder: success");
        // The event carries the create-folder trigger, the id of the local binder and the queried
        // binder, with the folder name attached as data.
        SwitchBinderEvent switchBinderEvent = new SwitchBinderEvent(SwitchBinderEvent.Trigger.CREATE_FOLDER, callback.presenter.binder.getObjectId(), response);
        switchBinderEvent.setData(callback.folderName);
        EventBus.getDefault().post(switchBinderEvent);

    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(FilesPresenterImpl.TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
    }
}
