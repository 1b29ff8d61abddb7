/*
 * Callbacks through which a files presenter drives its view: replacing the whole folder and file
 * listing, patching it with added, updated or deleted folders, files and pages, and reporting the
 * outcome of copy, move, public-URL and download-URL requests. Further callbacks refresh members
 * and bots, update views after a role change, and show error or alert messages.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface FilesView extends MvpView {

    /**
     * Replaces the displayed contents in one call, while the notify methods below patch the list
     * already shown.
     */
    void setListItems(List<BinderFolder> folders, List<BinderFile> files, boolean canShare, boolean ordering, long microapps);

    void navigateTo(BinderFolder binderFolder);

    void notifyFolderItemsAdded(List<BinderFolder> binderFolders);

    /**
     * Carries both the old and the new folder so the view can find and replace the entry.
     */
    void notifyFolderChanged(BinderFolder oldFolder, BinderFolder newFolder);

    void notifyFolderItemsUpdated(List<BinderFolder> binderFolders);

    void notifyFolderItemsDeleted(List<BinderFolder> binderFolders);

    void notifyFilesItemsAdded(List<BinderFile> files);

    void notifyFilesItemsDeleted(List<BinderFile> files);

    void notifyFilesItemsUpdated(List<BinderFile> files);

    void notifyPagesItemsDeleted(List<BinderPage> pages);

    void notifyFilesOrderUpdated();

    /**
     * Copy and move success both receive the destination binder, while failure carries no details.
     */
    void onFileCopySuccess(UserBinder desBinder);

    void onFileCopyFailed();

    void onFileMoveSuccess(UserBinder desBinder);

    void onFileMoveFailed();

    void cancelButtonPressed();

    void addPageButtonClicked();

    void showFooter(boolean isPanelsEnabled);

    void beforeFolderOpened(BinderFolder newFolder);

    void showGenericError();

    <T> void onFileFolderRequestPublicViewUrlSuccess(T t, String publicUrl, String mime, String documentName);

    <T> void onFileFolderRequestPublicViewUrlFailed(T t, int errorCode, String errorMessage);

    /**
     * Success is matched by request ID, while failure carries an error code and a name instead.
     */
    void onRequestDownloadUrlSuccess(String requestId, String downloadUrl);

    void onRequestDownloadUrlFailed(int errorCode, String name);

    void showFileWasDeletedError();

    void onSignatureFilesDeleted(List<SignatureFile> files);

    void updateViewsAfterRoleChange();

    void reloadBinderMembers(List<BinderMember> members);

    void reloadBots(List<Bot> bots);

    void showFolderDeleteAlertMsg();
}
