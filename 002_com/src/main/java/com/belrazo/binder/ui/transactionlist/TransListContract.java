package com.belrazo.binder.ui.transactionlist;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * Contract between the transaction list view and its presenter. The presenter is initialized with
 * a binder id string.
 */
public interface TransListContract {

    interface View extends MvpView {

        void setListItems(List<BinderTransaction> items);

        void notifyTransactionsCreated(List<BinderTransaction> list);

        void notifyTransactionsUpdated(List<BinderTransaction> list);

        void notifyTransactionsDeleted(List<BinderTransaction> list);
    }

    interface Presenter extends MvpPresenter<View, String> {

        /**
         * get the flow information for the specified transaction item
         *
         * @param transaction The specified transaction item.
         * @param callback    The callback of fetching binder flow.
         */
        void fetchFlow(BinderTransaction transaction, Interactor.Callback<BinderFlow> callback);
    }
}
