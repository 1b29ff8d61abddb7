/*
 * Final step of the save chain. It receives the fetched flow and asks the presenter to upload the
 * clip VO held by the load callback into it; a null flow or an error ends the chain without any
 * further action.
 */
package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.interactor.Interactor;

class FetchFlowCallback implements Interactor.Callback<BinderFlow> {
    final BinderLoadCallback loadCallback;

    FetchFlowCallback(BinderLoadCallback binderLoadCallback) {
        super();
        loadCallback = binderLoadCallback;
    }

    @Override
    public void onCompleted(BinderFlow flow) {
        if (flow != null) {
            loadCallback.presenter.uploadClip(flow, loadCallback.vo, true);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
    }
}
