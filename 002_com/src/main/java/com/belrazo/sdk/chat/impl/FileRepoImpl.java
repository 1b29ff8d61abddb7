/*
 * Exposes a chat's files to the app. Fetch, delete, rename and share each log the request, load
 * the chat's user binder through binderInteractor, and pass control to a per-operation callback
 * class. That class then drives fileFolderInteractor and finally answers the app's ApiCallback.
 * These callbacks read this repo's package-private fields, so the repo and its two interactors are
 * shared by every pending request. setOnChangedListener stores changeCallback, which each
 * operation passes again when it re-initialises the interactor.
 */
package com.belrazo.sdk.chat.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FileRepoImpl implements FileRepo {
    static final String TAG = "FileRepoImpl";

    /**
     * Must be a ChatImpl, because every operation casts it to reach its user binder.
     */
    private final Chat chat;

    /**
     * Interactor and callback handlers
     */
    BinderInteractor binderInteractor;
    /**
     * Re-initialised with the loaded binder at the start of each operation's second stage.
     */
    BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Null until setOnChangedListener is called, and passed to every later init of
     * fileFolderInteractor.
     */
    BinderFileFolderInteractor.OnBinderFileFolderCallback changeCallback;

    public FileRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        fileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * Wraps each BinderFile in a FileImpl and keeps the order; a null list gives an empty list.
     */
    final List<File> wrapBinderFiles(List<BinderFile> binderFileList) {

        List<File> res = new ArrayList<>();
        if (null != binderFileList) {
            for (BinderFile binderObject : binderFileList) {
                res.add(new FileImpl(binderObject));
            }
        }
        return res;
    }

    /**
     * The reverse of wrapBinderFiles: a null list gives an empty list, and every element must be a
     * FileImpl, or reading it in the loop throws ClassCastException.
     */
    final List<BinderFile> unwrapFiles(List<File> list) {

        List<BinderFile> res = new ArrayList<>();
        if (null != list) {
            for (FileImpl f : (List<FileImpl>) (List) list) {
                res.add(f.getBinderFile());
            }
        }
        return res;
    }

    /**
     * The folder must be a FolderImpl (or null for the root), because FetchFilesCallback casts it to reach its
     * BinderFolder.
     */
    @Override
    public void fetchFiles(Folder Folder, @NonNull ApiCallback<List<File>> callback) {

        Log.i(TAG,
                "fetchFiles() called with Folder = {}, callback = {}",
                Folder == null ? null : Folder.getName(),
                callback);
        // Each call asks loadBinder for the binder again; the result arrives in
        // FetchFilesCallback, not here.
        String binderId = ((ChatImpl) chat).getUserBinder().getBinderId();
        UserBinderUtils.loadBinder(binderInteractor,
                binderId,
                new FetchFilesCallback(this, Folder, callback));
    }

    @Override
    public void deleteFiles(List<File> files, @NonNull ApiCallback<Void> callback) {

        // files must not be null, since its size is read for the log.
        Log.i(TAG,
                "deleteFiles() called with file.size = {}, callback = {}",
                files.size(),
                callback);
        String binderId = ((ChatImpl) chat).getUserBinder().getBinderId();
        UserBinderUtils.loadBinder(binderInteractor,
                binderId,
                new DeleteFilesCallback(this, files, callback));
    }

    @Override
    public void renameFile(File file, String newName, @NonNull ApiCallback<Void> callback) {

        Log.i(TAG,
                "renameFile() called with file = {}, newName = {}, callback = {}",
                file.getName(),
                newName,
                callback);
        String binderId = ((ChatImpl) chat).getUserBinder().getBinderId();
        UserBinderUtils.loadBinder(binderInteractor,
                binderId,
                new RenameFileCallback(this, newName, file, callback));
    }

    @Override
    public void shareFiles(List<File> files, @NonNull ApiCallback<ShareData> callback) {

        // A null list is accepted here and logged as size 0.
        Log.i(TAG,
                "shareFiles() called with files size = {}, newName = {}, callback = {}",
                files == null ? 0 : files.size(),
                callback);

        String binderId = ((ChatImpl) chat).getUserBinder().getBinderId();
        UserBinderUtils.loadBinder(binderInteractor,
                binderId,
                new ShareFilesCallback(this, files, callback));
    }

    @Override
    public void setOnChangedListener(@NonNull BaseRepo.OnRepoChangedListener<File> listener) {

        // Binds the interactor to the chat's inner binder right away and keeps the anonymous
        // callback in changeCallback, so later init calls from the operations keep delivering
        // events to this listener. Only file created, updated and deleted events reach the
        // listener, each as a list of FileImpl; folder, page and order events are dropped.
        fileFolderInteractor.init(((ChatImpl) chat).getUserBinder().getInnerBinder(),
                changeCallback = new BinderFileFolderInteractor.OnBinderFileFolderCallback() {

                    @Override
                    public void onBinderFoldersCreated(List<BinderFolder> list) {}

                    @Override
                    public void onBinderFoldersUpdated(List<BinderFolder> list) {}

                    @Override
                    public void onBinderFoldersDeleted(List<BinderFolder> list) {}

                    @Override
                    public void onBinderFilesCreated(List<BinderFile> list) {
                        // The list must not be null here, since its size is logged before it is
                        // wrapped.
                        Log.i(TAG, "onBinderFilesCreated() with size = {}", list.size());
                        listener.onCreated(wrapBinderFiles(list));
                    }

                    @Override
                    public void onBinderFilesUpdated(List<BinderFile> list) {
                        Log.i(TAG, "onBinderFilesUpdated() with size = {}", list.size());
                        listener.onUpdated(wrapBinderFiles(list));
                    }

                    @Override
                    public void onBinderFilesDeleted(List<BinderFile> list) {
                        Log.i(TAG, "onBinderFilesDeleted() with size = {}", list.size());
                        listener.onDeleted(wrapBinderFiles(list));
                    }

                    @Override
                    public void onBinderFileOrderUpdated(BinderFolder binderFolder) {}

                    @Override
                    public void onBinderPagesCreated(List<BinderPage> list) {}

                    @Override
                    public void onBinderPagesUpdated(List<BinderPage> list) {}

                    @Override
                    public void onBinderPagesDeleted(List<BinderPage> list) {}

                    @Override
                    public void onBinderPageOrderUpdated() {}
                },
                null);
    }

    @Override
    public List<File> getList() {
        // The repo holds no list of files; results come only through the fetchFiles callback.
        throw new UnsupportedOperationException("Use API fetchFiles() instead.");
    }

    @Override
    public void cleanup() {

        // The null checks let cleanup run more than once. After this the repo must not be used
        // again, because every operation reads these fields.
        if (null != binderInteractor) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (null != fileFolderInteractor) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }
}
