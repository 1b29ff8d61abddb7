/*
 * Receives the flow's activity list from the subscription that FlowInitCallback starts and, when
 * the presenter still has a view, passes the whole list to it; errors are ignored.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

class ActivitiesCallback implements Interactor.Callback<List<BinderFeed>> {
    final FlowInitCallback callback;

    ActivitiesCallback(FlowInitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(List<BinderFeed> result) {
        if (callback.presenter.mView != null) {
            ((FlowDetailsView) callback.presenter.mView).setListData(result);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {

    }
}
