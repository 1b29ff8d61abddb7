/*
 * Declares the document operations a binder view uses: loading files and notes, adding, removing
 * and updating annotations, creating, fetching, copying, updating and deleting files, changing
 * file metadata and permissions, and opening a page. Most operations report through a
 * ResourceLoader.LoadCallback, typed Void when only success or failure matters. openPage instead
 * takes a DocumentListener, which receives sync progress and file and page change notifications.
 */
package com.belrazo.binder.todo;

import android.support.annotation.NonNull;

import com.belrazo.binder.entity.Assignee;
import com.belrazo.binder.entity.BinderPositionComment;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.entity.SignatureElement;

import java.util.List;

public interface DocumentController extends ResourceLoader {

    /**
     * Receives sync start, completion and failure, batches of added, updated or deleted documents,
     * and file or page order changes.
     */
    public interface DocumentListener {
        void onSyncStarted();
        void onSyncCompleted();
        void onSyncFailed();
        void onDocumentsAdded(List<ResourceElement> list);
        void onDocumentsUpdated(List<ResourceElement> list);
        void onDocumentsDeleted(List<ResourceElement> list);
        void onFileOrderChanged();
        void onPageOrderChanged();
    }

    void release();

    void loadFiles(ResourceLoader.LoadCallback<List<ResourceElement>> callback);

    void loadNotes(ResourceLoader.LoadCallback<List<BinderPositionComment>> callback);


    /**
     * The SignatureElement argument is marked non-null.
     */
    void addAnnotation(@NonNull SignatureElement entity, String rw, String pageId, String typeId,
            ResourceLoader.LoadCallback<Void> callback);

    void removeAnnotation(@NonNull SignatureElement entity, String rw, String stickerId,
            String pageId, ResourceLoader.LoadCallback<Void> callback);

    void updateAnnotation(SignatureElement entity, String rw, String dataToUpload,
            String fileType, boolean engineToSign, ResourceLoader.LoadCallback<Void> callback);

    void updateFile(@NonNull ResourceElement entity, ResourceLoader.LoadCallback<Void> callback);

    void createFile(String fileName, int interval, List<String> extraBaseUrl,
            List<String> extraAppId, ResourceLoader.LoadCallback<ResourceElement> callback);

    void fetchFile(@NonNull String fileName, int interval, ResourceLoader.LoadCallback<ResourceElement> callback);

    void updateFileMetadata(@NonNull ResourceElement entity, @NonNull String accessReq, List<String> secondLabelRw,
            List<String> stickerId, ResourceLoader.LoadCallback<Void> callback);

    /**
     * Takes a list for a batch delete; deleteFile below takes a single element.
     */
    void deleteFiles(@NonNull List<ResourceElement> entity, ResourceLoader.LoadCallback<Void> callback);

    void copyFile(@NonNull ResourceElement entity, String accessReq, List<String> secondLabelRw,
            List<String> onResponse, ResourceLoader.LoadCallback<ResourceElement> callback);

    void setFilePermission(@NonNull ResourceElement entity, Assignee firstLabelRw,
            ResourceLoader.LoadCallback<Void> callback);

    void deleteFile(@NonNull ResourceElement entity, ResourceLoader.LoadCallback<Void> callback);

    /**
     * Takes a DocumentListener rather than a LoadCallback, so results for the page arrive as
     * listener events.
     */
    void openPage(PageEntity item, DocumentController.DocumentListener callback);

    void stop();

}
