package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface FilesPresenter extends MvpPresenter<FilesView, BinderObject> {

    void addTodoItem(String todo, List<String> assignees, Interactor.Callback<BinderTodo> callback);

    void addTodoAttachments(BinderTodo todo, List<EntityBase> newItems);

    /**
     * Open a binder folder to show its subitem
     */
    void openFolder(BinderFolder folder);

    void createFolder(String folderName);

    void deleteFolder(BinderFolder binderFolder);

    void deleteFiles(List<BinderFile> files);

    void reloadCurrentFolder();

    void backToParentFolder();

    void renameFile(BinderFile binderFile, String name);

    void renameFolder(BinderFolder binderFolder, String folderName);

    void shareFolder(BinderFolder binderFolder);

    void shareFile(BinderFile binderFile);

    void shareFiles(List<BinderFile> binderFiles);

    void sharePages(List<BinderPage> binderPages);

    void rotateFile(BinderFile binderFile);

    void rotatePages(List<BinderPage> pages);

    void rotateFiles(List<BinderFile> files);

    void setCopiedFiles(List<BinderFile> files);

    void setMovedFiles(List<BinderFile> files);

    /**
     * The permission listener's download callback calls this overload for one resource and the
     * next overload for a list of pages with its rotated flag.
     */
    void requestDownloadUrl(String requestId, BinderResource resource);

    void requestDownloadUrl(String requestId, List<BinderPage> pages, boolean rotated);

    /**
     * Both share handlers return a boolean result to the caller.
     */
    boolean handleShareResource(String targetBinderID, String binderName, String comment);

    boolean handleShareResourceFailed(int errorCode, String requestId);

    /**
     * This and the other boolean queries below report rights or options for the current user or
     * binder.
     */
    boolean canWrite();

    void cancelUploadingFile(BinderFile binderFile);

    boolean hasSocialUser();

    void declineSign(SignatureFile file, String reason);

    boolean hasShareOption();

    boolean isDelegateOrOwner();

    boolean hasCopyMoveToAnotherBinder();

    boolean ownerHasDelegate();
}
