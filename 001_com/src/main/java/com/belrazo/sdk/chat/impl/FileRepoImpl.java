/*
 * Exposes the files of one chat's user binder through the FileRepo API by adapting binder-level
 * file operations. Each async operation first loads the binder with UserBinderUtils.loadBinder.
 * Once that succeeds, it re-initialises the shared file/folder interactor with the loaded binder
 * and the stored change callback, then issues its request. Results come back as FileImpl wrappers
 * around BinderFile entities, and engine error codes are mapped to SDK codes. setOnChangedListener
 * stores the callback that later init calls reuse, and cleanup releases both interactors, after
 * which no operation can run.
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
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The chat must be a ChatImpl, and every File or Folder passed in must be a FileImpl or
 * FolderImpl, because the methods cast them to reach the underlying binder entities.
 */
public class FileRepoImpl implements FileRepo {
    private final static String logTag = FileRepoImpl.class.getSimpleName();
    private final Chat chat;
    private BinderInteractor binderInteractor;
    private BinderFileFolderInteractor binderFileFolderInteractor;
    /**
     * Passed to every init call; it stays null until setOnChangedListener runs, so operations
     * started before then initialise the interactor with a null change callback.
     */
    private BinderFileFolderInteractor.OnBinderFileFolderCallback changeCallback;

