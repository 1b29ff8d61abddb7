/*
 * Keeps a binder's file list, or a signature file's page list, in step with the SDK through one
 * long-lived subscription, and also sends to-do creation and local-mode requests. Each
 * subscribePages overload drops the previous subscription, registers a listener under a fresh
 * random id, then sends a subscribing RETRIEVE_LIST long request. The onExecute result is turned
 * into cached entity objects and handed to the callback passed with that call. For a folder,
 * onResponse results go through handlePagesUpdate to the callback given to init. fileCache and
 * pageCache are shared by every path, so a repeated id resolves to one object while it stays
 * cached, and init must run first because every request reads binderObject's object id.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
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

public class PageViewInteractorImpl implements PageViewInteractor {

    private static final String TAG = "PageViewInteractorImpl";

    /**
     * Taken from the factory once per instance and used for every request and for listener
     * registration.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    private BinderObject binderObject;
    /**
     * Receives pushed changes from handlePagesUpdate and is separate from the per-call callbacks;
     * when it is null, pushes still update the caches but nothing is reported.
     */
    private BinderFileFolderInteractor.OnBinderFilePageCallback callback;

    /**
     * Keyed by id. Entries are added by the initial list and by an ADD or PAGE_CREATE push, and
     * removed only by a DELETE or PAGE_DELETE push. cleanup never clears either cache.
     */
    private Map<String, BinderFile> fileCache = new HashMap<String, BinderFile>();
    private Map<String, BinderPage> pageCache = new HashMap<String, BinderPage>();

    /**
     * Id of the one live subscription: both overloads overwrite it, so only the most recent
     * subscribePages call stays registered; null means none.
     */
    private String subscribeId;

    @Override
    public void init(BinderObject binderObject, BinderFileFolderInteractor.OnBinderFilePageCallback callback) {
        this.binderObject = binderObject;
        this.callback = callback;
    }

    @Override
    public void subscribePages(BinderFolder folder, final Interactor.Callback<List<EntityBase>> callback) {
        // Unregisters the earlier listener before its id is overwritten, so it no longer receives
        // results.
        unsubscribePages();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID is the listener key and the request id, which is how results of this
        // request reach this listener.
        subscribeId = UUID.randomUUID().toString();
        // Registration happens before the send, so the listener is already in place for any
        // response to this request id.
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String reqId) {
                handleFilesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handlePagesUpdate(resp);
            }
        });

        req.setRequestId(subscribeId);
        // With a null folder no item id is sent, and only the object id scopes the request.
        if (folder != null)
            req.setItemId(folder.getId());
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        // Asks for the "files" property; handleFilesResponse then reads the ids as a string array
        // under "data".
        req.addDataItem("property", "files");
        Log.i(TAG, "subscribePages(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Maps each returned id to a cached or newly cached BinderFile, keeping response order; for
     * data ["a","b","a"] the callback gets [A, B, A] with the same instance twice. Missing data
     * yields an empty list, while a null response is only logged and the callback is never called.
     */
    private void handleFilesResponse(JsonResponse resp, final Interactor.Callback<List<EntityBase>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> retFiles = new ArrayList<>();
            String[] fileIds;
            if ((fileIds = resp.stringArrayValueWithKey("data")) != null) {
                for (String fileId : fileIds) {
                    BinderFile binderFile = fileCache.get(fileId);
                    if (binderFile == null) {
                        binderFile = new BinderFile();
                        binderFile.setId(fileId);
                        binderFile.setObjectId(binderObject.getObjectId());
                        fileCache.put(fileId, binderFile);
                    }
                    retFiles.add(binderFile);
                }
            }
            if (callback != null) {
                callback.onCompleted(retFiles);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * A null signature file returns at once, with no request sent, no callback invoked and the
     * current subscription left in place.
     */
    @Override
    public void subscribePages(SignatureFile signatureFile, final Interactor.Callback<List<BinderPage>> callback) {
        if (null == signatureFile) {
            Log.w(TAG, "subscribePages: no signature file");
            return;
        }

        unsubscribePages();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String reqId) {
                handlePagesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                checkPagesResponse(resp);
            }
        });

        req.setRequestId(subscribeId);
        // Scopes the request to the signature file and asks for its "pages"; onExecute results are
        // parsed by handlePagesResponse.
        req.setItemId(signatureFile.getId());
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "pages");
        Log.i(TAG, "subscribePages(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Safe to call repeatedly: clearing subscribeId turns any later call into a no-op until a new
     * subscription is made.
     */
    private void unsubscribePages() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Reads the "id" of each entry in the "pages" list and reuses or caches a BinderPage for it,
     * in response order. With no data or no pages, the callback gets an empty list; a null
     * response reaches no callback.
     */
    private void handlePagesResponse(JsonResponse resp, final Interactor.Callback<List<BinderPage>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        JsonResponseData datas;
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPage> retPages = new ArrayList<>();
            if ((datas = resp.getDatas()) != null) {
                List<JsonResponseData> pageDatas = datas.datasWithKey("pages");
                if (pageDatas != null) {
                    for (JsonResponseData pageData : pageDatas) {
                        String pageId = pageData.stringValueWithKey("id");
                        BinderPage page = pageCache.get(pageId);
                        if (page == null) {
                            page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binderObject.getObjectId());
                            pageCache.put(pageId, page);
                        }
                        retPages.add(page);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(retPages);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    private void checkPagesResponse(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // do nothing
        }
    }

    /**
     * Walks each "files" entry of a push, sorts it by its "operation" value into added, updated or
     * deleted files or pages, then notifies the init callback once after all entries are handled.
     * For a push holding ADD f1 then UPDATE f1, f1 lands in both the created and the updated
     * lists, because ADD caches it before UPDATE looks it up. UPDATE or DELETE for an id never
     * cached is dropped, and so is any unknown operation.
     */
    private void handlePagesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePagesUpdate(), no response content!");
            return;
        }
        Log.d(TAG, "handlePagesUpdate(),  response = {}", resp);
        JsonResponseData datas;
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Lists stay null until their first match, so categories with no entries are never
            // reported.
            List<BinderFile> addedFiles = null;
            List<BinderFile> updatedFiles = null;
            List<BinderFile> deletedFiles = null;
            List<BinderPage> addedPages = null;
            List<BinderPage> updatedPages = null;
            List<BinderPage> deletedPages = null;
            if ((datas = resp.getDatas()) != null) {
                List<JsonResponseData> fileDatas = datas.datasWithKey("files");
                if (fileDatas != null) {
                    for (JsonResponseData fileData : fileDatas) {
                        String fileId = fileData.stringValueWithKey( "id");
                        String operation = fileData.stringValueWithKey( "operation");
                        // ADD reuses a cached instance if there is one, and caches a new one
                        // otherwise, so a later UPDATE or DELETE for it is reported.
                        if ("ADD".equals(operation)) {
                            BinderFile binderFile = fileCache.get(fileId);
                            if (binderFile == null) {
                                binderFile = new BinderFile();
                                binderFile.setId(fileId);
                                binderFile.setObjectId(binderObject.getObjectId());
                                fileCache.put(fileId, binderFile);
                            }
                            if (addedFiles == null) {
                                addedFiles = new ArrayList<BinderFile>();
                            }
                            addedFiles.add(binderFile);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFile binderFile = fileCache.get(fileId);
                            // Only cached files are reported, and the file joins updatedFiles even
                            // when there is no event or the event is unrecognised, so listeners
                            // can see an update with no changed state.
                            if (binderFile != null) {
                                if (updatedFiles == null) {
                                    updatedFiles = new ArrayList<BinderFile>();
                                }
                                updatedFiles.add(binderFile);
                                JsonResponseData eventData = fileData.dataWithKey("event");
                                if (eventData != null) {
                                    String eventName = eventData.stringValueWithKey("name");
                                    // Maps upload_status to fixed convert-status codes: UPLOADING
                                    // also copies "progress", narrowed from double to float, and
                                    // DONE sets progress to 100. Any other status leaves the file
                                    // as it was.
                                    if ("FILE_UPLOAD".equals(eventName)) {
                                        String status = eventData.stringValueWithKey("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            float progress = (float) eventData.doubleValueWithKey("progress");
                                            binderFile.setConvertStatus(10);
                                            binderFile.setFileUploadProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            binderFile.setConvertStatus(30);
                                            binderFile.setFileUploadProgress(100f);
                                        } else if ("ERROR".equals(status)) {
                                            binderFile.setConvertStatus(40);
                                        } else if("CONVERT_INVALID_PASSWORD".equals(status)) {
                                            binderFile.setConvertStatus(80);
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                        // The server's convert status code is copied unchanged.
                                        int convertStatus = eventData.intValueWithKey("file_convert_status");
                                        binderFile.setConvertStatus(convertStatus);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove hands back the cached instance, so listeners get the very
                            // object they were earlier given; an uncached id reports nothing.
                            BinderFile binderFile = fileCache.remove(fileId);
                            if (binderFile != null) {
                                if (deletedFiles == null) {
                                    deletedFiles = new ArrayList<BinderFile>();
                                }
                                deletedFiles.add(binderFile);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            // Page operations read "page_id" rather than "id". Like ADD,
                            // PAGE_CREATE caches a new page.
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pageCache.get(pageId);
                            if (null == page) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(binderObject.getObjectId());
                                pageCache.put(pageId, page);
                            }

                            if (null == addedPages) {
                                addedPages = new ArrayList<>();
                            }

                            addedPages.add(page);
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            // Like UPDATE for files, only a page already in pageCache is reported.
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pageCache.get(pageId);
                            if (null != page) {
                                if (null == updatedPages) {
                                    updatedPages = new ArrayList<>();
                                }

                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = pageCache.remove(pageId);
                            if (null != page) {
                                if (null == deletedPages) {
                                    deletedPages = new ArrayList<>();
                                }

                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }

            // The caches above are updated even when no callback was set.
            if (callback != null) {
                // Order-change flags are reported before the created, updated and deleted lists.
                // datas is checked because it stays null when the response has no data. The
                // file-order callback is passed null rather than a list.
                if (datas != null && datas.hasKey("file_order_update")) {
                    callback.onBinderFileOrderUpdated(null);
                }

                if (datas != null && datas.hasKey("page_order_update")) {
                    callback.onBinderPageOrderUpdated();
                }
                if (addedFiles != null && !addedFiles.isEmpty()) {
                    callback.onBinderFilesCreated(addedFiles);
                }
                if (updatedFiles != null && !updatedFiles.isEmpty()) {
                    callback.onBinderFilesUpdated(updatedFiles);
                }
                if (deletedFiles != null && !deletedFiles.isEmpty()) {
                    callback.onBinderFilesDeleted(deletedFiles);
                }

                if (null != addedPages && !addedPages.isEmpty()) {
                    callback.onBinderPagesCreated(addedPages);
                }

                if (null != updatedPages && !updatedPages.isEmpty()) {
                    callback.onBinderPagesUpdated(updatedPages);
                }

                if (null != deletedPages && !deletedPages.isEmpty()) {
                    callback.onBinderPagesDeleted(deletedPages);
                }
            }
        }
    }

    @Override
    public void createTodo(String name, List<String> usrIds,
                           final Interactor.Callback<BinderTodo> resultCallback) {
        // Passes -1 for both editor types, which createTodo treats as "don't send".
        createTodo(name, usrIds, -1, -1, resultCallback);
    }

    @Override
    public void createTodo(String name, List<String> usrIds,
                           int editable_editor_type, int completable_editor_type,
                           final Interactor.Callback<BinderTodo> resultCallback) {
        // Checked before any request is built, so an empty or null name throws synchronously and
        // nothing reaches the server.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", name);
        // A null or empty user list is left out of the request.
        if (usrIds != null && (! usrIds.isEmpty()))
            req.addDataItem("mentioned_user_ids", usrIds);
        // -1 works as an "omit" value for both editor types; any other value, negative ones
        // included, is sent.
        if (editable_editor_type != -1)
            req.addDataItem("editable_editor_type", editable_editor_type);
        if (completable_editor_type != -1)
            req.addDataItem("completable_editor_type", completable_editor_type);
        Log.i(TAG, "createTodo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data;
                    BinderTodo todo = null;
                    if ((data = resp.getDatas()) != null) {
                        String todoId = data.stringValueWithKey("todo_id");
                        todo = new BinderTodo();
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());
                    }
                    if (resultCallback != null) {
                        resultCallback.onCompleted(todo);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setLocalMode(boolean enabled, final Interactor.Callback<Void> resultCallback) {
        // Sends the flag for this binder's object; success completes with null, and a failure
        // passes the server's error code and description on.
        JsonRequest req = new JsonRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("is_local_mode", enabled);
        Log.i(TAG, "setLocalMode(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String s) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Drops only the subscription: the caches and the init callback remain, so a later
        // subscribePages reuses cached objects for known ids.
        unsubscribePages();
    }

}
