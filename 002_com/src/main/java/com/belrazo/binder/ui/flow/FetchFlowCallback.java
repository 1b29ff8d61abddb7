/*
 * Last step of the transaction path: the fetched flow becomes the presenter's mData, its ids are
 * copied into mBinderFlow and the flow interactor starts. A failed fetch only hides the progress
 * indicator.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.interactor.Interactor;

class FetchFlowCallback implements Interactor.Callback<BinderFlow> {
    final TransactionFlowCallback callback;

    FetchFlowCallback(TransactionFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderFlow result) {
        AbsFlowDetailsPresenter presenter = callback.presenter;
        presenter.mData = result;
        presenter.mBinderFlow.setId(result.getId());
        presenter.mBinderFlow.setObjectId(result.getBinderId());
        presenter.initFlowInteractor();
    }

    @Override
    public void onError(int errCode, String errMsg) {
        callback.presenter.hideProgress();
    }
}
