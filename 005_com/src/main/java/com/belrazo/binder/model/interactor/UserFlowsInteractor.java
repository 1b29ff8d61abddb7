package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserFlow;

import java.util.List;

/**
 * Per-user flow list with a subscription whose changes are reported through OnUserFlowCallback.
 */
public interface UserFlowsInteractor extends Interactor {
    interface OnUserFlowCallback {
        void onUserFlowsCreated(List<UserFlow> flows);

        void onUserFlowsUpdated(List<UserFlow> flows);

        void onUserFlowsDeleted(List<UserFlow> flows);
    }

    void init(OnUserFlowCallback callback);

    void subscribe(Callback<List<UserFlow>> callback);

    void subscribe(boolean todo_only, Callback<List<UserFlow>> callback);

    void access(final UserFlow flow, final Callback<Void> callback);

    void dismiss(final UserFlow flow, final Callback<Void> callback);

    void cleanup();
}
