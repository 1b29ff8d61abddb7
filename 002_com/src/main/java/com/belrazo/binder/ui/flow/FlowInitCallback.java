/*
 * Handles the result of subscribing the flow interactor. On success it marks the flow valid, takes
 * the base object from the flow, subscribes activities and checklists, and tells the view the flow
 * is ready. On failure it clears the flag, so onBinderUpToDate tries again.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class FlowInitCallback implements Interactor.Callback<Void> {
    final AbsFlowDetailsPresenter presenter;

    FlowInitCallback(AbsFlowDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(Void result) {
        Log.i(AbsFlowDetailsPresenter.TAG, "initFlowInteractor: success");
        presenter.flowValid = true;
        presenter.mBaseObject = presenter.mBinderFlow.getBaseObject();
        presenter.mFlowInteractor.subscribeActivities(new ActivitiesCallback(this));
        presenter.loadChecklists();
        // Progress is hidden only while a view is attached, along with the ready notice.
        if (presenter.mView != null) {
            presenter.hideProgress();
            ((FlowDetailsView) presenter.mView).onFlowDataReady(presenter.mBinderFlow);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(AbsFlowDetailsPresenter.TAG, "initFlowInteractor: errorCode={}, message={}", errCode, errMsg);
        presenter.flowValid = false;
    }
}
