/*
 * Declares the operations on one binder transaction. init stores the transaction along with a
 * callback that receives created, updated and deleted batches of steps and attachment references.
 * The subscribe methods and cleanup bracket that listening, and the remaining methods change the
 * expiry time or step state, reporting through an optional Callback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;

import java.util.List;

public interface BinderTransactionInteractor extends Interactor {
    /**
     * The callback interface for binder transaction info changed
     */
    interface OnBinderTransactionCallback {
        void onTransStepsCreated(List<BinderTransaction.Step> steps);

        void onTransStepsUpdated(List<BinderTransaction.Step> steps);

        void onTransStepsDeleted(List<BinderTransaction.Step> steps);

        void onAttachmentsCreated(List<BinderReference> refs);

        void onAttachmentsUpdated(List<BinderReference> refs);

        void onAttachmentsDeleted(List<BinderReference> refs);
    }

    void init(BinderTransaction transaction, OnBinderTransactionCallback cb);

    void subscribeSteps();

    void subscribeReferences(Callback<List<BinderReference>> callback);

    void cleanup();

    /**
     * set the transaction expire time
     * @param expireTime the new expiration time
     * @param callback callback the result
     */
    void updateExpirationDate(long expireTime, @Nullable final Callback<Void> callback);

    /**
     * The chosen action and the int nextStepType are submitted together for the given step of the
     * given transaction. The callback may be null.
     */
    void submitStep(@NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action,
                    int nextStepType, @Nullable final Callback<Void> callback);

    void reopenStep(@NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step, @Nullable final Callback<Void> callback);
}
