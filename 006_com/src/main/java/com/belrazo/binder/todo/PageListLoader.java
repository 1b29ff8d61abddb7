/*
 * Loads the file ids of a binder, or of one folder in it, with a subscribing RETRIEVE_LIST
 * request, and then turns the pushed change records into file and page notifications. Caches keyed
 * by id make a repeated id resolve to the same entity object across the initial load and later
 * updates. bind must run before loadPages, because loadPages and the handlers read the bound
 * binder's object id. The first reply arrives through onExecute and goes to the LoadCallback of
 * that loadPages call. Later pushes arrive through onResponse and are sorted into added, updated
 * and removed files and pages for the bound ObjectChangeListener.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.entity.Entity;
import com.belrazo.binder.entity.FileEntity;
import com.belrazo.binder.sdk.entity.FolderEntity;
import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.todo.FolderSubscriber.ObjectChangeListener;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PageListLoader implements PageListController {
    private static final String TAG = PageListLoader.class.getSimpleName();

    /**
     * Set by bind; its object id is stamped onto every FileEntity and PageEntity created here.
     */
    private GenericEntity binder;
    private MxBinderSdk sdk;

    /**
     * Id of the current subscription; it is null or empty when none is active.
     */
    private String requestId;
    // k = file item id
    private Map<String, FileEntity> documentCache;
    // k = page id
    private Map<String, PageEntity> pageCache;
    /**
     * May be null; handlePagesUpdate sends no notifications until bind supplies a listener.
     */
    private ObjectChangeListener callback;

    /**
     * Gets the SDK from SdkProvider at construction; both caches start empty.
     */
    public PageListLoader() {
        this.sdk = SdkProvider.getSdk();
        this.documentCache = new HashMap<>();
        this.pageCache = new HashMap<>();
    }

    @Override
    public final void bind(GenericEntity entity, ObjectChangeListener callback) {
        this.binder = entity;
        this.callback = callback;
    }

    @Override
    public final void loadPages(FolderEntity parent, final LoadCallback<List<Entity>> callback) {
        // Drops any earlier subscription first, so only the newest listener receives responses.
        unsubscribePages();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered before sendLongRequest, so an immediate reply is not missed;
        // its requestId parameter shadows the field.
        sdk.registerSubscribeListener(requestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handlePagesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePagesUpdate(response);
            }
        });
        req.setRequestId(requestId);
        // With a null parent, no item id is set and the request names only the binder object.
        if (parent != null) {
            req.setItemId(parent.getItemId());
        }
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "files");

        Log.i(TAG, "subscribePages(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public final void stop() {
        unsubscribePages();
    }

    /**
     * StringUtils.isEmpty is true for null and "", so repeated stop calls do nothing; only the
     * local listener is removed and no request is sent.
     */
    private void unsubscribePages() {
        if (!StringUtils.isEmpty(requestId)) {
            sdk.unregisterSubscribeListener(requestId);
            requestId = null;
        }
    }

    /**
     * A null response logs and never calls the callback. A non-success code goes to onError. A
     * success with no "data" array yields an empty list. For example, ids ["a","b"] with "a"
     * already cached reuses that entity, creates and caches a new one for "b", and returns [a, b]
     * in reply order.
     */
    private void handlePagesResponse(JsonResponse response, LoadCallback callback) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            JsonResponse.ResponseCodeType code = response.getCodeType();
            if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                List<Entity> files = new ArrayList<>();
                String[] ids = response.stringArrayValueWithKey("data");
                if (ids != null) {
                    for (String id : ids) {
                        FileEntity file = documentCache.get(id);
                        if (file == null) {
                            file = new FileEntity();
                            file.setItemId(id);
                            file.setObjectId(binder.getObjectId());
                            documentCache.put(id, file);
                        }
                        files.add(file);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(files);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Result lists are created only when needed, so categories that saw nothing stay null and
     * their callbacks are skipped.
     */
    private void handlePagesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePagesUpdate(), no response content!");
        } else {
            Log.d(TAG, "handlePagesUpdate(),  response = {}", response);

            JsonResponse.ResponseCodeType code = response.getCodeType();
            if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                List<FileEntity> added = null;
                List<FileEntity> updated = null;
                List<FileEntity> removed = null;
                List<PageEntity> addedPages = null;
                List<PageEntity> updatedPages = null;
                List<PageEntity> deletedPages = null;

                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    List<JsonResponseData> items = datas.datasWithKey("files");
                    if (items != null) {
                        Iterator itemsIterator = items.iterator();

                        while (itemsIterator.hasNext()) {
                            JsonResponseData item = (JsonResponseData) itemsIterator.next();
                            String id = item.stringValueWithKey("id");
                            String operation = item.stringValueWithKey("operation");
                            // ADD reuses a cached entity when the id is known; an id added twice
                            // in one push appears twice in the added list.
                            if ("ADD".equals(operation)) {
                                FileEntity entity = documentCache.get(id);
                                if (entity == null) {
                                    entity = new FileEntity();
                                    entity.setItemId(id);
                                    entity.setObjectId(binder.getObjectId());
                                    documentCache.put(id, entity);
                                }

                                if (added == null) {
                                    added = new ArrayList<>();
                                }

                                added.add(entity);
                            } else {
                                FileEntity file;
                                PageEntity page;
                                String value;
                                // UPDATE reports only ids already in the cache; records for
                                // unknown ids are skipped.
                                if ("UPDATE".equals(operation)) {
                                    file = documentCache.get(id);
                                    if (file != null) {
                                        if (updated == null) {
                                            updated = new ArrayList<>();
                                        }
                                        updated.add(file);

                                        // Update file status
                                        JsonResponseData fileStatus = item.dataWithKey("event");
                                        if (fileStatus != null) {
                                            String fileStatusName = fileStatus.stringValueWithKey("name");
                                            if ("FILE_UPLOAD".equals(fileStatusName)) {
                                                value = fileStatus.stringValueWithKey("upload_status");
                                                if ("UPLOADING".equals(value)) {
                                                    double fileUploadStatus = fileStatus.doubleValueWithKey("progress");
                                                } else if ("DONE".equals(value)) {
                                                } else if ("ERROR".equals(value)) {
                                                } else if ("CONVERT_INVALID_PASSWORD".equals(value)) {
                                                }
                                            } else if ("FILE_CONVERT_STATUS_CHANGED"
                                                    .equals(fileStatusName)) {
                                                int fileConvertStatus = fileStatus
                                                        .intValueWithKey("file_convert_status");
                                            }
                                        }
                                    }
                                } else if ("DELETE".equals(operation)) {
                                    // DELETE removes the id from the cache and reports it only if
                                    // it was present, so a repeated DELETE for the same id is
                                    // ignored.
                                    file = documentCache.remove(id);
                                    if (file != null) {
                                        if (removed == null) {
                                            removed = new ArrayList<>();
                                        }

                                        removed.add(file);
                                    }
                                } else if ("PAGE_CREATE".equals(operation)) {
                                    // Page records carry their id under "page_id", not under "id"
                                    // as file records do.
                                    value = item.stringValueWithKey("page_id");
                                    page = pageCache.get(value);
                                    if (page == null) {
                                        page = new PageEntity();
                                        page.setItemId(value);
                                        page.setObjectId(binder.getObjectId());
                                        pageCache.put(value, page);
                                    }

                                    if (addedPages == null) {
                                        addedPages = new ArrayList<>();
                                    }

                                    addedPages.add(page);
                                } else if ("PAGE_UPDATE".equals(operation)) {
                                    value = item.stringValueWithKey("page_id");
                                    // Only cached pages are reported as updated; unknown page ids
                                    // are ignored.
                                    page = pageCache.get(value);
                                    if (page != null) {
                                        if (updatedPages == null) {
                                            updatedPages = new ArrayList<>();
                                        }
                                        updatedPages.add(page);
                                    }
                                } else if ("PAGE_DELETE".equals(operation)) {
                                    value = item.stringValueWithKey("page_id");
                                    // Like DELETE, only pages that were cached are reported, and
                                    // each is removed from the cache.
                                    page = pageCache.remove(value);
                                    if (page != null) {
                                        if (deletedPages == null) {
                                            deletedPages = new ArrayList<>();
                                        }
                                        deletedPages.add(page);
                                    }
                                }
                            }

                        }
                    }
                }

                // The clear calls run before the add, update and delete notifications of the same
                // push, so a listener that rebuilds its lists gets the new batch after the reset;
                // the caches themselves are not cleared.
                if (callback != null) {
                    // Only the presence of the key matters; its value is not read.
                    if (datas != null && datas.hasKey("file_order_update")) {
                        callback.clearFiles();
                    }

                    if (datas != null && datas.hasKey("page_order_update")) {
                        callback.clearItems();
                    }

                    if (added != null && !added.isEmpty()) {
                        callback.onFilesAdded(added);
                    }

                    if (updated != null && !updated.isEmpty()) {
                        callback.onFilesUpdated(updated);
                    }

                    if (removed != null && !removed.isEmpty()) {
                        callback.onFilesDeleted(removed);
                    }

                    if (addedPages != null && !addedPages.isEmpty()) {
                        callback.onItemsAdded(addedPages);
                    }

                    if (updatedPages != null && !updatedPages.isEmpty()) {
                        callback.onItemsUpdated(updatedPages);
                    }

                    if (deletedPages != null && !deletedPages.isEmpty()) {
                        callback.onItemsDeleted(deletedPages);
                    }
                }
            }
        }
    }
}
