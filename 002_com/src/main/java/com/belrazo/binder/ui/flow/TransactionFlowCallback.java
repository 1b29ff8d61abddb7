/*
 * Searches the binder's transactions for the one whose id matches the presenter's base object,
 * then asks the binder interactor to fetch its flow, which continues in FetchFlowCallback. With no
 * match, or on error, it only hides the progress, and the flow is not started.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

class TransactionFlowCallback implements Interactor.Callback<List<BinderTransaction>> {
    final AbsFlowDetailsPresenter presenter;

    TransactionFlowCallback(AbsFlowDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(List<BinderTransaction> result) {
        BinderTransaction binderTransaction = null;
        // The first transaction with a matching id is taken and the search stops.
        for (BinderTransaction transaction : result) {
            if (TextUtils.equals(transaction.getId(), presenter.mBaseObject.getId())) {
                binderTransaction = transaction;
                break;
            }
        }
        if (binderTransaction != null) {
            presenter.mBinderInteractor.fetchFlow(binderTransaction, new FetchFlowCallback(this));
        } else {
            presenter.hideProgress();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        presenter.hideProgress();
    }
}
