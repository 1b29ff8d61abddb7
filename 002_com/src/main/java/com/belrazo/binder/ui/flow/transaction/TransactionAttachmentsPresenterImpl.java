/*
 * Loads a transaction's attachment references and pushes them to the view. initialize must run
 * first: it stores the transaction, registers on the event bus and sets up the interactor with
 * this presenter as its callback. Each refresh subscribes to the references again and drops those
 * whose original file is deleted. Refreshes come from view creation, the interactor's attachment
 * callbacks and a flow-attachment delete event. cleanup releases the interactor and unregisters
 * from the bus.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TransactionAttachmentsPresenterImpl extends MvpPresenterBase<TransactionAttachmentsView, BinderTransaction> implements BinderTransactionInteractor.OnBinderTransactionCallback {
    private static final String TAG = TransactionAttachmentsPresenterImpl.class.getSimpleName();

    private BinderTransaction transaction;
    private BinderTransactionInteractor interactor;

    /**
     * Skipped when no transaction was given, so a presenter initialized with null never fetches.
     */
    private void refreshAttachments() {
        if (transaction != null) {
            fetchFlowAttachments();
        }
    }

    private void fetchFlowAttachments() {
        // After cleanup the interactor is null and no further fetch starts.
        if ( interactor != null ) {
            interactor.subscribeReferences(new Interactor.Callback<List<BinderReference>>(){

                @Override
                public void onCompleted(List<BinderReference> result) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    // A null or empty result still sends an empty list, which clears the view; for
                    // example, three references with one deleted original show two rows.
                    List<EntityBase> references = new ArrayList<>();
                    if (result != null && !result.isEmpty()) {
                        for(BinderReference reference : result) {
                            if (reference.isOriginalFileDeleted()) {
                                continue;
                            }
                            references.add(reference);
                        }
                    }
                    // When no view is attached as the result arrives, the list is dropped.
                    if (mView != null) {
                        mView.showAttachmentList(references);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // Errors are only logged, and the view keeps its last list.
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void initialize(BinderTransaction binderTransaction) {
        this.transaction = binderTransaction;
        // Registered here and unregistered in cleanup; the @Subscribe method receives events only
        // between the two.
        BusProvider.getInstance().register(this);
        this.interactor = new BinderTransactionInteractorImpl();
        this.interactor.init(this.transaction, this);
    }

    @Override
    public void onViewCreate(TransactionAttachmentsView view) {
        super.onViewCreate(view);

        // Each view creation starts a fresh fetch.
        refreshAttachments();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // A repeated cleanup skips releasing the interactor because it is already null.
        if (this.interactor != null) {
            this.interactor.cleanup();
            this.interactor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Any other action id is ignored.
        if (event.getId() == ActionEvent.ACTION_FLOW_ATTACHMENT_DELETE) {
            refreshAttachments();
        }
    }

    /**
     * Step changes leave the attachment list as it is.
     */
    public void onTransStepsCreated(List<BinderTransaction.Step> steps) {

    }

    public void onTransStepsUpdated(List<BinderTransaction.Step> steps) {

    }

    public void onTransStepsDeleted(List<BinderTransaction.Step> steps) {

    }

    /**
     * Any attachment change triggers a full refetch, whatever list is passed in.
     */
    public void onAttachmentsCreated(List<BinderReference> references) {
        refreshAttachments();
    }

    public void onAttachmentsUpdated(List<BinderReference> references) {
        refreshAttachments();
    }

    public void onAttachmentsDeleted(List<BinderReference> references) {
        refreshAttachments();
    }

    /**
     * No download happens here: a null entity is ignored, and otherwise the entity is posted on
     * the bus as a transaction-attachment download event.
     */
    public void download(EntityBase pageOrFile) {
        if (pageOrFile == null)
            return;
        ActionEvent event = new ActionEvent(pageOrFile, ActionEvent.ACTION_EVENT_DOWNLOAD_TRANSACTION_ATTACHMENT);
        BusProvider.getInstance().post(event);
    }
}
