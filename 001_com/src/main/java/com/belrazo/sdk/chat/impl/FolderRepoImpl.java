/*
 * Exposes folder operations on a chat's binder through asynchronous callbacks. Each of
 * fetchFolders, deleteFolder, renameFolder and shareFolders first loads the chat's user binder
 * through binderInteractor. It then re-initialises the shared fileFolderInteractor with that
 * binder and the stored folderCallback, sends its request, and reports the outcome to the caller's
 * ApiCallback. setOnChangedListener stores the folder change callback in folderCallback, so
 * calling it first lets later re-initialisations keep forwarding folder create, update and delete
 * events. Results are wrapped as FolderImpl objects, and cleanup releases both interactors.
 */
package com.belrazo.sdk.chat.impl;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FolderRepoImpl implements FolderRepo {
    private static final String LOG_TAG = FolderRepoImpl.class.getSimpleName();

    private final Chat chat;

    private BinderInteractor binderInteractor;
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Null until setOnChangedListener runs; all four operations pass it to
     * fileFolderInteractor.init, so change events reach a listener only if it was registered
     * beforehand.
     */
    private BinderFileFolderInteractor.OnBinderFileFolderCallback folderCallback;

    /**
     * Both interactors come from the shared InteractorFactory and live until cleanup; chat must be
     * a ChatImpl, since every operation casts it to reach the user binder.
     */
    public FolderRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        fileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    @Override
    public List<Folder> getList() {
        // Always throws UnsupportedOperationException; folder lists are only delivered
        // asynchronously through fetchFolders.
        throw new UnsupportedOperationException("Use API fetchFolders() instead.");
    }

    @Override
    public void fetchFolders(final Folder folder, @NonNull final ApiCallback<List<Folder>> apiCallback) {
        // folder is dereferenced here for logging, so a null folder throws before the binder is
        // loaded.
        Log.i(LOG_TAG, "fetchFolders() called with Folder = (), callback = {}", folder.getName(), apiCallback);
        // The binder is loaded by the chat's binder id before any folder call; if loading fails
        // the subfolder request is never made and only the outer onError reports.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                // Re-initialises the shared interactor with the freshly loaded binder, keeping
                // whatever folderCallback is currently stored (null if no listener was set).
                fileFolderInteractor.init(binderInteractor.getBinder(), folderCallback, null);
                // folder must be a FolderImpl; its underlying BinderFolder is the parent whose
                // subfolders are subscribed.
                fileFolderInteractor.subscribeSubFolders(((FolderImpl) folder).getBinderFolder(), new Interactor.Callback<List<BinderFolder>>() {
                    @Override
                    public void onCompleted(List<BinderFolder> binderFileList) {
                        Log.i(LOG_TAG, "fetchFolders() success with file size = {}", binderFileList.size());
                        // Each BinderFolder becomes a FolderImpl in the same order; for example
                        // two subfolders yield a list of two folders.
                        apiCallback.onCompleted(toFolders(binderFileList));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(LOG_TAG, "fetchFolders() failed, errorCode={}, message={}", errorCode, errorMsg);
                        // The interactor's code is mapped to an SDK code and the message is
                        // derived from that mapped code; errorMsg itself is only logged.
                        int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "fetchFolders() loadBinder() failed, errorCode={}, message={}", errorCode, errorMsg);
                // Same mapping as the inner failure, so callers receive SDK codes whichever step
                // fails.
                int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                apiCallback.onError(sdkErrCode, sdkErrMsg);
            }
        });
    }

    @Override
    public void deleteFolder(final Folder folder, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(LOG_TAG, "deleteFolders() called with file = {}, callback = {}", folder, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(LOG_TAG, "deleteFolders() and loadBinder() success!");
                fileFolderInteractor.init(binderInteractor.getBinder(), folderCallback, null);
                // folder must be a FolderImpl; its BinderFolder is the one handed to the
                // interactor for deletion.
                fileFolderInteractor.deleteFolder(((FolderImpl) folder).getBinderFolder(), true, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(LOG_TAG, "deleteFolders() success!");
                        // The callback carries no payload, so success is signalled with null.
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(LOG_TAG, "deleteFolders(), errorCode={}, message={}",
                                errorCode, errorMsg);
                        apiCallback.onError(errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "deleteFolders() and loadBinder() failed with errorCode={}, message={}",
                        errorCode, errorMsg);
                int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                apiCallback.onError(sdkErrCode, sdkErrMsg);
            }
        });
    }

    @Override
    public void renameFolder(final Folder folder, final String newName, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(LOG_TAG, "renameFolder() called with folder = {}, newName = {}, callback = {}",
                folder.getName(), newName, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(LOG_TAG, "renameFolder() and loadBinder() success!");
                // The BinderFolder is taken before init; a folder that is not a FolderImpl fails
                // here with a ClassCastException inside the load callback.
                BinderFolder bFolder = ((FolderImpl) folder).getBinderFolder();
                fileFolderInteractor.init(binderInteractor.getBinder(), folderCallback, null);
                fileFolderInteractor.renameFolder(bFolder, newName, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        // newName is final so this anonymous callback can log the applied name.
                        Log.i(LOG_TAG, "renameFolder() success with name = {}", newName);
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(LOG_TAG, "renameFolder() failed with errorCode={}, message={}",
                                errorCode, errorMsg);
                        int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "renameFolder() and loadBinder() failed with errorCode={}, message={}",
                        errorCode, errorMsg);
                int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                apiCallback.onError(sdkErrCode, sdkErrMsg);
            }
        });
    }

    @Override
    public void shareFolders(final List<Folder> folders,
                           @NonNull final ApiCallback<ShareData> apiCallback) {
        // folders may be null; the log counts it as 0 and toBinderFolders turns it into an empty
        // list.
        Log.i(LOG_TAG, "shareFolders() called with folders size = {}, newName = {}, callback = {}",
                folders == null ? 0 : folders.size(), apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                Log.i(LOG_TAG, "shareFiles() and loadBinder() success!");
                fileFolderInteractor.init(binderInteractor.getBinder(), folderCallback, null);
                // All selected folders go into one request, which answers with a single set of
                // public URLs.
                fileFolderInteractor.requestPublicViewUrl(toBinderFolders(folders),
                        new OnRequestPublicViewUrlCallback() {
                            @Override
                            public void onRequestPublicViewUrlSuccess(String url, String previewUrl, String downloadUrl) {
                                Log.i(LOG_TAG, "shareFiles() done with download url = {}", downloadUrl);
                                // Only previewUrl and downloadUrl are kept in ShareData; url is
                                // not passed on.
                                apiCallback.onCompleted(new ShareData(previewUrl, downloadUrl));
                            }

                            @Override
                            public void onRequestPublicViewUrlFailed(int i, String s) {
                                Log.e(LOG_TAG, "shareFiles requestPublicViewUrl(), code={}, message={}",
                                        i, s);
                                // Mapped SDK code and its own message; s is only logged.
                                int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                                apiCallback.onError(sdkErrCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode));
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "shareFolders() and loadBinder() failed with errorCode={}, message={}",
                        errorCode, errorMsg);
                int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                apiCallback.onError(sdkErrCode, sdkErrMsg);
            }
        });
    }

    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<Folder> listener) {
        // Assigning folderCallback inline both stores the wrapper for later re-initialisations and
        // installs it now, on the chat's inner binder rather than one obtained through loadBinder.
        fileFolderInteractor.init(((ChatImpl) chat).getUserBinder().getInnerBinder(), folderCallback = new BinderFileFolderInteractor.OnBinderFileFolderCallback() {
            @Override
            public void onBinderFoldersCreated(List<BinderFolder> files) {
                Log.i(LOG_TAG, "onBinderFoldersCreated() with size = {}", files.size());
                // Folder lists are converted with toFolders, so a null list reaches the listener
                // as an empty list.
                listener.onCreated(toFolders(files));
            }

            @Override
            public void onBinderFoldersUpdated(List<BinderFolder> files) {
                Log.i(LOG_TAG, "onBinderFoldersUpdated() with size = {}", files.size());
                listener.onUpdated(toFolders(files));
            }

            @Override
            public void onBinderFoldersDeleted(List<BinderFolder> files) {
                Log.i(LOG_TAG, "onBinderFoldersDeleted() with size = {}", files.size());
                listener.onDeleted(toFolders(files));
            }

            // File, page and order events are accepted but have no effect; only the three folder
            // events reach the listener.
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
    public void cleanup() {
        // Each interactor is cleaned once and then nulled, so a second cleanup does nothing; the
        // repo cannot run operations afterwards because they use these fields.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    /**
     * Null input yields an empty list, never null; otherwise one new FolderImpl per entry in input
     * order, e.g. [a, b] gives [FolderImpl(a), FolderImpl(b)].
     */
    private List<Folder> toFolders(List<BinderFolder> binderFiles) {
        List<Folder> files = new ArrayList<>();
        if (binderFiles != null) {
            for (BinderFolder entity : binderFiles) {
                FolderImpl file = new FolderImpl(entity);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Reverse of toFolders: null gives an empty list, and every element must be a FolderImpl or
     * the cast throws.
     */
    private List<BinderFolder> toBinderFolders(List<Folder> folders) {
        List<BinderFolder> binderFolders = new ArrayList<>();
        if(folders != null) {
            for(Folder folder : folders) {
                binderFolders.add(((FolderImpl)folder).getBinderFolder());
            }
        }
        return binderFolders;
    }
}
