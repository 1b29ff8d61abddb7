/*
 * Gives a chat's folders a callback-based API for fetching, deleting, renaming and sharing them,
 * plus change notifications. Each operation first loads the chat's user binder through
 * binderInteractor. It then passes control to a per-operation callback class, which re-binds
 * binderFileFolderInteractor to that binder and makes the actual request. The two interactors and
 * folderCallback are package-private so that these callback classes can reach them.
 * setOnChangedListener stores folderCallback, and every later operation passes it back to init, so
 * change events keep reaching the listener.
 */
package com.belrazo.sdk.chat.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FolderRepoImpl implements FolderRepo {
    /**
     * Shared with the package's folder callback classes, so all of their log lines carry the same
     * tag.
     */
    static final String TAG = "FolderRepoImpl";

    private final Chat chat;
    BinderFileFolderInteractor binderFileFolderInteractor;
    BinderInteractor binderInteractor;
    /**
     * Assigned in setOnChangedListener; until then the callback classes pass null to init.
     */
    BinderFileFolderInteractor.OnBinderFileFolderCallback folderCallback;

    /**
     * The chat is later cast to ChatImpl in every operation, so a Chat of another class fails
     * there rather than here.
     */
    public FolderRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * Returns a new list in the input's order; a null input gives an empty list, never null.
     */
    final List<Folder> toFolders(List<BinderFolder> binderFoldersList) {
        List<Folder> list = new ArrayList<Folder>();
        if (binderFoldersList != null) {
            for (BinderFolder binderFolder : binderFoldersList) {
                list.add(new FolderImpl(binderFolder));
            }
        }
        return list;
    }

    /**
     * Reverses toFolders; a null input gives an empty list.
     */
    final List<BinderFolder> toBinderFolders(List<Folder> list) {
        List<BinderFolder> binderFoldersList = new ArrayList<BinderFolder>();
        if (list != null) {
            // The raw cast is unchecked, so an element that is not a FolderImpl throws
            // ClassCastException only when the loop reaches it.
            for (FolderImpl folder : (List<FolderImpl>) (List) list) {
                binderFoldersList.add(folder.getBinderFolder());
            }
        }
        return binderFoldersList;
    }

    @Override
    public void fetchFolders(Folder folder, @NonNull ApiCallback<List<Folder>> apiCallback) {
        Log.i(TAG, "fetchFolders() called with Folder = (), callback = {}", folder == null ? null : folder.getName(), apiCallback);
        // A null folder is allowed here and means the root; FetchFoldersCallback passes null on to
        // subscribeSubFolders.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(),
                new FetchFoldersCallback(this, folder, apiCallback));
    }

    @Override
    public void deleteFolder(Folder folder, @NonNull ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteFolders() called with file = {}, callback = {}", folder, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(),
                new DeleteFolderCallback(this, folder, apiCallback));
    }

    @Override
    public void renameFolder(Folder folder, String newName, @NonNull ApiCallback<Void> apiCallback) {
        // Unlike fetchFolders, this dereferences folder right away, so a null folder throws before
        // any binder is loaded.
        Log.i(TAG, "renameFolder() called with folder = {}, newName = {}, callback = {}", folder.getName(), newName, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(),
                new RenameFolderCallback(this, folder, newName, apiCallback));
    }

    @Override
    public void shareFolders(List<Folder> folders, @NonNull ApiCallback<ShareData> apiCallback) {
        Log.i(TAG, "shareFolders() called with folders size = {}, newName = {}, callback = {}", folders == null ? 0 : folders.size(), apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(),
                new ShareFoldersCallback(this, folders, apiCallback));
    }

    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<Folder> listener) {
        // This binds to the chat's inner binder directly, without loading it first. The same
        // callback object is kept in folderCallback for later re-init calls.
        binderFileFolderInteractor.init(((ChatImpl) chat).getUserBinder().getInnerBinder(), folderCallback = new BinderFileFolderInteractor.OnBinderFileFolderCallback() {
            @Override
            public void onBinderFoldersCreated(List<BinderFolder> folders) {
                Log.i(TAG, "onBinderFoldersCreated() with size = {}", folders.size());
                // Each event list is wrapped with toFolders, so the listener sees FolderImpl
                // objects rather than BinderFolder entities.
                listener.onCreated(toFolders(folders));
            }

            @Override
            public void onBinderFoldersUpdated(List<BinderFolder> folders) {
                Log.i(TAG, "onBinderFoldersUpdated() with size = {}", folders.size());
                listener.onUpdated(toFolders(folders));
            }

            @Override
            public void onBinderFoldersDeleted(List<BinderFolder> folders) {
                Log.i(TAG, "onBinderFoldersDeleted() with size = {}", folders.size());
                listener.onDeleted(toFolders(folders));
            }

            // Only folder events reach the listener; the file, page and order callbacks below do
            // nothing.
            @Override
            public void onBinderFilesCreated(List<BinderFile> files) {

            }

            @Override
            public void onBinderFilesUpdated(List<BinderFile> files) {

            }

            @Override
            public void onBinderFilesDeleted(List<BinderFile> files) {

            }

            @Override
            public void onBinderFileOrderUpdated(BinderFolder folder) {

            }

            @Override
            public void onBinderPagesCreated(List<BinderPage> pages) {

            }

            @Override
            public void onBinderPagesUpdated(List<BinderPage> pages) {

            }

            @Override
            public void onBinderPagesDeleted(List<BinderPage> pages) {

            }

            @Override
            public void onBinderPageOrderUpdated() {

            }
        }, null);
    }

    @Override
    public List<Folder> getList() {
        // The repo keeps no local folder list, so callers must use the async fetch.
        throw new UnsupportedOperationException("Use API fetchFolders() instead.");
    }

    @Override
    public void cleanup() {
        // Each interactor is cleaned up and then set to null, so a second call finds both fields
        // null and does nothing.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }

}
