/*
 * Declares transaction operations against one binder, which is chosen through init. The operations
 * are creating a transaction from ActionData, attaching one or several files to it, copying it to
 * another binder with optional step assignees, and deleting it or some of its attachments. Results
 * come back through Interactor.Callback, and the two delete methods allow that callback to be
 * null.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.ActionData;

import java.util.List;

public interface TransactionListInteractor {

    void init(BinderObject binderObject);

    void createTransaction(@NonNull ActionData actionData,
                           Interactor.Callback<BinderTransaction> callback);

    /**
     * The binder argument is nullable here. In copyTransactionTo, by contrast, the destination
     * binder is required.
     */
    void addAttachmentTo(@Nullable BinderObject binderObject,
                         @NonNull BinderTransaction transaction,
                         @NonNull BinderFile file,
                         Interactor.Callback<List<BinderReference>> callback);

    void addAttachmentTo(@Nullable BinderObject binderObject,
                         @NonNull BinderTransaction transaction,
                         @NonNull List<BinderFile> files,
                         Interactor.Callback<List<BinderReference>> callback);

    void copyTransactionTo(@NonNull BinderTransaction transaction, @NonNull BinderObject binderObject, Interactor.Callback<BinderTransaction> callback);

    /**
     * The three-argument form is the same copy without an assignee list.
     */
    void copyTransactionTo(@NonNull BinderTransaction transaction, @NonNull BinderObject binderObject, List<BinderMember> assignees, Interactor.Callback<BinderTransaction> callback);

    void deleteTransaction(@NonNull BinderTransaction transaction, @Nullable Interactor.Callback<Void> callback);

    void deleteAttachment(@NonNull BinderTransaction transaction,
                          @NonNull List<BinderReference> attachmentList,
                          @Nullable Interactor.Callback<Void> callback);
}
