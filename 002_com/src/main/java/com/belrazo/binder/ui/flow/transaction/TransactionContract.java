package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.binder.ui.flow.FlowDetailsView;

import java.util.List;

public interface TransactionContract {
    interface View extends FlowDetailsView {

        void notifyStepsCreated(List<BinderTransaction.Step> addedArray);

        void notifyStepsUpdated(List<BinderTransaction.Step> updatedArray);

        void notifyStepsDeleted(List<BinderTransaction.Step> deletedArray);

        void notifyTransactionUpdated();
    }

    /**
     * Presenter for the transaction details screen. It forwards step changes and updates to this
     * transaction to the view.
     */
    class PresenterImpl extends AbsFlowDetailsPresenter<View, BinderTransaction> implements BinderInteractor.OnTransactionCallback, BinderTransactionInteractor.OnBinderTransactionCallback {
        private static final String TAG = PresenterImpl.class.getSimpleName();

        private BinderTransactionInteractor interactor;

        @Override
        public void initialize(BinderFlow data) {
            super.initialize(data);
            // The interactor is created here but only bound to the transaction in
            // subscribeStepList, which must therefore run after initialize.
            interactor = new BinderTransactionInteractorImpl();
        }

        public void subscribeStepList() {
            // mBaseObject is read at call time, so it must already be set. The fragment calls this
            // only once the flow data is ready.
            interactor.init(mBaseObject, this);
            interactor.subscribeSteps();
        }

        public void subscribeTransList() {
            // This is a no-op when the base binder interactor is absent.
            if (mBinderInteractor != null) {
                mBinderInteractor.setOnTransactionCallback(this);
                mBinderInteractor.subscribeTransactions(null);
            }
        }

        @Override
        public void cleanup() {
            super.cleanup();
            if (interactor != null) {
                interactor.cleanup();
                interactor = null;
            }
        }

        @Override
        public void onTransStepsCreated(List<BinderTransaction.Step> addedArray) {
            if (mView != null) {
                mView.notifyStepsCreated(addedArray);
            }
        }

        @Override
        public void onTransStepsUpdated(List<BinderTransaction.Step> updatedArray) {
            if (mView != null) {
                mView.notifyStepsUpdated(updatedArray);
            }
        }

        @Override
        public void onTransStepsDeleted(List<BinderTransaction.Step> deletedArray) {
            if (mView != null) {
                mView.notifyStepsDeleted(deletedArray);
            }
        }

        @Override
        public void onBinderTransactionsCreated(List<BinderTransaction> transactions) {

        }

        @Override
        public void onBinderTransactionsUpdated(List<BinderTransaction> transactions) {
            if (transactions != null) {
                for (BinderTransaction t : transactions) {
                    // Only entries equal to this presenter's transaction notify the view, once per
                    // matching entry.
                    if (mBaseObject != null && mBaseObject.equals(t)) {
                        if (mView != null) {
                            mView.notifyTransactionUpdated();
                        }
                    }
                }
            }
        }

        @Override
        public void onBinderTransactionsDeleted(List<BinderTransaction> transactions) {

        }

        /**
         * Attachment changes are ignored here. The attachments screen subscribes to them on its
         * own.
         */
        @Override
        public void onAttachmentsCreated(List<BinderReference> attachments) {

        }

        @Override
        public void onAttachmentsUpdated(List<BinderReference> attachments) {

        }

        @Override
        public void onAttachmentsDeleted(List<BinderReference> attachments) {

        }

        @Override
        public void onBinderRoutingStatusUpdated() {
        }

        @Override
        public void onBinderRSVPUpdated() {
        }
    }
}
