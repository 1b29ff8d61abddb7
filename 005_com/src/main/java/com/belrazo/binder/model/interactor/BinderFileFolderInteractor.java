/*
 * Declares the file and folder operations on one BinderObject. These cover subscribing to folders,
 * files and signature files; creating, renaming, deleting, copying and moving them; producing or
 * emailing public view links; rotating files and pages; and building a file from pages. It extends
 * Interactor, so the bare Callback type used throughout is the one inherited from there. init
 * takes the binder plus two listeners, one for folder, file and page changes and one for signature
 * files. Requests report through their own Callback or through OnRequestPublicViewUrlCallback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderFileFolderInteractor extends Interactor {

    void init(BinderObject binder, OnBinderFileFolderCallback callback, OnSignatureFileCallback sigCb);

    void subscribeSubFolders(BinderFolder folder, Callback<List<BinderFolder>> folderCallback);

    void subscribeSubFiles(BinderFolder binderFolder, Callback<List<BinderFile>> callback);

    void subscribeSignatureFiles(Callback<List<SignatureFile>> callback);

    void createFolder(String folderName, BinderFolder binderFolder, Callback<BinderFolder> callback);

    void renameFolder(@NonNull BinderFolder binderFolder, String newFolderName, Callback<Void> callback);

    void deleteFolder(@NonNull BinderFolder binderFolder, boolean keepParentsFileList, Callback<Void> callback);

    /**
     * The copyFiles overloads differ in how the target is named and in what comes back. This one
     * takes a UserBinder and completes with the copied files.
     */
    void copyFiles(@NonNull List<BinderFile> srcFiles, UserBinder binder, BinderFolder folder, Callback<List<BinderFile>> callback);

    /**
     * Targets a binder by id and adds new file names plus isHistory and includeAnnotations flags,
     * still completing with a file list.
     */
    void copyFiles(@NonNull List<BinderFile> srcFiles, @NonNull String destBinderId, BinderFolder destFolder, List<String> newFileNames, boolean isHistory, boolean
            includeAnnotations, Callback<List<BinderFile>> callback);

    /**
     * The shortest id-based form completes with Void, so the copies are not handed back to the
     * caller.
     */
    void copyFiles(@NonNull List<BinderFile> srcFiles, @NonNull String destBinderId, BinderFolder destFolder, Callback<Void> callback);

    void renameFile(@NonNull BinderFile binderFile, @NonNull String newFileName, Callback<Void> callback);

    void deleteFiles(@NonNull List<BinderFile> files, Callback<Void> callback);

    void cancelUploadingFile(@NonNull BinderFile file, Callback<Void> callback);

    /**
     * moveFiles takes the destination either as a UserBinder with new names or as a binder id
     * after the folder. moveFile works on a single source and destination file.
     */
    void moveFiles(@NonNull List<BinderFile> srcFiles, @NonNull UserBinder destBinder, BinderFolder destFolder, List<String> newFileNames, Callback<Void> callback);

    void moveFiles(@NonNull List<BinderFile> srcFiles, BinderFolder destFolder, @NonNull String destBinderId, Callback<Void> callback);

    void moveFile(BinderFile destFile, BinderFile sourceFile, Callback<Void> callback);

    /**
     * Four overloads accept a folder, a folder list, a file, or files with pages. All of them
     * answer through OnRequestPublicViewUrlCallback rather than Callback.
     */
    void requestPublicViewUrl(@NonNull final BinderFolder folder, final OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(@NonNull final List<BinderFolder> folders, final OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(@NonNull final BinderFile file, final OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(final List<BinderFile> files, final List<BinderPage> pages, final OnRequestPublicViewUrlCallback callback);

    void emailPublicViewUrl(final List<BinderFolder> binderFolders, final List<BinderFile> binderFiles, final List<BinderPage> binderPages, final List<String>
            emails, final String message, final Callback<Void> callback);

    /**
     * The rotation methods take no callback, so they report no result directly to the caller.
     */
    void rotateFile(@NonNull BinderFile file, long degree);

    void rotatePage(@NonNull BinderPage page, long degree);

    void rotatePages(@NonNull List<BinderPage> page, long degree);

    void createFile(@NonNull List<BinderPage> pages, String fileName, @Nullable BinderFolder folder, Callback<Void> callback);

    /**
     * This is the only method here whose callback is marked non-null; the folder may be null, as
     * it may in createFile.
     */
    void checkFileExists(@NonNull String fileName, @Nullable BinderFolder folder, @NonNull Callback<Boolean> callback);

    void cleanup();

    /**
     * Separate listener for signature files, passed as the third init argument.
     */
    interface OnSignatureFileCallback {
        void onSignatureFilesCreated(List<SignatureFile> binderFiles);

        void onSignatureFilesUpdated(List<SignatureFile> binderFiles);

        void onSignatureFilesDeleted(List<SignatureFile> binderFiles);
    }

    /**
     * Extends OnBinderFilePageCallback, so the listener passed to init must handle folder, file
     * and page events together.
     */
    interface OnBinderFileFolderCallback extends OnBinderFilePageCallback {
        void onBinderFoldersCreated(List<BinderFolder> binderFolders);

        void onBinderFoldersUpdated(List<BinderFolder> binderFolders);

        void onBinderFoldersDeleted(List<BinderFolder> binderFolders);
    }

    /**
     * File and page changes arrive as lists. The two order-change events carry only the affected
     * folder or nothing.
     */
    interface OnBinderFilePageCallback {
        void onBinderFilesCreated(List<BinderFile> binderFiles);

        void onBinderFilesUpdated(List<BinderFile> binderFiles);

        void onBinderFilesDeleted(List<BinderFile> binderFiles);

        void onBinderFileOrderUpdated(BinderFolder binderFolder);

        void onBinderPagesCreated(List<BinderPage> binderPages);

        void onBinderPagesUpdated(List<BinderPage> binderPages);

        void onBinderPagesDeleted(List<BinderPage> binderPages);

        void onBinderPageOrderUpdated();
    }

}
