/*
 * Presents a binder's folders and files for picking, one folder level at a time. initialize must
 * run before onViewCreate: it builds both interactors and stores the binder id that onViewCreate
 * loads. When that load succeeds, the current folder is listed. Every folder, file or page change
 * reported to this presenter lists it again. openFolder and onBack move through the tree by
 * changing currentFolder, and a chosen set of files is posted on the event bus as an ActionEvent.
 */
package com.belrazo.binder.ui.chooser.file;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SelectPagePresenterImpl extends MvpPresenterBase<SelectPageView, BinderObject> implements SelectPagePresenter, BinderFileFolderInteractor.OnBinderFileFolderCallback {

    private final static String TAG = SelectPagePresenterImpl.class.getSimpleName();

    private BinderObject binder;
    private BinderFileFolderInteractor fileFolderInteractor;
    private BinderInteractor binderInteractor;

    private BinderFolder currentFolder = null;
    private String binderId;
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();

    /**
     * Package-private factory, so a subclass in this package can supply a different file/folder
     * interactor.
     */
    BinderFileFolderInteractor createFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void initialize(BinderObject binder) {
        // This presenter is registered as the change callback, so later folder, file and page
        // changes arrive through the on... methods at the end of the class.
        this.binder = binder;
        fileFolderInteractor = createFileFolderInteractor();
        fileFolderInteractor.init(this.binder, this, null);
        binderInteractor = new BinderInteractorImpl();
        this.binderId = binder.getObjectId();
    }

    @Override
    public void cleanup() {
        // Both interactors are released and nulled, and the listing state is reset, so a later
        // initialize starts from an empty state.
        super.cleanup();
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        currentFolder = null;
        binderId = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    @Override
    public void onViewCreate(SelectPageView mvpView) {
        super.onViewCreate(mvpView);
        // Only a successful binder load has an effect here: it triggers the first listing of
        // currentFolder. Every other binder event is ignored.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean needToSendMessage) {
                loadFoldersAndFiles();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String message) {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderMemberTyping(BinderMember binderMember, long timestamp) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> createdMembers) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> updatedMembers) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> deletedMembers) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String message) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Depends on initialize having set binderId and binderInteractor. The listing waits until
        // the load reports success.
        binderInteractor.load(binderId, null);
    }

    @Override
    public void openFolder(BinderFolder folder) {
        // A null folder stands for the top level, which is also the value currentFolder starts
        // with and the value passed to the subscribe calls.
        currentFolder = folder;
        loadFoldersAndFiles();
    }

    @Override
    public boolean onBack() {
        // At the top level (currentFolder null) nothing changes. Otherwise the parent folder is
        // opened and listed.
        if (currentFolder != null) {
            openFolder(currentFolder.getParent());
        }
        // The back press is reported as handled in both cases.
        return true;
    }

    @Override
    public void onFilesSelected(List<DecoratedFile> selectedFiles, Bundle arguments) {
        // arguments must be non-null. A missing "action_id" key reads as 0, following
        // Bundle.getInt. The whole Bundle is attached as the event's tag so receivers can read the
        // other arguments too.
        ActionEvent event = new ActionEvent(selectedFiles, arguments.getInt("action_id"));
        event.setTag(arguments);
        BusProvider.getInstance().post(event);
    }

    private void loadFoldersAndFiles() {
        Log.i(TAG, "getFoldersAndFiles");

        if (mView != null) {
            mView.showProgress();
        }

        // Cleared first so the lists of a previously shown folder are never passed to the view for
        // the new one.
        subFolders.set(null);
        subFiles.set(null);

        // The callbacks store their results in the atomic references shared with the code below.
        // If a subscription fails, only a log entry is written and its reference stays null.
        fileFolderInteractor.subscribeSubFolders(currentFolder, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> result) {
                subFolders.set(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message);
            }
        });
        fileFolderInteractor.subscribeSubFiles(currentFolder, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> result) {
                subFiles.set(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
            }
        });

        // The view receives whatever the two callbacks have stored by the time both subscribe
        // calls return. A list whose callback has not run yet is passed as null.
        if (mView != null) {
            mView.hideProgress();
            mView.setListItems(subFolders.get(), subFiles.get());
        }
    }


    @Override
    public void onBinderFilesCreated(List<BinderFile> createdFiles) {
        // Each change notification from the file/folder interactor, from here to the end of the
        // class, relists the current folder whatever the change was.
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> updatedFiles) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> deletedFiles) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> createdFolders) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> updatedFolders) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> deletedFolders) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> selectedPages) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> updatedPages) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> deleted) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPageOrderUpdated() {
        loadFoldersAndFiles();
    }
}
