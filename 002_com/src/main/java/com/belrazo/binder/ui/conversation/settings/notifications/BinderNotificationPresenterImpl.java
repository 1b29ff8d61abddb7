/*
 * Holds a binder, shows its notification level on an attached view, and sends user-chosen levels
 * to a UserBindersInteractor. The view updates its checkboxes before it calls
 * updateNotificationLevel, so the request is optimistic. Only a failure comes back to the view: it
 * restores the binder's stored level and shows the message. initialize must run before
 * onViewCreate, which reads the binder.
 */
package com.belrazo.binder.ui.conversation.settings.notifications;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.util.Log;

public class BinderNotificationPresenterImpl implements BinderNotificationPresenter {

    private static final String TAG = BinderNotificationPresenterImpl.class.getSimpleName();

    private BinderNotificationView view;
    private UserBinder binder;
    private UserBindersInteractor interactor;

    @Override
    public void initialize(UserBinder data) {
        this.binder = data;
        interactor = new UserBindersInteractorImpl();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(BinderNotificationView view) {
        this.view = view;
        // sync is false so the initial display is not sent back as a change.
        this.view.setNotificationLevel(binder.getNotificationLevel(), false);
    }

    @Override
    public void onViewDestroy() {
        // Cleared so that a late error callback skips the destroyed view.
        this.view = null;
    }

    @Override
    public void updateNotificationLevel(int level) {
        Log.i(TAG, "updateNotificationLevel: level={}", level);
        // The interactor is null after cleanup, and then the request is dropped.
        if (interactor != null) {
            interactor.setNotificationLevel(binder, level, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "updateNotificationLevel failed: errorCode={}", errorCode);
                    if (view != null) {
                        view.setNotificationLevel(binder.getNotificationLevel(), false);
                        view.showError(message);
                    }
                }
            });
        }
    }
}
