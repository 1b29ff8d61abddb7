/*
 * Presents one binder as a folder tree: it loads the binder, tracks the folder on screen, and
 * hands folder, file and signature-file lists to the view. Calls must run in order: initialize,
 * then onViewCreate, with cleanup at the end. initialize creates the long-lived interactors and
 * registers on the Otto bus. onViewCreate starts the load, and a successful load opens the root.
 * Subscription callbacks write into atomic list references that openFolder reads. Change events
 * from the long-lived interactor are filtered to the current folder before they reach the view.
 * Share, copy and move actions keep their targets in fields until a later bus event or callback
 * uses them.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.util.LocalBoardUtils;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.ShareResourceCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.parceler.Parcels;

public class FilesPresenterImpl extends MvpPresenterBase<FilesView, BinderObject> implements FilesPresenter, PageElementsDataProvider, FilesDataProvider, BinderFileFolderInteractor.OnBinderFileFolderCallback, BinderFileFolderInteractor.OnSignatureFileCallback {
    static final String TAG = FilesPresenterImpl.class.getSimpleName();
    /**
     * binder, view, currentFolder and binderInteractor are package-private so the callback classes
     * in this package can read them directly.
     */
    BinderObject binder;
    /**
     * Null before onViewCreate and after onViewDestroy, which is why callbacks test it before
     * calling into the view.
     */
    FilesView view;

    private String objectId;
    /**
     * Null stands for the binder root. openFolder replaces it and cleanup resets it.
     */
    BinderFolder currentFolder;
    /**
     * Staged by the view before a target binder is picked. They are used and then cleared by
     * copyFilesTo or moveFilesTo when the matching bus event arrives.
     */
    private List<BinderFile> copiedFiles;
    private List<BinderFile> movedFiles;

    /**
     * What the last successful folder, file or page share covered. Each share clears all three and
     * fills one. The email-invite event sends them and empties them again.
     */
    private List<BinderFile> sharedFiles = new ArrayList<>();
    private List<BinderFolder> sharedFolders = new ArrayList<>();
    private List<BinderPage> sharedPages = new ArrayList<>();

    private BinderFileFolderInteractor fileFolderInteractor;
    BinderInteractor binderInteractor;

    /**
     * Latest lists delivered by subscriptions. Atomic references let callbacks store them while
     * openFolder and getPageElements read them.
     */
    private AtomicReference<List<BinderPageElement>> pageElements = new AtomicReference<>();
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();
    /**
     * Root-level signature summary. openFolder resets these and recomputes them only when it opens
     * the root, then passes them to setListItems.
     */
    private boolean hasUnsignedFiles;
    private boolean hasPendingSignature;
    private long latestSignTime;
    /**
     * Converted PDF of the signature file last shared through shareFile. The invite event with
     * flag 2 emails it and then clears it.
     */
    private BinderResource convertedPdf;
    /**
     * Set once the local-board sync has been started, so createFolder does not start it a second
     * time.
     */
    private boolean localBoardSynced;
    /**
     * Written by OwnerCapCallback from the owner-capability response and returned by
     * ownerHasDelegate.
     */
    boolean boardOwnerHasDelegate;
    /**
     * Tag map from the same response. hasCopyMoveToAnotherBinder and hasShareOption read it, and
     * it stays null until that response arrives.
     */
    Map<String, String> tags;

    @Override
    public BinderFolder getCurrentFolder() {
        return currentFolder;
    }

    @Override
    public void initialize(BinderObject binder) {
        // Registration lets onSubscribeEvent receive ActionEvents until cleanup unregisters.
        BusProvider.getInstance().register(this);
        this.binder = binder;
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        // This presenter is passed as both the file/folder listener and the signature-file
        // listener, so change events from this interactor arrive in the onBinder and
        // onSignatureFiles methods below.
        fileFolderInteractor.init(binder, this, this);
        // Created here but only initialized in onViewCreate, where it gets its load callback.
        binderInteractor = new BinderInteractorImpl();
        this.objectId = binder.getObjectId();
    }

    /**
     * Only stages the files; the copy runs when the copy-to event arrives on the bus.
     */
    @Override
    public void setCopiedFiles(List<BinderFile> copiedFiles) {
        this.copiedFiles = copiedFiles;
    }

    /**
     * Only stages the files; the move runs when the move-to event arrives on the bus.
     */
    @Override
    public void setMovedFiles(List<BinderFile> movedFiles) {
        this.movedFiles = movedFiles;
    }

    @Override
    public void cleanup() {
        // The null checks let cleanup run more than once. Each interactor is cleaned up before its
        // reference is dropped.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        currentFolder = null;
        objectId = null;
        subFolders.set(null);
        subFiles.set(null);
        copiedFiles = null;
        movedFiles = null;
        sharedFiles = null;
        sharedPages = null;
        sharedFolders = null;
        pageElements.set(null);
        localBoardSynced = false;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(FilesView filesView) {
        view = filesView;
        // Progress stays up until the load succeeds and openFolder hides it.
        view.showProgress();
        // Depends on initialize having created binderInteractor and set objectId. Load success is
        // handled by BinderLoadCallback.
        binderInteractor.init(new BinderLoadCallback(this));
        binderInteractor.load(objectId, null);
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void createFolder(String folderName) {
        // For a local binder, the first call syncs it to the server instead of creating the
        // folder. The folder name then travels through SyncLocalBoardCallback and the
        // switch-binder event it leads to. After the flag is set, a binder that still reports
        // itself local takes neither branch.
        if (!localBoardSynced && binder.isLocal()) {
            LocalBoardUtils.syncLocalBoard(binder.getObjectId(), new SyncLocalBoardCallback(this, folderName));
            localBoardSynced = true;
        } else if (!binder.isLocal() && fileFolderInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            // The new folder's parent is currentFolder, and null creates it at the root. On
            // success progress is hidden and the new folder is opened.
            fileFolderInteractor.createFolder(folderName, currentFolder, new Interactor.Callback<BinderFolder>() {
                @Override
                public void onCompleted(BinderFolder binderFolder) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    openFolder(binderFolder);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void openFolder(BinderFolder folder) {
        // The previous folder is captured before it is overwritten so the view can be told about
        // the change from old to new.
        BinderFolder preFolder = currentFolder;
        currentFolder = folder;
        if (view != null) {
            view.navigateTo(folder);
            view.notifyFolderChanged(preFolder, folder);
        }
        // Cleared before subscribing so a list from the previous folder is never passed to
        // setListItems.
        subFolders.set(null);
        subFiles.set(null);
        //if current folder is signing folder
        if (folder != null && folder.isSignFolder()) {
            if (view != null) {
                // The sign folder hides the footer and passes itself to beforeFolderOpened. Other
                // folders show the footer and pass null.
                view.showFooter(false);
                view.beforeFolderOpened(folder);
            }
            // The sign folder lists signature files only and subscribes to no subfolders. Files
            // with sign status 10 are left out.
            fileFolderInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> signatureFiles) {
                    List<SignatureFile> signatureFileList = new ArrayList<>();
                    for (SignatureFile signatureFile : signatureFiles) {
                        if (signatureFile.getSignStatus() != 10) {
                            signatureFileList.add(signatureFile);
                        }
                    }
                    // A raw cast stores the SignatureFile list in the BinderFile-typed reference.
                    subFiles.set((List) signatureFileList);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSignatureFiles - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            if (view != null) {
                view.showFooter(true);
                view.beforeFolderOpened(null);
            }
            // Ordinary folder, or the root when currentFolder is null. Subfolders and files are
            // subscribed separately into their own references.
            fileFolderInteractor.subscribeSubFolders(currentFolder, new Interactor.Callback<List<BinderFolder>>() {
                @Override
                public void onCompleted(List<BinderFolder> binderFolders) {
                    subFolders.set(binderFolders);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message);
                }
            });
            fileFolderInteractor.subscribeSubFiles(currentFolder, new Interactor.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> binderFiles) {
                    subFiles.set(binderFiles);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
        // Reset on every open, so they keep non-default values only at the root, where the next
        // block recomputes them.
        hasUnsignedFiles = false;
        hasPendingSignature = false;
        latestSignTime = 0;
        if (folder == null) {
            // Root only: scans signature files for the summary. latestSignTime becomes the largest
            // updated time seen. Any status other than 10 sets hasUnsignedFiles. The loop stops at
            // the first status-20 file whose current signee is myself. Example: times 5 (status
            // 10), 9 (status 20, signee me), then 12 give latestSignTime 9 and both flags true.
            // The 12 is never read because of the break.
            fileFolderInteractor.subscribeSignatureFiles(new Interactor.Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> signatureFiles) {
                    if (signatureFiles != null && !signatureFiles.isEmpty()) {
                        for (SignatureFile signatureFile : signatureFiles) {
                            if (signatureFile.getUpdatedTime() > latestSignTime) {
                                latestSignTime = signatureFile.getUpdatedTime();
                            }
                            if (signatureFile.getSignStatus() != 10) {
                                hasUnsignedFiles = true;
                            }
                            if (signatureFile.getSignStatus() == 20
                                    && signatureFile.getCurrentSignee() != null
                                    && signatureFile.getCurrentSignee().getActor().isMyself()) {
                                hasPendingSignature = true;
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
        if (view != null) {
            view.hideProgress();
            // If the sign folder has no signature files yet, or an empty list, the user is sent
            // back to the root. That recursion runs once, with folder null, so the condition is
            // false there. Otherwise the view gets whatever lists and flags have been stored by
            // this point.
            if (currentFolder != null && currentFolder.isSignFolder() && (subFiles.get() == null || subFiles.get().isEmpty())) {
                openFolder(null);
            } else {
                view.setListItems(subFolders.get(), subFiles.get(), hasUnsignedFiles, hasPendingSignature, latestSignTime);
            }
        }
    }

    @Override
    public void addTodoItem(String content, List<String> participants, Interactor.Callback<BinderTodo> callback) {
        BinderTodoListInteractor interactor = new BinderTodoListInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null);
        interactor.createTodo(content, null, participants, callback);
    }

    @Override
    public void addTodoAttachments(BinderTodo todo, final List<EntityBase> attachments) {
        final TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
        interactor.init(todo, null);
        // This interactor exists only for this request, so it is cleaned up on both outcomes.
        interactor.createReferences(attachments, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    @Override
    public void deleteFolder(BinderFolder folder) {
        showProgress();
        // Emptiness is checked recursively on the folder's cached subtree. A non-empty folder is
        // never sent for deletion; the view shows an alert instead.
        if (isFolderEmpty(folder)) {
            BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
            // Like the other single-request interactors in this class, it is bound to the loaded
            // binder and passes null for the two listeners that initialize fills with this
            // presenter.
            binderFileFolderInteractor.init(binderInteractor.getBinder(), null, null);
            binderFileFolderInteractor.deleteFolder(folder, true, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errorCode, message);
                    hideProgress();
                }
            });
        } else {
            hideProgress();
            if (view != null) {
                view.showFolderDeleteAlertMsg();
            }
        }
    }

    @Override
    public void deleteFiles(List<BinderFile> files) {
        // Only the first element decides the path. If it is a signature file, that one file is
        // deleted through binderInteractor; otherwise the whole list goes to a file/folder
        // interactor.
        if (files != null && files.get(0) instanceof SignatureFile) {
            binderInteractor.deleteSignatureFile(files.get(0), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
            binderFileFolderInteractor.init(binderInteractor.getBinder(), null, null);
            binderFileFolderInteractor.deleteFiles(files, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void backToParentFolder() {
        // At the root there is no parent, so nothing happens.
        if (currentFolder != null) {
            openFolder(currentFolder.getParent());
        }
    }

    @Override
    public void renameFile(BinderFile file, String newName) {
        BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderInteractor.getBinder(), null, null);
        // The extension is kept out of the editable name and added back here. For example,
        // renaming a file with extension pdf to Q3 sends Q3.pdf. With no extension the name is
        // sent as typed.
        if (!StringUtils.isEmpty(file.getExtension())) {
            newName = newName + "." + file.getExtension();
        }
        fileFolderInteractor.renameFile(file, newName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void renameFolder(BinderFolder folder, String newName) {
        BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
        binderFileFolderInteractor.init(binderInteractor.getBinder(), null, null);
        binderFileFolderInteractor.renameFolder(folder, newName, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void shareFolder(final BinderFolder folder) {
        if (view != null) {
            view.showProgress();
        }
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        // On success the shared record is replaced by this single folder, but only while a view is
        // attached. The invite event reads that record later.
        interactor.requestPublicViewUrl(folder, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedPages.clear();
                    sharedFolders.add(folder);
                    view.onFileFolderRequestPublicViewUrlSuccess(folder, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                    view.onFileFolderRequestPublicViewUrlFailed(folder, code, message);
                }
            }
        });
    }

    @Override
    public void shareFile(final BinderFile file) {
        if (file instanceof SignatureFile) {
            // A signature file shares its converted PDF. That PDF is kept for a later email invite
            // with flag 2, and the shared lists are left as they were.
            convertedPdf = ((SignatureFile) file).getConvertedPdf();
            binderInteractor.fetchPublicViewUrl(convertedPdf, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    view.onFileFolderRequestPublicViewUrlSuccess(file, viewUrl, pictureUrl, downloadUrl);
                }

                @Override
                public void onRequestPublicViewUrlFailed(int code, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", code, message);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.init(binderInteractor.getBinder(), null, null);
            // Same pattern as shareFolder, except the record becomes this single file.
            interactor.requestPublicViewUrl(file, new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.hideProgress();
                        sharedFolders.clear();
                        sharedFiles.clear();
                        sharedPages.clear();
                        sharedFiles.add(file);
                        view.onFileFolderRequestPublicViewUrlSuccess(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void onRequestPublicViewUrlFailed(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onFileFolderRequestPublicViewUrlFailed(file, code, message);
                    }
                }
            });
        }
    }

    @Override
    public void shareFiles(final List<BinderFile> files) {
        if (view != null) {
            view.showProgress();
        }
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        // Files go in the first slot and pages in the second, with the other slot null; sharePages
        // fills the opposite slot.
        interactor.requestPublicViewUrl(files, null, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedPages.clear();
                    sharedFiles.addAll(files);
                    view.onFileFolderRequestPublicViewUrlSuccess(files, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                    view.onFileFolderRequestPublicViewUrlFailed(files, code, message);
                }
            }
        });
    }

    @Override
    public void sharePages(final List<BinderPage> pages) {
        if (view != null) {
            view.showProgress();
        }
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.requestPublicViewUrl(null, pages, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    sharedFolders.clear();
                    sharedFiles.clear();
                    sharedPages.clear();
                    sharedPages.addAll(pages);
                    view.onFileFolderRequestPublicViewUrlSuccess(pages, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                    view.onFileFolderRequestPublicViewUrlFailed(pages, code, message);
                }
            }
        });
    }

    @Override
    public void rotateFile(BinderFile file) {
        BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
        binderFileFolderInteractor.init(binderInteractor.getBinder(), null, null);
        // Each call sends a fixed 90 for the file, so repeated calls add up.
        binderFileFolderInteractor.rotateFile(file, 90L);
    }

    @Override
    public void rotatePages(List<BinderPage> pages) {
        BinderFileFolderInteractor binderFileFolderInteractor = new BinderFileFolderInteractorImpl();
        binderFileFolderInteractor.init(binderInteractor.getBinder(), null, null);
        binderFileFolderInteractor.rotatePages(pages, 90L);
    }

    @Override
    public void rotateFiles(List<BinderFile> files) {
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        if (files != null) {
            for (BinderFile file : files) {
                // One rotate request per file, all through one interactor. A null list sends
                // nothing.
                interactor.rotateFile(file, 90L);
            }
        }
    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> files) {
        // The list is filtered in place through its iterator, so the caller's list also loses
        // files outside the current folder. The view is then told about whatever remains, which
        // can be an empty list.
        if (files != null && !files.isEmpty()) {
            for (Iterator<BinderFile> it = files.iterator(); it.hasNext(); ) {
                BinderFile binderFile = it.next();
                if (!isFileInCurrentFolder(binderFile)) {
                    it.remove();
                }
            }
            if (view != null) {
                view.notifyFilesItemsAdded(files);
            }
        }
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        // Same in-place filtering to the current folder as for created files.
        if (files != null && !files.isEmpty()) {
            for (Iterator<BinderFile> it = files.iterator(); it.hasNext(); ) {
                BinderFile binderFile = it.next();
                if (!isFileInCurrentFolder(binderFile)) {
                    it.remove();
                }
            }
            if (view != null) {
                view.notifyFilesItemsUpdated(files);
            }
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        // Deletions are passed to the view without folder filtering.
        if (files != null && !files.isEmpty()) {
            if (view != null) {
                view.notifyFilesItemsDeleted(files);
            }
        }
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {

    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pages) {
        if (pages != null && !pages.isEmpty()) {
            // A page update is reported as an update of its file, so the current-folder filter
            // applies. A file with several changed pages appears once per page.
            List<BinderFile> files = new ArrayList<>();
            for (BinderPage page : pages) {
                if (page != null && page.getFile() != null) {
                    files.add(page.getFile());
                }
            }
            onBinderFilesUpdated(files);
        }
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        if (view != null) {
            view.notifyPagesItemsDeleted(pages);
        }
    }

    @Override
    public void onBinderPageOrderUpdated() {

    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        // Order changes matter only for the folder on screen.
        if (folder != null && folder.equals(currentFolder)) {
            if (view != null) {
                view.notifyFilesOrderUpdated();
            }
        }
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> folders) {
        // Keeps only folders whose parent is the current folder, again editing the given list in
        // place.
        if (folders != null && !folders.isEmpty()) {
            for (Iterator<BinderFolder> it = folders.iterator(); it.hasNext(); ) {
                BinderFolder binderFolder = it.next();
                if (!isFolderInCurrentFolder(binderFolder)) {
                    it.remove();
                }
            }
            if (view != null) {
                view.notifyFolderItemsAdded(folders);
            }
        }
    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> folders) {
        if (folders != null && !folders.isEmpty()) {
            for (Iterator<BinderFolder> it = folders.iterator(); it.hasNext(); ) {
                BinderFolder binderFolder = it.next();
                if (!isFolderInCurrentFolder(binderFolder)) {
                    it.remove();
                }
            }
            if (view != null) {
                view.notifyFolderItemsUpdated(folders);
            }
        }
    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> folders) {
        if (folders != null && !folders.isEmpty()) {
            // If the folder on screen is among those deleted, the view moves to its parent instead
            // of removing rows.
            boolean needMoveToParent = false;
            for (BinderFolder folder : folders) {
                if (folder != null && folder.equals(currentFolder)) {
                    needMoveToParent = true;
                    break;
                }
                isFolderInCurrentFolder(folder);
            }
            if (needMoveToParent) {
                if (currentFolder != null) {
                    openFolder(currentFolder.getParent());
                }
            } else {
                if (view != null) {
                    view.notifyFolderItemsDeleted(folders);
                }
            }
        }
    }

    /**
     * Otto delivers ActionEvents here between initialize and cleanup.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_ADD_BUTTON_CLICKED:
                Bundle args2 = event.getArguments();
                if (args2 != null) {
                    String strFrom = args2.getString("REQUEST_FROM");
                    // Only add-button clicks that come from the files screen are handled.
                    if ("FILES".equals(strFrom)) {
                        if (view != null) {
                            view.addPageButtonClicked();
                        }
                    }
                }
                break;
            case ActionEvent.ACTION_COPY_FILE_FROM_FILES_TO:
                // The target folder arrives as a parcelled value object. If it is missing, the
                // folder stays null and is passed on as is. The event source is the target binder.
                BinderFolderVO currentFolderVO = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder currentFolder = null;
                if (currentFolderVO != null) {
                    currentFolder = currentFolderVO.toBinderFolder();
                }
                copyFilesTo((UserBinder) event.getSource(), currentFolder);
                break;
            case ActionEvent.ACTION_MOVE_FILE_FROM_FILES_TO:
                BinderFolderVO currentFolderVO1 = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder currentFolder1 = null;
                if (currentFolderVO1 != null) {
                    currentFolder1 = currentFolderVO1.toBinderFolder();
                }
                moveFilesTo((UserBinder) event.getSource(), currentFolder1);
                break;
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_SHARE_PUBLIC_LINK:
                // Flag 3 emails the public link of whatever the last share recorded. Flag 2 emails
                // the converted signature PDF, if one is stored. The record is cleared whether the
                // email succeeds or fails, so each recorded share is sent once.
                int send_flag = event.getArguments().getInt("email_public_link_type");
                List<ContactInfo> contactInfos = (List<ContactInfo>) event.getSource();
                List<String> emails = new ArrayList<>();
                if (contactInfos != null) {
                    for (ContactInfo contactInfo : contactInfos) {
                        emails.add(contactInfo.getEmail());
                    }
                }
                if (view != null) {
                    // The picker is closed before sending, even when nothing will be sent.
                    view.cancelButtonPressed();
                }
                if (send_flag == 3) {
                    if (sharedFolders.size() == 0 && sharedFiles.size() == 0 && sharedPages.size() == 0) {
                        // This returns from the whole handler, not just from the switch.
                        return;
                    }
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binder, null, null);
                    interactor.emailPublicViewUrl(sharedFolders, sharedFiles, sharedPages, emails, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            sharedFiles.clear();
                            sharedFolders.clear();
                            sharedPages.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            sharedFiles.clear();
                            sharedFolders.clear();
                            sharedPages.clear();
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                } else if (send_flag == 2 && convertedPdf != null) {
                    binderInteractor.emailPublicViewUrl(convertedPdf, emails, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            convertedPdf = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            convertedPdf = null;
                        }
                    });
                }
                break;
        }
    }

    @Override
    public List<BinderPageElement> getPageElements(BinderPage page) {
        // Subscribes to the page's elements and reads the atomic reference right away. The result
        // is the fresh list only if the callback has already run; otherwise it is the previously
        // stored list or null.
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(page, null);
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> binderPageElements) {
                pageElements.set(binderPageElements);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return pageElements.get();
    }

    @Override
    public void requestDownloadUrl(final String action, final BinderResource resource) {
        // A null resource does nothing and shows no progress.
        if (resource == null) {
            return;
        }

        final String name = resource.getNameWithExt();
        if (binderInteractor != null) {
            showProgress();
            binderInteractor.fetchPublicViewUrl(resource, new OnRequestPublicViewUrlCallback() {

                @Override
                public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, pictureUrl, downloadUrl);
                    String shareUrl;
                    // The share link is the domain URL, then /board/, the board id and the action,
                    // followed by the download URL from its last &t= onward. For example, a
                    // download URL ending in &t=abc gives domain + /board/ + id + action + &t=abc.
                    shareUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + objectId + action;
                    String param = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    shareUrl += param;
                    if (view != null) {
                        view.onRequestDownloadUrlSuccess(shareUrl, name);
                    }
                    hideProgress();
                }

                @Override
                public void onRequestPublicViewUrlFailed(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (view != null) {
                        // On failure, the resource's own URL is used when it has one, so the view
                        // can still report success. Progress is hidden on both outcomes.
                        String downloadUrl = resource.getUrl();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            view.onRequestDownloadUrlFailed(code, message);
                        } else {
                            view.onRequestDownloadUrlSuccess(downloadUrl, name);
                        }
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void requestDownloadUrl(final String action, List<BinderPage> pages, boolean convert) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        // The first page supplies the download name.
        final BinderPage page = pages.get(0);
        final BinderFile file = page.getFile();
        String name = null;
        if (file != null) {
            name = file.getName();
        }
        // An empty name falls back to the page sequence number. Type 70 adds .mp4. Without
        // convert, everything from the first dot is replaced by .pdf. Examples: report.docx
        // without convert gives report.pdf; an unnamed page with sequence 3 gives 3.pdf; an
        // unnamed type-70 page 4 gives 4.mp4 with convert and 4.pdf without.
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(page.getSequence());
        }
        if(page.getType() == 70){
            name += ".mp4";
        }
        if (!convert) {
            if(name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name += ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }
        // Copied into a final local so the anonymous callback can read it.
        final String fileName = name;
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.requestPublicViewUrl(null, pages, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}",
                        viewUrl, pictureUrl, downloadUrl);
                String shareUrl;
                // Built the same way as in the resource variant of requestDownloadUrl.
                shareUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + objectId + action;
                String param = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                shareUrl += param;
                if (view != null) {
                    view.hideProgress();
                    view.onRequestDownloadUrlSuccess(shareUrl, fileName);
                }
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                    view.onRequestDownloadUrlFailed(code, message);
                }
            }
        });
    }

    @Override
    public boolean handleShareResource(String resourceUrl, String action, String mimeType) {
        return false;
    }

    @Override
    public boolean handleShareResourceFailed(int error, String message) {
        // A failure is handed to the customizer's callback when one is installed. Returning true
        // tells the caller it was handled.
        ShareResourceCallback shareResourceCallback = MXUICustomizer.getShareResourceCallback();
        if (null != shareResourceCallback) {
            shareResourceCallback.shareResourceFailed(error, message);
            return true;
        }
        return false;
    }

    @Override
    public boolean canWrite() {
        // Without a binder the screen is treated as read-only.
        if (binder == null) {
            return false;
        }
        return binder.canWrite();
    }

    @Override
    public void cancelUploadingFile(BinderFile file) {
        // After cleanup the interactor is gone and the cancel is skipped.
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cancelUploadingFile(file, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void reloadCurrentFolder() {
        // Reopening resubscribes the lists and, at the root, recomputes the signature flags.
        openFolder(currentFolder);
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFiles) {
        // Signature changes matter only at the root, whose summary flags come from them, and in
        // the sign folder, which lists them.
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
        if (currentFolder == null || currentFolder.isSignFolder()) {
            openFolder(currentFolder);
        }
        if (view != null) {
            // The view hears about deleted signature files wherever the user is.
            view.onSignatureFilesDeleted(signatureFiles);
        }
    }

    @Override
    public void declineSign(SignatureFile signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        showProgress();
        binderInteractor.declineSignatureFile(signatureFile, reason, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                if (view != null) {
                    // Only this code together with this exact message is shown as a deleted-file
                    // error; anything else gets the generic error.
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showFileWasDeletedError();
                    } else {
                        view.showGenericError();
                    }
                }
            }
        });
    }

    /**
     * Recursive: returns false at the first file anywhere in the subtree and true when only empty
     * folders remain. A folder holding one subfolder that holds a file is not empty.
     */
    private boolean isFolderEmpty(BinderFolder folder) {
        List<BinderFile> binderFiles = folder.getSubFiles();
        if (binderFiles != null && !binderFiles.isEmpty()) {
            return false;
        }

        List<BinderFolder> binderFolders = folder.getSubFolders();
        for (BinderFolder binderFolder : binderFolders) {
            if (!isFolderEmpty(binderFolder)) {
                return false;
            }
        }

        return true;
    }

    private boolean isFolderInCurrentFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }
        BinderFolder parent = folder.getParent();
        // Reference equality covers the root case, where parent and currentFolder are both null;
        // otherwise equals decides.
        if (currentFolder == parent || (parent != null && parent.equals(currentFolder))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isFileInCurrentFolder(BinderFile file) {
        if (file == null) {
            return false;
        }
        BinderFolder parent = file.getParent();
        if (currentFolder == parent || (parent != null && parent.equals(currentFolder))) {
            return true;
        } else {
            return false;
        }
    }

    private void copyFilesTo(final UserBinder target, BinderFolder folder) {
        // With no target or nothing staged, the staged list is dropped and no request is made.
        if (target == null || copiedFiles == null) {
            copiedFiles = null;
            return;
        }
        showProgress();
        final BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        // A feature flag decides whether the copy suppresses feed entries.
        boolean is_suppress_feed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.copyFiles(copiedFiles, target.getBinderId(), folder, null, is_suppress_feed, false, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> response) {
                // Staged files are cleared on both outcomes, so another copy needs setCopiedFiles
                // again.
                copiedFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFileCopySuccess(target);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                copiedFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFileCopyFailed();
                }
                Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    private void moveFilesTo(final UserBinder target, BinderFolder folder) {
        if (target == null || movedFiles == null) {
            movedFiles = null;
            return;
        }
        if (view != null) {
            // Unlike copy, the move closes the picker itself before starting.
            view.cancelButtonPressed();
        }
        showProgress();
        final BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.moveFiles(movedFiles, target, folder, null, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // Staged files are cleared on both outcomes, so another move needs setMovedFiles
                // again.
                movedFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFileMoveSuccess(target);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                movedFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFileMoveFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public boolean isDelegateOrOwner() {
        if (binder != null) {
            // My own role in the binder is checked first, then my role in its team. Being a
            // delegate or owner in either counts.
            if (binder.getMyselfInBinder() != null && (binder.getMyselfInBinder().isDelegate() || binder.getMyselfInBinder().isOwner())) {
                return true;
            } else if (binder.getMyselfInTeam() != null && (binder.getMyselfInTeam().isDelegate() || binder.getMyselfInTeam().isOwner())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean ownerHasDelegate() {
        return boardOwnerHasDelegate;
    }

    @Override
    public boolean hasCopyMoveToAnotherBinder() {

        // Copy or move to another binder is denied only when the tag is present with a value other
        // than 1. No tag map, or no such tag, allows it.
        if (tags != null && tags.containsKey("Allow_CopyMove_AnotherBinder") && !tags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasShareOption() {
        // Same rule for sharing: only a present Show_Share tag whose value is not 1 hides the
        // option.
        if (tags != null && tags.containsKey("Show_Share") && !tags.get("Show_Share").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasSocialUser() {
        return BinderUtil.hasSocialUser(binder);
    }
}
