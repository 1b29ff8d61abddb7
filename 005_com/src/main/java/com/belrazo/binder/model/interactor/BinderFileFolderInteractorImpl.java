/*
 * Wraps the binder SDK's JSON request protocol to list, watch and change the folders, files, pages
 * and signature files of one binder object. init must run first, because it stores the binder
 * object whose id every request carries and the two listeners that receive pushed changes. Each of
 * the three subscribe methods drops its earlier subscription of the same kind, registers a
 * listener under a fresh UUID and sends a long-lived RETRIEVE_LIST request. The onExecute result
 * goes to the caller's one-shot callback, and onResponse results go to change handlers that report
 * batches to the listeners. File and signature entities are cached by id so that later pushes
 * report the same instances, while the one-shot operations send single requests and map success or
 * error onto their callbacks.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps per-binder state between calls, so one instance serves one binder object at a time.
 * Calling init again repoints later requests but leaves the existing subscriptions, caches and
 * currentFolder as they are.
 */
public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {

    private static final String TAG = "BinderFileFolderInteractorImpl";

    /**
     * Taken from SdkFactory when the instance is built. Every request, long request and
     * subscribe-listener registration in this class goes through this one SDK object.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    /**
     * Set only by init. Nearly every method reads getObjectId() from it without a null check, so
     * init must run before any request is built; createFile is the only method that checks it
     * first.
     */
    private BinderObject binderObject;
    /**
     * Receives pushed folder, file, page and order changes. cleanup sets it to null, and every
     * push handler checks it before use, so pushes that arrive after cleanup are parsed but
     * reported to nobody.
     */
    private OnBinderFileFolderCallback folderCallback;
    /**
     * Receives pushed signature changes. It follows the same null rule as folderCallback: after
     * cleanup, signature pushes are still parsed but not reported.
     */
    private OnSignatureFileCallback signatureCallback;
    /**
     * The folder whose files subscription is active, where null stands for the binder root and the
     * request then carries no item id. subscribeSubFiles compares against it to decide whether
     * filesById must be cleared, handleFilesUpdate passes it to isInFolder for newly added files,
     * and deleteFolder sends its id as the request item id.
     */
    private BinderFolder currentFolder;

    /**
     * Files known to the current files subscription, keyed by file id. The initial list and ADD
     * pushes fill it. UPDATE, DELETE and page pushes report only files already found here, so an
     * id missing from the map produces no callback. DELETE does not remove entries; the map is
     * emptied only when subscribeSubFiles switches folder.
     */
    private Map<String, BinderFile> filesById = new HashMap<String, BinderFile>();
    /**
     * Signature files keyed by id, filled by the initial signature list and by ADD pushes. UPDATE
     * and DELETE pushes report only entries found here. The map is emptied on every
     * subscribeSignatureFiles call and not on DELETE.
     */
    private Map<String, SignatureFile> signatureFilesById = new HashMap<String, SignatureFile>();
    /**
     * Request id of the live files subscription, which is also the key its listener was registered
     * under; null or empty means no subscription is held.
     */
    private String filesSubscribeId;
    /**
     * Request id and listener key of the live folders subscription; null or empty means none is
     * held.
     */
    private String foldersSubscribeId;
    /**
     * Request id and listener key of the live signatures subscription; null or empty means none is
     * held.
     */
    private String signaturesSubscribeId;

    /**
     * Builds the result of a folders subscription's onExecute from a flat string array of folder
     * ids under "data". Each id becomes a new BinderFolder tagged with the binder's object id, and
     * transaction-type folders are left out. Folders are not cached, so later pushes create fresh
     * instances. A null response is only logged and the callback is never called, so the caller
     * gets neither completion nor error.
     */
    private void handleFoldersResponse(JsonResponse resp, Interactor.Callback<List<BinderFolder>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        // Any code type other than SUCCESS goes to onError with the SDK's error code and
        // description.
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Array of IDs of sub folders
            List<BinderFolder> result = new ArrayList<BinderFolder>();
            // If the reply has no "data" array, the loop is skipped and onCompleted still runs
            // with an empty list rather than null.
            String[] folderIds = resp.stringArrayValueWithKey("data");
            if (folderIds != null) {
                for (String folderId : folderIds) {
                    BinderFolder folder = new BinderFolder();
                    folder.setId(folderId);
                    // The binder object id is copied onto each folder so that later requests built
                    // from this folder can target the right binder.
                    folder.setObjectId(binderObject.getObjectId());
                    if (folder.getType() == Constants.BoardFolderType.FOLDER_TYPE_TRANSACTION) {
                        // skip folders of type 20.
                        continue;
                    }
                    result.add(folder);
                }
            }

            // The callback is optional; when it is null the parsed list is simply discarded.
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles onResponse pushes on the folders subscription. Each entry under "folders" carries an
     * id and an operation string, and the entries are sorted into three lists by operation.
     * Operations other than ADD, UPDATE and DELETE are ignored, and so are transaction-type
     * folders. Non-SUCCESS pushes and null data are dropped without any listener call.
     */
    private void handleFoldersUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFolder> addedFolders = new ArrayList<BinderFolder>();
            List<BinderFolder> updatedFolders = new ArrayList<BinderFolder>();
            List<BinderFolder> removedFolders = new ArrayList<BinderFolder>();

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                //Array of object folder whose state has changed.
                List<JsonResponseData> folders = datas.datasWithKey("folders");
                if (folders != null) {
                    for (JsonResponseData data : folders) {
                        // Only the id is read from each entry; other fields of the pushed folder
                        // object are not copied onto the new BinderFolder.
                        String folderId = data.stringValueWithKey("id");
                        BinderFolder folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binderObject.getObjectId());
                        String operation = data.stringValueWithKey("operation");

                        if (folder.getType() == Constants.BoardFolderType.FOLDER_TYPE_TRANSACTION) {
                            // skip folders of type 20.
                            continue;
                        }

                        // For example, entries {a, ADD}, {b, DELETE} and {c, MOVE} give
                        // onBinderFoldersCreated([a]) and then onBinderFoldersDeleted([b]); c
                        // matches no branch and is dropped.
                        if ("ADD".equals(operation)) {
                            addedFolders.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            updatedFolders.add(folder);
                        }else if ("DELETE".equals(operation)) {
                            removedFolders.add(folder);
                        }
                    }
                }
            }

            // The listener calls run in a fixed order (created, then updated, then deleted) and
            // each happens only when its list is non-empty, so a push that changes only one kind
            // makes exactly one call.
            if (folderCallback != null) {
                if (!addedFolders.isEmpty()) {
                    folderCallback.onBinderFoldersCreated(addedFolders);
                }

                if (!updatedFolders.isEmpty()) {
                    folderCallback.onBinderFoldersUpdated(updatedFolders);
                }

                if (!removedFolders.isEmpty()) {
                    folderCallback.onBinderFoldersDeleted(removedFolders);
                }
            }
        }
    }

    /**
     * Builds the onExecute result of the signatures subscription. Unlike folders and files, the
     * reply is an array of objects under "signatures", and each object's "id" is read. A null
     * response is only logged; a non-SUCCESS response goes to onError.
     */
    private void handleSignatureFilesResponse(JsonResponse resp,
            Interactor.Callback<List<SignatureFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SignatureFile> result = new ArrayList<SignatureFile>();

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                //Array of object signature.
                List<JsonResponseData> signatures = datas.datasWithKey("signatures");
                if (signatures != null) {
                    for (JsonResponseData data : signatures) {
                        // If two entries share an id, both appear in the result list but the map
                        // keeps only the later instance.
                        String signatureId = data.stringValueWithKey("id");
                        SignatureFile signatureFile = new SignatureFile();
                        signatureFile.setId(signatureId);
                        signatureFile.setObjectId(binderObject.getObjectId());
                        result.add(signatureFile);

                        // Caching each instance here is what lets later UPDATE and DELETE pushes
                        // hand the listener these same objects.
                        signatureFilesById.put(signatureId, signatureFile);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles signature pushes. The three result lists start as null and are created on first use,
     * so null means nothing of that kind arrived. ADD reuses a cached instance or creates and
     * caches a new one. UPDATE and DELETE report only ids that are already cached and silently
     * drop unknown ids.
     */
    private void handleSignatureFilesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SignatureFile> addedSignatures = null;
            List<SignatureFile> updatedSignatures = null;
            List<SignatureFile> removedSignatures = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                //Array of object signature whose state has changed.
                List<JsonResponseData> signatures = datas.datasWithKey("signatures");
                if (signatures != null) {

                    for (JsonResponseData data : signatures) {
                        String signatureId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        SignatureFile signatureFile = null;
                        if ("ADD".equals(operation)) {
                            // An ADD for an id that is already cached, for example one delivered
                            // by the initial list, reports that existing object rather than a
                            // duplicate.
                            signatureFile = signatureFilesById.get(signatureId);
                            if (signatureFile == null) {
                                signatureFile = new SignatureFile();
                                signatureFile.setId(signatureId);
                                signatureFile.setObjectId(binderObject.getObjectId());
                                signatureFilesById.put(signatureId, signatureFile);
                            }
                            if (addedSignatures == null) {
                                addedSignatures = new ArrayList<SignatureFile>();
                            }
                            addedSignatures.add(signatureFile);
                        } else if ("UPDATE".equals(operation)) {
                            // Nothing is changed on the object itself; the cached instance is
                            // passed to the listener so it can refresh whatever it shows for that
                            // id.
                            signatureFile = signatureFilesById.get(signatureId);
                            if (signatureFile != null) {
                                if (updatedSignatures == null) {
                                    updatedSignatures = new ArrayList<SignatureFile>();
                                }
                                updatedSignatures.add(signatureFile);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // The entry stays in signatureFilesById after a DELETE, so a later
                            // UPDATE with the same id would still be reported.
                            signatureFile = signatureFilesById.get(signatureId);
                            if (signatureFile != null) {
                                if (removedSignatures == null) {
                                    removedSignatures = new ArrayList<SignatureFile>();
                                }
                                removedSignatures.add(signatureFile);
                            }
                        }
                    }
                }
            }

            // The listener calls run in the order created, updated, deleted, and each is guarded
            // by both a null check and an empty check on its lazily created list.
            if (signatureCallback != null) {
                if (addedSignatures != null && !addedSignatures.isEmpty()) {
                    signatureCallback.onSignatureFilesCreated(addedSignatures);
                }

                if (updatedSignatures != null && !updatedSignatures.isEmpty()) {
                    signatureCallback.onSignatureFilesUpdated(updatedSignatures);
                }

                if (removedSignatures != null && !removedSignatures.isEmpty()) {
                    signatureCallback.onSignatureFilesDeleted(removedSignatures);
                }
            }
        }
    }

    /**
     * Builds the onExecute result of the files subscription from a flat string array of file ids
     * under "data". Every id becomes a new BinderFile that is also stored in filesById, so later
     * pushes refer to these instances. No type filter is applied here, unlike folders.
     */
    private void handleFilesResponse(JsonResponse resp, Interactor.Callback<List<BinderFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> result = new ArrayList<BinderFile>();
            String[] fileIds = resp.stringArrayValueWithKey("data");
            if (fileIds != null) {
                for (String fileId : fileIds) {
                    BinderFile file = new BinderFile();
                    file.setId(fileId);
                    file.setObjectId(binderObject.getObjectId());
                    result.add(file);

                    // Putting the same file objects into the cache is what lets an UPDATE push
                    // change the status of the very instances the caller received.
                    filesById.put(fileId, file);
                }
            }

            // When "data" is absent, onCompleted still runs with an empty list.
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles file pushes. Each entry under "files" has an id and an operation. The operations
     * ADD, UPDATE and DELETE act on the file itself. For PAGE_CREATE, PAGE_UPDATE and PAGE_DELETE
     * the id names the owning file and "page_id" names the page. All six result lists are created
     * lazily and stay null when nothing of their kind arrives.
     */
    private void handleFilesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFile> addedFiles = null;
            List<BinderFile> updatedFiles = null;
            List<BinderFile> removedFiles = null;
            List<BinderPage> addedPages = null;
            List<BinderPage> updatedPages = null;
            List<BinderPage> removedPages = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                //Array of object file whose state has changed.
                List<JsonResponseData> files = datas.datasWithKey("files");
                if (files != null) {
                    for (JsonResponseData data : files) {
                        String fileId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        BinderFile file;
                        // A new file enters the cache only when isInFolder(currentFolder) returns
                        // true, but it is added to addedFiles either way. A file reported here but
                        // kept out of the cache gets no later UPDATE or DELETE callbacks.
                        if ("ADD".equals(operation)) {
                            file = filesById.get(fileId);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binderObject.getObjectId());
                                if (file.isInFolder(currentFolder)) {
                                    filesById.put(fileId, file);
                                }
                            }
                            if (addedFiles == null) {
                                addedFiles = new ArrayList<BinderFile>();
                            }
                            addedFiles.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE mutates the cached instance in place. The listener and any
                            // earlier holder of that object see the new upload status and
                            // progress.
                            file = filesById.get(fileId);
                            if (file != null) {
                                if (updatedFiles == null) {
                                    updatedFiles = new ArrayList<BinderFile>();
                                }
                                updatedFiles.add(file);

                                JsonResponseData eventData = data.dataWithKey("event");
                                // check if it is a file upload operation
                                if (eventData != null && "FILE_UPLOAD".equals(eventData.stringValueWithKey("name"))) {
                                    String uploadStatus = eventData.stringValueWithKey("upload_status");
                                    if ("UPLOADING".equals(uploadStatus)) {
                                        // The pushed double is narrowed to float and stored as is,
                                        // without any scaling.
                                        float progress = (float) eventData.doubleValueWithKey("progress");
                                        file.setConvertStatus(10);
                                        file.setFileUploadProgress(progress);
                                    } else if ("DONE".equals(uploadStatus)) {
                                        file.setConvertStatus(30);
                                        file.setFileUploadProgress(100);
                                    } else if ("ERROR".equals(uploadStatus)) {
                                        file.setConvertStatus(40);
                                    } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                        file.setConvertStatus(80);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // The file is reported as removed but stays in filesById, so it can
                            // still match later pushes with the same id.
                            file = filesById.get(fileId);
                            if (file != null) {
                                if (removedFiles == null) {
                                    removedFiles = new ArrayList<BinderFile>();
                                }
                                removedFiles.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // Page operations count only when the owning file is cached. Each page
                            // is built fresh from "page_id" and is not attached to the file's own
                            // page list.
                            file = filesById.get(fileId);
                            if (file != null) {
                                if (addedPages == null) {
                                    addedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = data.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderObject.getObjectId());
                                addedPages.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            file = filesById.get(fileId);
                            if (file != null) {
                                if (updatedPages == null) {
                                    updatedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = data.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderObject.getObjectId());
                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            file = filesById.get(fileId);
                            if (file != null) {
                                if (removedPages == null) {
                                    removedPages = new ArrayList<BinderPage>();
                                }
                                String pageId = data.stringValueWithKey("page_id");
                                BinderPage page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderObject.getObjectId());
                                removedPages.add(page);
                            }
                        }
                    }
                }

                // Listener calls happen only when the push carried a data object. The file-order
                // and page-order signals depend only on whether their key is present, and their
                // values are never read. The order of calls is file order, page order, then files
                // created, updated and deleted, then pages created, updated and deleted.
                if (folderCallback != null) {
                    if(datas!=null && datas.hasKey("file_order_update")){
                        // No reordered list is built here; the listener receives null and has to
                        // fetch the new order itself.
                        folderCallback.onBinderFileOrderUpdated(null);
                    }
                    if(datas!=null && datas.hasKey("page_order_update")){
                        folderCallback.onBinderPageOrderUpdated();
                    }

                    if (addedFiles != null && !addedFiles.isEmpty()) {
                        folderCallback.onBinderFilesCreated(addedFiles);
                    }

                    if (updatedFiles != null && !updatedFiles.isEmpty()) {
                        folderCallback.onBinderFilesUpdated(updatedFiles);
                    }

                    if (removedFiles != null && !removedFiles.isEmpty()) {
                        folderCallback.onBinderFilesDeleted(removedFiles);
                    }

                    if (addedPages != null && !addedPages.isEmpty()) {
                        folderCallback.onBinderPagesCreated(addedPages);
                    }

                    if (updatedPages != null && !updatedPages.isEmpty()) {
                        folderCallback.onBinderPagesUpdated(updatedPages);
                    }

                    if (removedPages != null && !removedPages.isEmpty()) {
                        folderCallback.onBinderPagesDeleted(removedPages);
                    }
                }
            }
        }
    }

    /**
     * Reads "url", "picture_url" and "download_url" from the reply. When data is missing, or a key
     * is missing, the matching argument is null. The success callback runs even if all three are
     * null, so callers must handle null URLs.
     */
    private void handlePublicViewUrlResponse(JsonResponse resp,
            OnRequestPublicViewUrlCallback callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String url = null;
            String thumbnailUrl = null;
            String downloadUrl = null;

            JsonResponseData data = resp.getDatas();
            if (data != null) {
                url = data.stringValueWithKey("url");
                thumbnailUrl = data.stringValueWithKey("picture_url");
                downloadUrl = data.stringValueWithKey("download_url");
            }

            if (callback != null) {
                callback.onRequestPublicViewUrlSuccess(url, thumbnailUrl, downloadUrl);
            }
        } else {
            if (callback != null) {
                callback.onRequestPublicViewUrlFailed(resp.getErrorCode(),
                        resp.getErrorDescription());
            }
        }
    }

    /**
     * Returns false for null and for audio, web and URL pages; any other page type is treated as
     * rotatable. rotatePage consults this before building a request, so a non-rotatable page never
     * reaches the server.
     */
    private boolean isRotatable(BinderPage page) {
        boolean rotatable = false;
        if (page != null && page.getType() != Constants.BinderPageType.PAGE_TYPE_AUDIO
                && page.getType() != Constants.BinderPageType.PAGE_TYPE_WEB
                && page.getType() != Constants.BinderPageType.PAGE_TYPE_URL) {
            rotatable = true;
        }

        return rotatable;
    }

    /**
     * Clearing the id after unregistering makes a second call a no-op. That lets both the
     * subscribe method and cleanup call this without tracking whether a subscription exists.
     */
    private void unsubscribeFiles() {
        if (!StringUtils.isEmpty(filesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(filesSubscribeId);
            filesSubscribeId = null;
        }
    }

    /**
     * Same pattern as unsubscribeFiles, applied to the folders subscription id.
     */
    private void unsubscribeFolders() {
        if (!StringUtils.isEmpty(foldersSubscribeId)) {
            binderSdk.unregisterSubscribeListener(foldersSubscribeId);
            foldersSubscribeId = null;
        }
    }

    /**
     * Same pattern as unsubscribeFiles, applied to the signatures subscription id.
     */
    private void unsubscribeSignatureFiles() {
        if (!StringUtils.isEmpty(signaturesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(signaturesSubscribeId);
            signaturesSubscribeId = null;
        }
    }

    /**
     * Only stores the three references and sends nothing. Existing subscriptions keep running and
     * start reporting to the new listeners, because the handlers read these fields each time a
     * push arrives.
     */
    @Override
    public void init(BinderObject binderObject, OnBinderFileFolderCallback folderCallback, OnSignatureFileCallback signatureCallback) {
        this.binderObject = binderObject;
        this.folderCallback = folderCallback;
        this.signatureCallback = signatureCallback;
    }

    /**
     * A null folder means the binder root, and the request then has no item id. The previous
     * folder subscription is unregistered first, so at most one folder subscription id is held at
     * a time.
     */
    @Override
    public void subscribeSubFolders(BinderFolder folder, final Interactor.Callback<List<BinderFolder>> callback) {
        unsubscribeFolders();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID is used as the listener key and, below, as the request id. It is kept in
        // the field so the subscription can be unregistered later.
        foldersSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(foldersSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            // onExecute results are delivered to this call's one-shot callback as a full list.
            // onResponse results go to handleFoldersUpdate and from there to the listener set in
            // init.
            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handleFoldersResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleFoldersUpdate(resp);
            }
        });

        // The listener is registered before the request is sent, so it is already in place when
        // the request goes out.
        req.setRequestId(foldersSubscribeId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "folders");
        Log.i(TAG, "subscribeSubFolders(), req={}", req);
        // sendLongRequest together with setSubscribe(true) keeps the request open so that further
        // onResponse pushes can arrive on the same id.
        binderSdk.sendLongRequest(req);
    }

    /**
     * The cache is cleared whenever the folder reference differs from currentFolder. For example,
     * passing the same BinderFolder instance again keeps the cache, null to null keeps it, but a
     * new object equal to the current one still clears it, because the reference test already
     * succeeds. The files subscription is then replaced just as the folder subscription is.
     */
    @Override
    public void subscribeSubFiles(BinderFolder folder, final Interactor.Callback<List<BinderFile>> callback) {
        if (folder != currentFolder || (folder != null && !folder.equals(currentFolder))) {
            // remove older unused cached file objects.
            filesById.clear();
        }

        // currentFolder is updated before the request is sent, so ADD pushes on the new
        // subscription are checked against the new folder.
        currentFolder = folder;

        unsubscribeFiles();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        filesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(filesSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handleFilesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleFilesUpdate(resp);
            }
        });

        req.setRequestId(filesSubscribeId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "files");
        Log.i(TAG, "subscribeSubFiles(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Signatures are not scoped to a folder: the request carries no item id, and the cache is
     * emptied on every call rather than only on a change of scope.
     */
    @Override
    public void subscribeSignatureFiles(final Interactor.Callback<List<SignatureFile>> callback) {
        // remove older unused cached signature file objects.
        signatureFilesById.clear();

        unsubscribeSignatureFiles();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        signaturesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(signaturesSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handleSignatureFilesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleSignatureFilesUpdate(resp);
            }
        });

        req.setRequestId(signaturesSubscribeId);
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "signatures");
        Log.i(TAG, "subscribeSignatureFiles(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * An empty or null name throws IllegalArgumentException synchronously, before anything is
     * sent. A null parentFolder creates the folder at the binder root. On success the new folder
     * is built from "folder_id"; a reply without data gives onCompleted(null).
     */
    @Override
    public void createFolder(String name, BinderFolder parentFolder, final Interactor.Callback<BinderFolder> callback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", name);
        if (parentFolder != null) {
            req.setItemId(parentFolder.getId());
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // The new folder is not added to any cache here; the caller receives only the id
                // and the binder object id.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderFolder folder;
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        String folderId = data.stringValueWithKey("folder_id");
                        folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binderObject.getObjectId());
                    } else {
                        folder = null;
                    }
                    if (callback != null) {
                        callback.onCompleted(folder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The root is represented by null and cannot be renamed, so a null folder throws. An empty
     * name also throws. Both checks happen before any request is built.
     */
    @Override
    public void renameFolder(BinderFolder folder, String newFolderName,
            final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (StringUtils.isEmpty(newFolderName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        JsonRequest req = new JsonRequest("UPDATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", newFolderName);
        req.setItemId(folder.getId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // A rename returns no data, so onCompleted receives null; the new name is
                        // not written back onto the folder object.
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The folder to delete goes in the "folder_id" data item, while the request item id comes from
     * currentFolder, which is the folder whose files are being watched. When currentFolder is
     * null, no item id is set. The recursively flag is passed through unchanged.
     */
    @Override
    public void deleteFolder(BinderFolder folder, boolean recursively, final Interactor.Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());

        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("folder_id", folder.getId());
        req.addDataItem("recursively", recursively);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A convenience overload that copies into an existing binder with no new names, supressFeed
     * set to true and isPublicBinder set to false. destBinder must be non-null, because its id is
     * read right away.
     */
    @Override
    public void copyFiles(List<BinderFile> files, UserBinder destBinder,
            BinderFolder destFolder, Interactor.Callback<List<BinderFile>> callback) {
        copyFiles(files, destBinder.getBinderId(), destFolder, null, true, false, callback);
    }

    /**
     * Empty files or an empty destination id are only logged, and the callback is never called in
     * that case. Null entries in files are skipped when ids are collected. On success each copied
     * file is rebuilt from the reply's "files" objects and tagged with the destination binder id,
     * not this binder's id.
     */
    @Override
    public void copyFiles(@NonNull List<BinderFile> files, @NonNull final String destBinderId,
                          BinderFolder destFolder, List<String> newFileNames, boolean supressFeed, boolean isPublicBinder, final Interactor.Callback<List<BinderFile>> callback) {
        if (CollectionUtil.isEmpty(files)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        // Load the source binder while the copy request runs.
        final BinderInteractorImpl fakeBinderInteractor = new BinderInteractorImpl();
        // The instance is captured by the response listener, and cleanup runs on it after the
        // caller's callback on both the success and the error path.
        fakeBinderInteractor.load(binderObject.getObjectId(),null);


        JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        req.addDataItem("to_board_id", destBinderId);

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            if (file != null) {
                fileIds.add(file.getId());
            }
        }
        // The names cross over: isPublicBinder goes to the "supress_feed" option, and supressFeed
        // goes to "enable_supress_feed_new".
        req.addOptionItem("supress_feed", isPublicBinder);
        req.addOptionItem("enable_supress_feed_new", supressFeed);
        req.addDataItem("files", fileIds);
        // New names are sent only when the list is non-empty. Otherwise the request has no
        // "file_names" key at all.
        if (!CollectionUtil.isEmpty(newFileNames)) {
            req.addDataItem("file_names", newFileNames);
        }
        // Annotations are always copied and comments never are; callers cannot change either
        // choice.
        req.addDataItem("copy_annotations", Boolean.TRUE);
        req.addDataItem("copy_comments", Boolean.FALSE);

        Log.i(TAG, "copyFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<BinderFile> result = new ArrayList<BinderFile>();
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        //Array of copied file objects.
                        List<JsonResponseData> files = datas.datasWithKey("files");
                        if (files != null) {
                            for (JsonResponseData data : files) {
                                String fileId = data.stringValueWithKey("id");
                                BinderFile file = new BinderFile();
                                file.setId(fileId);
                                // The copies live in the destination binder, so later requests
                                // built from these objects target that binder.
                                file.setObjectId(destBinderId);
                                result.add(file);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
                // Release the fake binder interactor.
                fakeBinderInteractor.cleanup();
            }
        });
    }

    /**
     * Copies files into a new binder created with the given name. An empty file list is only
     * logged and returns, while an empty name throws. Entries must be non-null here, because
     * unlike the other overload each file's id is read without a check. Success returns no file
     * list.
     */
    @Override
    public void copyFiles(List<BinderFile> files, @NonNull String newBinderName, BinderFolder destFolder,
            final Interactor.Callback<Void> callback) {

        if(files == null || files.isEmpty()){
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        req.addDataItem("copy_annotations", Boolean.TRUE);
        req.addDataItem("copy_comments", Boolean.FALSE);

        Log.i(TAG, "copyFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A SignatureFile is renamed with UPDATE_BOARD_SIGNATURE and a "name" item; any other file
     * uses FILE_PAGE with "new_name". The object id comes from the file itself rather than from
     * binderObject, so the request targets the binder the file was tagged with. A null file is
     * only logged, despite the annotation.
     */
    @Override
    public void renameFile(@NonNull BinderFile file, @NonNull String newName,
            final Interactor.Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "renameFile(), < file> cannot be empty!");
            return;
        }

        if (StringUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        boolean isSignature = file instanceof SignatureFile;

        JsonRequest req = isSignature ? new JsonRequest("UPDATE_BOARD_SIGNATURE") : new JsonRequest("FILE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(file.getObjectId());
        if (isSignature) {
            req.addDataItem("name", newName);
        } else {
            req.addDataItem("new_name", newName);
        }
        Log.i(TAG, "renameFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty or null list is only logged and the callback is never called. The request is marked
     * silent when the SDK reports notifications off for this binder. Each file contributes its id
     * to the request and its sequence to a list that is posted on success.
     */
    @Override
    public void deleteFiles(@NonNull List<BinderFile> files, final Interactor.Callback<Void> callback) {
        if(files == null || files.isEmpty()){
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        // use silent mode when notifications are off for this binder
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }

        List<String> fileIds = new ArrayList<String>();
        // The list is final because the response listener captures it. Its order matches the order
        // of file ids in the request.
        final List<Long> sequence = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
            // add to sequence
            sequence.add(file.getSequence());
        }
        req.addDataItem("files", fileIds);

        Log.i(TAG, "deleteFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // post the sequences of the deleted files to the event bus
                    CoreEvent coreEvent = CoreEvent.obtain(binderObject.getObjectId(), 508, sequence);
                    // The event is posted only on success and only after the caller's callback has
                    // run, so subscribers on the default EventBus see the deletion after the
                    // caller does.
                    EventBus.getDefault().post(coreEvent);

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * One file is wrapped into the "files" list the request expects. The file must be non-null,
     * since its id is read without a check.
     */
    @Override
    public void cancelUploadingFile(@NonNull BinderFile file, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        List<String> fileIds = new ArrayList<String>();
        fileIds.add(file.getId());
        req.addDataItem("files", fileIds);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * When destBinder is null, "to_board_id" is this binder's own id, so the files move within the
     * current binder. A null destFolder omits "to_folder_id". New names are sent only when the
     * list is non-empty.
     */
    @Override
    public void moveFiles(@NonNull List<BinderFile> files, @NonNull UserBinder destBinder,
            BinderFolder destFolder, List<String> newFileNames, final Interactor.Callback<Void> callback) {

        if(files == null || files.isEmpty()){
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        if (destBinder != null) {
            req.addDataItem("to_board_id", destBinder.getBinderId());
        } else {
            // Moving inside the same binder still needs a target board id, so the current binder's
            // id is sent.
            req.addDataItem("to_board_id", binderObject.getObjectId());
        }

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        if (!CollectionUtil.isEmpty(newFileNames)) {
            req.addDataItem("file_names", newFileNames);
        }

        Log.i(TAG, "moveFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Moves files into a new binder created with the given name. An empty file list is only
     * logged, while an empty name throws. Unlike the other move, no new file names can be
     * supplied.
     */
    @Override
    public void moveFiles(@NonNull List<BinderFile> files, BinderFolder destFolder, @NonNull String newBinderName, final Interactor.Callback<Void> callback) {
        if(files == null || files.isEmpty()){
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (destFolder != null) {
            req.addDataItem("to_folder_id", destFolder.getId());
        }
        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);

        Log.i(TAG, "moveFiles(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reorders a single file within this binder by sending srcFile as "src_file" and, when given,
     * destFile as "before_file". A null srcFile is only logged and the callback is never called. A
     * null destFile leaves "before_file" out.
     */
    @Override
    public void moveFile(BinderFile srcFile, BinderFile destFile, final Interactor.Callback<Void> callback) {
        if (srcFile == null) {
            Log.w(TAG, "moveFile(), <srcFile> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REORDER_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        req.addDataItem("src_file", srcFile.getId());

        if (destFile != null) {
            req.addDataItem("before_file", destFile.getId());
        }

        Log.i(TAG, "moveFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Wraps a single folder into a one-element list and delegates to the list overload. A null
     * folder is only logged, and the callback is never called.
     */
    @Override
    public void requestPublicViewUrl(BinderFolder folder,
            final OnRequestPublicViewUrlCallback callback) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        List<BinderFolder> folders = new ArrayList<BinderFolder>();
        folders.add(folder);
        requestPublicViewUrl(folders, callback);
    }

    /**
     * A null list is only logged. An empty list still sends the request, just without any
     * "folders" key. List entries must be non-null because each id is read directly. The feed is
     * always suppressed for this request.
     */
    @Override
    public void requestPublicViewUrl(@NonNull List<BinderFolder> folders,
            final OnRequestPublicViewUrlCallback callback) {
        if (folders == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folders> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handlePublicViewUrlResponse(resp, callback);
            }
        });
    }

    /**
     * Wraps the file into a one-element list and delegates with pages set to null, so only "files"
     * is sent.
     */
    @Override
    public void requestPublicViewUrl(@NonNull BinderFile file, final OnRequestPublicViewUrlCallback callback) {
        List<BinderFile> files = new ArrayList<BinderFile>();
        files.add(file);
        requestPublicViewUrl(files, null, callback);
    }

    /**
     * A null files or pages argument leaves that key out, but an empty list still sends an empty
     * array. With both null, the request names neither files nor pages. The reply is parsed by
     * handlePublicViewUrlResponse, as for folders.
     */
    @Override
    public void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        if (files != null) {
            List<String> fileIds = new ArrayList<String>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }
        if (pages != null) {
            List<String> pageIds = new ArrayList<String>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handlePublicViewUrlResponse(resp, callback);
            }
        });
    }

    /**
     * Each of folders, files and pages is sent only when it is non-null and non-empty. "emails" is
     * always added as given, even when it is null. The message is included only when it is
     * non-empty. Success carries no data.
     */
    @Override
    public void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files,
            List<BinderPage> pages, List<String> emails, String message, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<String>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }

        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<String>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }

        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<String>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }
        req.addDataItem("emails", emails);
        if(StringUtils.isNotEmpty(message)) {
            req.addDataItem("message", message);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Rotates every page of the file by delegating to rotatePages. If getPages() returns null or
     * an empty list, rotatePages logs and nothing is sent.
     */
    @Override
    public void rotateFile(@NonNull BinderFile file, long rotateAngle) {
        if (file == null) {
            Log.w(TAG, "rotateFile(), < file> cannot be null!");
            return;
        }

        List<BinderPage> pages = file.getPages();
        rotatePages(pages, rotateAngle);
    }

    /**
     * Sends one UPDATE_PAGE request per page with the angle as given, addressed to the page's own
     * object id. There is no callback, so a failure shows up only in the error log.
     */
    @Override
    public void rotatePage(@NonNull BinderPage page, long rotateAngle) {
        if (page == null) {
            Log.w(TAG, "rotatePage(), <page> cannot be null!");
            return;
        }

        if (!isRotatable(page)) {
            Log.w(TAG, "rotatePage(), the page cannot be rotatable.");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("rotate", rotateAngle);

        Log.i(TAG, "rotatePage(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // do nothing
                } else {
                    Log.e(TAG, "rotatePage(), errorCode={}, message={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends a separate request for each page with no batching. Non-rotatable pages are skipped one
     * by one; for example, three pages where one is audio give two requests. Null entries are
     * logged and skipped by rotatePage.
     */
    @Override
    public void rotatePages(@NonNull List<BinderPage> pages, long rotateAngle) {
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "rotatePages(), <pages> cannot be empty!");
            return;
        }

        for (BinderPage page : pages) {
            rotatePage(page, rotateAngle);
        }
    }

    /**
     * Creates a new file from existing pages. An empty list or a missing binderObject is only
     * logged, and the callback is never called. The file name is sent only when it is non-empty,
     * and the destination folder only when it is non-null. Errors are logged and then forwarded to
     * the callback.
     */
    @Override
    public void createFile(@NonNull List<BinderPage> pages, String destFileName,
            BinderFolder destFolder, final Interactor.Callback<Void> callback) {
        if(pages == null || pages.isEmpty()){
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
            return;
        }

        if (binderObject == null) {
            Log.w(TAG, "createFile(), no binder object!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_CREATE_FILE_WITH_PAGES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (!StringUtils.isEmpty(destFileName)) {
            req.addDataItem("dest_file_name", destFileName);
        }
        if (destFolder != null) {
            req.addDataItem("dest_folder", destFolder);
        }

        List<String> pageIds = new ArrayList<String>(5);
        for (BinderPage page : pages) {
            // Page entries must be non-null, because each id is read without a check.
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);

        Log.i(TAG, "createFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(TAG, "createFile(), errorCode={}, message={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * An empty or null name reports SDK_ERROR_NOT_FOUND through the callback at once and sends no
     * request. The parent folder is added only when it is given, and the answer is read from
     * "is_exist".
     */
    @Override
    public void checkFileExists(@NonNull String fileName, @Nullable BinderFolder folder, final Interactor.Callback<Boolean> callback) {
        if(StringUtils.isEmpty(fileName)){
            if(callback!=null){
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "File Not Found");
            }
            return;
        }

        JsonRequest req = new JsonRequest("IS_FILE_EXIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (folder != null) {
            req.addDataItem("parent_folder_id", folder);
        }
        req.addDataItem("name", fileName);

        Log.i(TAG, "checkFileExists(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    if (callback != null) {
                        // A successful reply without a data object counts as false. For example, a
                        // reply whose data holds is_exist true gives onCompleted(true), and one
                        // with no data gives onCompleted(false).
                        callback.onCompleted(data != null?data.boolValueWithKey("is_exist"):false);
                    }
                } else {
                    Log.e(TAG, "checkFileExists(), errorCode={}, message={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unregisters all three subscriptions and drops both listeners. binderObject, currentFolder
     * and both caches are left in place. One-shot requests still in flight call the callbacks
     * captured when they were sent, because those do not go through these fields.
     */
    @Override
    public void cleanup() {
        unsubscribeFolders();
        unsubscribeFiles();
        unsubscribeSignatureFiles();

        this.folderCallback = null;
        this.signatureCallback = null;
    }
}
