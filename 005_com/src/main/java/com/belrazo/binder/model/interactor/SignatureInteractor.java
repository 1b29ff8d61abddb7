/*
 * Declares the asynchronous operations on a signature file: signers, signees, page and signee
 * elements, due date, title, workflow steps, status and reference attachments. Each operation
 * reports its outcome through an Interactor.Callback, and Void callbacks only signal completion.
 * init binds an implementation to one SignatureFile together with an OnSignatureCallback that
 * receives lists of references as they are created, updated or deleted. cleanup is the matching
 * teardown. subscribeReferences delivers reference lists through an ordinary callback instead.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.vo.FlowStepTemplate;

import java.util.List;

import org.json.JSONArray;

public interface SignatureInteractor extends Interactor {
    void init(SignatureFile signatureFile, SignatureInteractor.OnSignatureCallback callback);

    void cleanup();

    void subscribeReferences(Interactor.Callback<List<BinderReference>> callback);

    /**
     * keepSigners chooses whether the copy in the target binder keeps the source file's signers;
     * the new SignatureFile arrives through the callback.
     */
    void copySignatureFile(String sourceBinderId, String fileId, String targetBinderId, boolean keepSigners, Interactor.Callback<SignatureFile> callback);

    /**
     * Adds and removes signers in one call, using separate lists of ids.
     */
    void updateSignatureSigner(String binderId, String fileId, List<String> addedSigners, List<String> removedSigners, Interactor.Callback<Void> callback);

    void deleteSigner(List<String> signeeIds, SignatureFile signatureFile, Interactor.Callback<Void> callback);

    void deleteSignatureElements(String binderId, String fileId, @NonNull List<BinderPageElement> elements, Interactor.Callback<Void> callback);

    /**
     * Sets name, description, due date and the order, notification, template and draft flags
     * together; updateSignatureDueDate and updateSignatureTitle change only their own subset.
     */
    void updateSignatureFile(@NonNull BinderFile file, String name, String description, long dueDate, boolean signByOrder, boolean notifyOnComplete, boolean isTemplate, boolean isDraft, Interactor.Callback<Void> callback);

    /**
     * Links the signee to one element and one user; the callback is nullable, so callers may omit
     * it.
     */
    void setSigner(@NonNull String binderId, @NonNull String fileId, @NonNull BinderSignee signee, @NonNull String elementId, @NonNull String userId, @Nullable Interactor.Callback<Void> callback);

    void updateSignatureDueDate(@NonNull BinderFile file, long dueDate, @Nullable Interactor.Callback<Void> callback);

    void updateSignatureTitle(@NonNull BinderFile file, String title, String description, @Nullable Interactor.Callback<Void> callback);

    /**
     * Signees come in as a raw JSONArray and come back as typed BinderSignee objects.
     */
    void createSignees(SignatureFile signatureFile, JSONArray signees, Interactor.Callback<List<BinderSignee>> callback);

    /**
     * Two overloads: one takes a BinderFile, the other takes a file id with an optional name.
     */
    void createReplyReference(@NonNull SignatureFile signatureFile, @NonNull BinderFile file, @Nullable Interactor.Callback<Void> callback);

    void createReplyReference(@NonNull SignatureFile signatureFile, @NonNull String fileId, @Nullable String name, @Nullable Interactor.Callback<Void> callback);

    void deleteReferences(@NonNull SignatureFile signatureFile, @NonNull List<BinderReference> references, @Nullable Interactor.Callback<Void> callback);

    /**
     * Created, updated and deleted elements go in separate lists, and the resulting PageElement
     * list is returned. updateSigneeElements follows the same three-list pattern but returns
     * nothing.
     */
    void updatePageElements(SignatureFile signatureFile, List<PageElement> createdElements, List<PageElement> updatedElements, List<PageElement> deletedElements, Interactor.Callback<List<PageElement>> callback);

    void updateSigneeElements(SignatureFile signatureFile, List<SigneeElements> createdElements, List<SigneeElements> updatedElements, List<SigneeElements> deletedElements, Interactor.Callback<Void> callback);

    /**
     * enabled is a boxed Boolean, so callers can pass null.
     */
    void updateWorkFlowStep(String binderId, String stepId, Boolean enabled, FlowStepTemplate template, Interactor.Callback<Void> callback);

    void resetSignatureStatus(SignatureFile signatureFile, Interactor.Callback<Void> callback);

    /**
     * keepSignatures chooses whether existing signatures survive the reopen.
     */
    void reopenSignatureFile(SignatureFile signatureFile, boolean keepSignatures, Interactor.Callback<Void> callback);

    /**
     * isInitials marks the content as initials rather than a full signature.
     */
    void signElementForLocal(@NonNull BinderPageElement element, @NonNull String content, boolean isInitials, Interactor.Callback<Void> callback);

    void assignSignatureElementTo(@NonNull BinderPageElement element, BinderSignee signee, Interactor.Callback<Void> callback);

    /**
     * Each method receives the whole list of references affected by one change.
     */
    public interface OnSignatureCallback {
        void onAttachmentsCreated(List<BinderReference> references);

        void onAttachmentsUpdated(List<BinderReference> references);

        void onAttachmentsDeleted(List<BinderReference> references);
    }
}
