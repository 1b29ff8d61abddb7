/*
 * Drives a folder and file chooser for one binder. initialize creates the interactors, and
 * onViewCreate loads the binder; once the load succeeds, it fetches the sub-folders and sub-files
 * of currentFolder through two separate subscriptions. Each result is parked in an
 * AtomicReference, and the view is filled only when both are present, so the two callbacks may
 * arrive in either order. openFolder and onBack change currentFolder and reload, and every file,
 * folder or page change from the file-folder interactor also triggers a full reload. initialize
 * must run before onViewCreate, which uses binderInteractor and binderId.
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

public class SelectFilesPresenterImpl extends MvpPresenterBase<SelectFilesView, BinderObject>
        implements SelectFilesPresenter, BinderFileFolderInteractor.OnBinderFileFolderCallback {

    private static final String logTag = SelectFilesPresenterImpl.class.getSimpleName();
    private BinderFileFolderInteractor fileFolderInteractor;
    private BinderInteractor binderInteractor;
    private BinderObject binder;
    private String binderId;
    /**
     * The folder whose contents are shown; null means the binder's root level.
     */
    private BinderFolder currentFolder = null;
    /**
     * A null value means that list has not yet arrived for the load in progress; showLoadedItems
     * treats both being non-null as the signal that the load is complete.
     */
    private AtomicReference<List<BinderFolder>> folders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> files = new AtomicReference<>();

    /**
     * Passes the sub-folders and files to the view once both have been delivered.
     */
    private void showLoadedItems() {
        List<BinderFolder> loadedFolders = folders.get();
        List<BinderFile> loadedFiles = files.get();
        if (mView != null && loadedFolders != null && loadedFiles != null) {
            mView.hideProgress();
            mView.setListItems(loadedFolders, loadedFiles);
        }
    }

    private void loadFoldersAndFiles() {
        Log.i(logTag, "getFoldersAndFiles");

        if (mView != null) {
            mView.showProgress();
        }

        // Both slots are reset before subscribing, so a list left over from the previous folder
        // can never be paired with a fresh list from the new one.
        folders.set(null);
        files.set(null);

        fileFolderInteractor.subscribeSubFolders(currentFolder,
                new Interactor.Callback<List<BinderFolder>>() {


                    @Override
                    public void onCompleted(List<BinderFolder> binderFolders) {
                        folders.set(binderFolders);
                        showLoadedItems();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // On failure only the spinner is hidden; setListItems is not called, so
                        // the items shown before this load stay on screen.
                        Log.e(logTag, "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMsg);
                        if (mView != null) {
                            mView.hideProgress();
                        }
                    }
                });

        fileFolderInteractor.subscribeSubFiles(currentFolder, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                files.set(binderFiles);
                showLoadedItems();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMsg);
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    /**
     * Package-private factory that initialize uses instead of constructing the interactor
     * directly, so a subclass in this package can return a different implementation.
     */
    BinderFileFolderInteractor createFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void initialize(BinderObject object) {
        binder = object;
        fileFolderInteractor = createFileFolderInteractor();
        // Registers this presenter as the change callback, which is how the onBinderFiles,
        // onBinderFolders and onBinderPages methods below get called.
        fileFolderInteractor.init(binder, this, null);
        binderInteractor = new BinderInteractorImpl();
        // object must be non-null, since its id is read here and later passed to
        // binderInteractor.load.
        binderId = object.getObjectId();
    }

    @Override
    public void cleanup() {
        // Releases both interactors and resets the navigation and loaded state; initialize has to
        // run again before onViewCreate can be used.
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
        folders.set(null);
        files.set(null);
    }

    @Override
    public void onViewCreate(SelectFilesView selectFilesView) {
        super.onViewCreate(selectFilesView);
        // Of all the binder notifications, only a successful load has an effect: it starts the
        // first folder listing. Failures and every other event are ignored.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean hasLoadedAllPages) {
                loadFoldersAndFiles();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {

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
            public void onBinderMemberTyping(BinderMember member, long l) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMsg) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        // The load is started only after init has registered the callback, so the success
        // notification has a listener when it arrives.
        binderInteractor.load(binderId, null);
    }

    @Override
    public void openFolder(BinderFolder folder) {
        // Passing null shows the root level.
        currentFolder = folder;
        loadFoldersAndFiles();
    }

    /**
     * Moves up one level, to the root when the folder has no parent. It always returns true, so
     * back is consumed even at the top.
     */
    @Override
    public boolean onBack() {
        if (currentFolder != null) {
            openFolder(currentFolder.getParent());
        }
        return true;
    }

    @Override
    public void onFilesSelected(List<DecoratedFile> files, Bundle action) {
        // The bundle must be non-null. A missing "action_id" yields 0 through Bundle.getInt, and
        // the same bundle is attached as both the tag and the arguments of the posted event.
        ActionEvent ev = new ActionEvent(files, action.getInt("action_id"));
        ev.setTag(action);
        ev.setArguments(action);
        BusProvider.getInstance().post(ev);
    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> list) {
        // Each change notification discards its argument and re-fetches the whole current folder
        // instead of patching the shown lists.
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder binderFolder) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> list) {
        loadFoldersAndFiles();
    }

    @Override
    public void onBinderPageOrderUpdated() {
        loadFoldersAndFiles();
    }
}
