/*
 * Drives the folder picker for one binder. initialize builds the interactors from the binder
 * object and registers with the event bus. onViewCreate loads the binder and then opens
 * currentFolder, which starts as null. openFolder records the folder, tells the view, and
 * subscribes to the folder's subfolders and files. Two AtomicReferences hold what those callbacks
 * deliver and hand it to the view's setListItems. Folder-creation events are filtered to children
 * of currentFolder before the view adds them. onFolderSelected posts an ActionEvent carrying the
 * binder, the action id and, when a folder is open, that folder.
 */
package com.belrazo.binder.ui.chooser.folder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.parceler.Parcels;

/**
 * Presenter implementation for the folder selector screen, e.g. selecting a folder to move or copy into.
 */

public class SelectFolderPresenterImpl extends MvpPresenterBase<SelectFolderView, BinderObject> implements SelectFolderPresenter, BinderFileFolderInteractor.OnBinderFileFolderCallback {
    private static final String TAG = SelectFolderPresenterImpl.class.getSimpleName();
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Folder being shown; it is the parent for createFolder, the filter for created-folder events,
     * and the folder reported by onFolderSelected.
     */
    private BinderFolder currentFolder;
    /**
     * Latest subfolder and file lists delivered by the subscriptions in openFolder; reset to null
     * each time a folder is opened.
     */
    private AtomicReference<List<BinderFolder>> folders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> files = new AtomicReference<>();
    private BinderInteractor binderInteractor;
    /**
     * Id of the binder to load in onViewCreate, taken from the object given to initialize.
     */
    private String binderId;

    @Override
    public void initialize(BinderObject arg) {
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        // Registers this presenter as the file/folder callback, which is how
        // onBinderFoldersCreated and the other change events reach it.
        fileFolderInteractor.init(arg, this, null);
        BusProvider.getInstance().register(this);
        binderInteractor = new BinderInteractorImpl();
        binderId = arg.getObjectId();
    }

    @Override
    public void cleanup() {
        // Releases both interactors and nulls them; createFolder checks for a null interactor.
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
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(final SelectFolderView view) {
        super.onViewCreate(view);

        // Progress stays up until openFolder hides it after the binder load succeeds.
        mView.showProgress();
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
                // First call passes null, since nothing has been opened yet.
                openFolder(currentFolder);
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {
            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String message) {
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
            }

            @Override
            public void onBinderLoadError(int errorCode, String message) {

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
            public void onBinderMemberTyping(BinderMember member, long time) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Loads after init so the callback above is in place when the result arrives.
        binderInteractor.load(binderId, null);
    }

    @Override
    public void openFolder(BinderFolder folder) {
        // The previous folder is kept for notifyFolderChanged.
        BinderFolder oldFolder = currentFolder;
        currentFolder = folder;
        if (mView != null) {
            mView.navigateTo(folder);
            mView.notifyFolderChanged(oldFolder, folder);
        }

        // Cleared so lists from the previous folder are not shown for the new one.
        folders.set(null);
        files.set(null);
        fileFolderInteractor.subscribeSubFolders(currentFolder, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> binderFolders) {
                folders.set(binderFolders);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        fileFolderInteractor.subscribeSubFiles(currentFolder, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                files.set(binderFiles);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        // Passes whatever the two callbacks have stored by this point; a list not yet delivered is
        // null, which setListItems skips.
        if (mView != null) {
            mView.hideProgress();
            mView.setListItems(folders.get(), files.get());
        }
    }

    @Override
    public void createFolder(String name) {
        if (fileFolderInteractor != null) {
            if (mView != null) {
                mView.showProgress();
            }
            // Creates the folder inside currentFolder. On success, the view's loadFiles opens the
            // new folder, which calls back into openFolder.
            fileFolderInteractor.createFolder(name, currentFolder, new Interactor.Callback<BinderFolder>() {
                @Override
                public void onCompleted(BinderFolder binderFolder) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.loadFiles(binderFolder);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> binderFiles) {

    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> binderFiles) {

    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> binderFiles) {

    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder binderFolder) {

    }

    /**
     * A folder is a child when its parent is the same object as currentFolder or equals it. With
     * currentFolder null, folders whose parent is null match; a null folder never does.
     */
    private boolean isChildOfCurrentFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }
        BinderFolder parent = folder.getParent();
        if (currentFolder == parent) {
            return true;
        }
        if (parent != null && parent.equals(currentFolder)) {
            return true;
        }
        return false;
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> binderFolders) {
        if(binderFolders != null && !binderFolders.isEmpty()){
            //only keep the folders in current view
            Iterator<?> iter = binderFolders.iterator();
            while(iter.hasNext()){
                BinderFolder folder = (BinderFolder)iter.next();
                if(isChildOfCurrentFolder(folder))
                    continue;
                iter.remove();
            }

            if(mView != null){
                mView.notifyFolderItemsAdded(binderFolders);
            }
        }
    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> binderFolders) {

    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> binderFolders) {

    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> binderPages) {

    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> binderPages) {

    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> binderPages) {

    }

    @Override
    public void onBinderPageOrderUpdated() {

    }

    @Override
    public void onFolderSelected(UserBinder binder, Bundle bundle) {
        // The action id comes from the "action_id" key, and the same bundle, the fragment's
        // arguments, is attached to the event.
        ActionEvent event = new ActionEvent(binder, bundle.getInt("action_id"));
        if (currentFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(currentFolder);
            // Stored under "BinderFolderVO"; absent when no folder is open, so receivers must
            // handle that case.
            bundle.putParcelable("BinderFolderVO", Parcels.wrap(binderFolderVO));
        }
        event.setArguments(bundle);
        // Delivered through the event bus to whatever subscribes to ActionEvent.
        BusProvider.getInstance().post(event);
    }

}