    /**
     * The constructor does not call init; the file interactor is first initialised later, by an
     * operation or by setOnChangedListener.
     */
    public FileRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    @Override
    public void fetchFiles(final Folder folder, @NonNull final ApiCallback<List<File>> apiCallback) {
        // folder.getName() is read here, so folder must be non-null.
        Log.i(logTag, "fetchFiles() called with Folder = {}, callback = {}", folder.getName(), apiCallback);

        // The file lookup only starts in onCompleted, once the binder is loaded and
        // binderInteractor.getBinder() can supply it.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {

            @Override
            public void onCompleted(BinderObject objResult) {
                // Re-initialising on every call ties the interactor to the freshly loaded binder
                // and attaches whatever change callback is current at this moment.
                binderFileFolderInteractor.init(binderInteractor.getBinder(), changeCallback, null);
                // The folder must be a FolderImpl so its BinderFolder can be handed to the
                // subscription.
                binderFileFolderInteractor.subscribeSubFiles(((FolderImpl) folder).getBinderFolder(), new Interactor.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> response) {
                        Log.i(logTag, "fetchFiles success with file size = {}", response.size());
                        // toFileList wraps each BinderFile in a new FileImpl before the caller
                        // sees it.
                        apiCallback.onCompleted(toFileList(response));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "fetchFiles() failed with errorCode={}, message={}", errorCode, message);
                        // The code is converted first because the SDK message is derived from the
                        // converted code; the engine's own message is only logged, never passed
                        // on.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "fetchFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                // Binder-load failures go through the same code-then-message conversion, so
                // callers see one error shape whichever stage failed.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void deleteFiles(final List<File> files, @NonNull final ApiCallback<Void> apiCallback) {
        // files.size() is logged here, so files must be non-null even though toBinderFileList
        // would accept null.
        Log.i(logTag, "deleteFiles() called with file.size = {}, callback = {}", files.size(), apiCallback);

        /**
         * We need to call "loadBinder" API to ensure the binder was already loaded
         * so that "deleteFiles" can work as expected.
         */
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {

            @Override
            public void onCompleted(BinderObject objResult) {
                Log.i(logTag, "deleteFiles() and loadBinder() success!");
                // Same init as in fetchFiles: the loaded binder plus the current change callback.
                binderFileFolderInteractor.init(binderInteractor.getBinder(), changeCallback, null);
                // Each File must be a FileImpl; toBinderFileList unwraps them to their BinderFile
                // before the delete request.
                binderFileFolderInteractor.deleteFiles(toBinderFileList(files), new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "deleteFiles() success!");
                        // The delete yields no payload, so success is reported with null.
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "deleteFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void renameFile(final File file, final String newName, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "renameFile() called with file = {}, newName = {}, callback = {}", file.getName(), newName, apiCallback);

        // Same load-then-init sequence as the other operations; the FileImpl cast that reaches the
        // BinderFile only happens after the load succeeds.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {

            @Override
            public void onCompleted(final BinderObject objResult) {
                Log.i(logTag, "renameFile() and loadBinder() success!");
                final String name;
                final BinderFile binderFile = ((FileImpl) file).getBinderFile();

                // The existing extension is re-appended so callers pass a bare name: newName
                // "report" with extension "pdf" becomes "report.pdf", and "report.pdf" would
                // become "report.pdf.pdf". StringUtils.isEmpty treats a null or empty extension
                // alike, leaving "report" unchanged.
                if (!StringUtils.isEmpty(binderFile.getExtension())) {
                    name = newName + "." + binderFile.getExtension();
                } else {
                    name = newName;
                }

                binderFileFolderInteractor.init(binderInteractor.getBinder(), changeCallback, null);
                // The interactor receives the full name with the extension, while the success log
                // below shows only newName.
                binderFileFolderInteractor.renameFile(binderFile, name, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "renameFile() success with name = {}", newName);
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(logTag, "renameFile() failed with errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }

                });
            }


            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "renameFile() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void shareFiles(final List<File> files, @NonNull final ApiCallback<ShareData> apiCallback) {
        // Unlike deleteFiles, a null files list is tolerated here: it is logged as size 0 and
        // toBinderFileList turns it into an empty list.
        Log.i(logTag, "shareFiles() called with files size = {}, newName = {}, callback = {}", files == null ? 0 : files.size(), apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<BinderObject>() {

            @Override
            public void onCompleted(BinderObject objResult) {
                Log.i(logTag, "shareFiles() and loadBinder() success!");
                binderFileFolderInteractor.init(binderInteractor.getBinder(), changeCallback, null);
                // The second argument is passed as null. On success, only the picture URL and
                // download URL are packed into ShareData; the view URL is dropped.
                binderFileFolderInteractor.requestPublicViewUrl(toBinderFileList(files), null,
                        new OnRequestPublicViewUrlCallback() {
                            @Override
                            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                                Log.i(logTag, "shareFiles() done with download url = {}", downloadUrl);
                                apiCallback.onCompleted(new ShareData(pictureUrl, downloadUrl));
                            }

                            @Override
                            public void onRequestPublicViewUrlFailed(int errorCode, String message) {
                                Log.e(logTag, "shareFiles requestPublicViewUrl(), code={}, message={}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "shareFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMsg);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Builds a callback that forwards only file created, updated and deleted events, each
     * converted to a FileImpl list; folder, page and ordering events are ignored. Operations read
     * changeCallback when they run, so only calls made after this one pass the new listener to
     * init.
     */
    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<File> listener) {
        changeCallback = new BinderFileFolderInteractor.OnBinderFileFolderCallback() {
            @Override
            public void onBinderFoldersCreated(List<BinderFolder> binderFolderList) {
                // Nothing to do.
            }

            @Override
            public void onBinderFoldersUpdated(List<BinderFolder> binderFolderList) {
                // Nothing to do.
            }

            @Override
            public void onBinderFoldersDeleted(List<BinderFolder> binderFolderList) {
                // Nothing to do.
            }

            @Override
            public void onBinderFilesCreated(List<BinderFile> files) {
                Log.i(logTag, "onBinderFilesCreated() with size = {}", files.size());
                listener.onCreated(toFileList(files));
            }

            @Override
            public void onBinderFilesUpdated(List<BinderFile> files) {
                Log.i(logTag, "onBinderFilesUpdated() with size = {}", files.size());
                listener.onUpdated(toFileList(files));
            }

            @Override
            public void onBinderFilesDeleted(List<BinderFile> files) {
                Log.i(logTag, "onBinderFilesDeleted() with size = {}", files.size());
                listener.onDeleted(toFileList(files));
            }

            @Override
            public void onBinderFileOrderUpdated(BinderFolder folder) {
                // Nothing to do
            }

            @Override
            public void onBinderPagesCreated(List<BinderPage> pages) {
                // Nothing to do
            }

            @Override
            public void onBinderPagesUpdated(List<BinderPage> pages) {
                // Nothing to do
            }

            @Override
            public void onBinderPagesDeleted(List<BinderPage> pages) {
                // Nothing to do
            }

            @Override
            public void onBinderPageOrderUpdated() {
                // Nothing to do
            }
        };
        // This init uses the chat's inner binder directly rather than
        // binderInteractor.getBinder(), so it needs no prior loadBinder call.
        binderFileFolderInteractor.init(((ChatImpl) chat).getUserBinder().getInnerBinder(), changeCallback, null);
    }

    /**
     * Must use the AsyncAPI - fetchFiles
     */
    @Override
    public List<File> getList() {
        throw new UnsupportedOperationException("Use API fetchFiles() instead.");
    }

    /**
     * Each interactor is cleaned up once and then nulled, so a second call does nothing. The async
     * methods dereference these fields, so none of them may be called after cleanup.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }

    /**
     * Returns a fresh list that is never null: a null input gives an empty list, and each
     * BinderFile gets a new FileImpl, so wrappers are not shared between calls.
     */
    private List<File> toFileList(List<BinderFile> files) {
        List<File> fileList = new ArrayList<>();

        if (files != null) {
            for (BinderFile bf : files) {
                File file = new FileImpl(bf);
                fileList.add(file);
            }
        }

        return fileList;
    }

    /**
     * Inverse of toFileList, also returning an empty list for null input; any File that is not a
     * FileImpl fails the cast with ClassCastException.
     */
    private List<BinderFile> toBinderFileList(List<File> files) {
        List<BinderFile> fileList = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                fileList.add(((FileImpl) file).getBinderFile());
            }
        }

        return fileList;
    }
}
