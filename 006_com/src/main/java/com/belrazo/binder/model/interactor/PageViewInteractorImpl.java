package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PageViewInteractorImpl implements PageViewInteractor {
    private static final Logger logger = LoggerFactory.getLogger(PageViewInteractorImpl.class);

    /**
     * Obtained once from SdkFactory in the constructor and used for every request and listener
     * registration.
     */
    private MxBinderSdk mBinderSdk;

    /**
     * Id of the live pages subscription, or null when there is none; unsubscribePageListener reads
     * and clears it.
     */
    private String mPagesRequestId;

    /**
     * Set by init; every request and every newly built entity takes its object id from here.
     */
    private BinderObject mBinder;
    /**
     * Both caches are keyed by server id. They are filled by the initial list and by ADD and
     * PAGE_CREATE updates, and DELETE and PAGE_DELETE updates evict from them.
     */
    private Map<String, BinderFile> mFiles;
    private Map<String, BinderPage> mPages;
    /**
     * Set by init and may be null; handlePagesUpdate then still updates the caches but notifies no
     * one.
     */
    private BinderFileFolderInteractor.OnBinderFilePageCallback mOnBinderFilePageCallback;

    public PageViewInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();

        mFiles = new HashMap<String, BinderFile>();
        mPages = new HashMap<String, BinderPage>();
    }

    @Override
    public void init(BinderObject binderObject, BinderFileFolderInteractor.OnBinderFilePageCallback callback) {
        mBinder = binderObject;
        mOnBinderFilePageCallback = callback;
    }

    /**
     * Only one subscription is kept: any earlier one is unregistered first, so a repeated call
     * stops the previous listener. The callback given here receives only the initial list. Later
     * pushes go to the init callback.
     */
    @Override
    public void retrievePages(BinderFolder binderFolder, final Callback<List<EntityBase>> callback) {
        // Subscribe files/pages updating
        unsubscribePageListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // Register pages response listener
        mPagesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the id before the request carrying that id is sent.
        mBinderSdk.registerSubscribeListener(mPagesRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handlePagesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handlePagesUpdate(resp);
            }
        });

        req.setRequestId(mPagesRequestId);
        // A null folder leaves the item id unset, so only the binder's object id scopes the
        // request.
        if(binderFolder != null) {
            req.setItemId(binderFolder.getId());
        }
        req.setObjectId(mBinder.getObjectId());
        // Subscribing keeps the listener receiving the pushes that handlePagesUpdate processes
        // after the first result.
        req.setSubscribe(true);
        req.addFilter("is_load_pages");
        req.addDataItem("property", "files");

        logger.info("retrievePages(), req={}", req);

        mBinderSdk.sendLongRequest(req);
    }

    /**
     * StringUtils.isEmpty is true for both null and "", so either one throws before any request is
     * sent.
     */
    @Override
    public void createTodo(String name, final Callback<BinderTodo> callback) {
        if(StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("name", name);

        logger.info("createTodo(), req={}", req);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType codeType = resp.getCodeType();
                if(codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderTodo binderTodo = null;
                    JsonResponseData datas = resp.getDatas();
                    if(datas != null) {
                        String todoId = datas.stringValueWithKey("todo_id");
                        binderTodo = new BinderTodo();
                        binderTodo.setId(todoId);
                        binderTodo.setObjectId(mBinder.getObjectId());
                    }

                    if(callback != null) {
                        callback.onCompleted(binderTodo);
                    }
                } else {
                    if(callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Completes with null on success; on failure it forwards the response's error code and
     * description.
     */
    @Override
    public void setLocalMode(boolean enable, final Callback<Void> callback) {
        JsonRequest req = new JsonRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinder.getObjectId());
        req.addDataItem("is_local_mode", enable);

        logger.info("setLocalMode(), req={}", req);

        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                JsonResponse.ResponseCodeType codeType = resp.getCodeType();
                if(codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if(callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if(callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only the subscription is dropped; the cached files and pages and the init callback are kept.
     */
    @Override
    public void cleanup() {
        unsubscribePageListener();
    }

    //-----------------------------------------------------------
    //      Retrieve Pages Method
    //-----------------------------------------------------------
    private void handlePagesResponse(JsonResponse resp, Callback<List<EntityBase>> callback) {
        // A null response returns without calling the callback, so the caller hears nothing. A
        // success with no data, or with no "files" list, completes with an empty list.
        if(resp == null) {
            logger.warn("handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType codeType = resp.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<EntityBase> entities = new ArrayList<EntityBase>();
            JsonResponseData projects = resp.getDatas();
            if (projects != null) {
                List<JsonResponseData> dataFiles = projects
                        .datasWithKey("files");
                if (dataFiles != null) {
                    for (JsonResponseData item : dataFiles) {
                        String fileId = item
                                .stringValueWithKey("id");

                        // Reusing a cached object keeps it the same instance that later update
                        // pushes report.
                        BinderFile binderFile = mFiles.get(fileId);
                        if (binderFile == null) {
                            binderFile = new BinderFile();
                            binderFile.setId(fileId);
                            binderFile.setObjectId(mBinder.getObjectId());

                            // Cache it
                            mFiles.put(fileId, binderFile);
                        }

                        // A file with no pages is listed as itself; a file with pages is replaced
                        // by its pages. For example, file A with no pages and file B with pages p1
                        // and p2 give [A, p1, p2].
                        List<JsonResponseData> dataPages = item.datasWithKey("pages");
                        if (dataPages == null || dataPages.isEmpty()) {
                            entities.add(binderFile);
                            continue;
                        }

                        for (JsonResponseData page : dataPages) {
                            String pageId = page.stringValueWithKey("id");
                            BinderPage binderPage = mPages.get(pageId);
                            if (binderPage == null) {
                                binderPage = new BinderPage();
                                binderPage.setId(pageId);
                                binderPage.setObjectId(mBinder.getObjectId());

                                // Cache it
                                mPages.put(pageId, binderPage);
                            }

                            entities.add(binderPage);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Each entry in "files" carries an operation. ADD and PAGE_CREATE reuse or create a cached
     * object and report it. UPDATE and PAGE_UPDATE report only ids already cached. DELETE and
     * PAGE_DELETE evict, and report only ids that were cached. Any other operation, or a
     * non-success response, changes nothing. For example, DELETE of a cached file f1 removes it
     * and reports [f1] as deleted.
     */
    private void handlePagesUpdate(JsonResponse resp) {
        if(resp == null) {
            logger.warn("handlePagesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType codeType = resp.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Each result list is created only when its first item arrives, so null means nothing
            // to report.
            List<BinderFile> fileUpdatedArray = null;
            List<BinderFile> fileAddedArray = null;
            List<BinderFile> fileDeletedArray = null;
            List<BinderPage> pageUpdatedArray = null;
            List<BinderPage> pageAddedArray = null;
            List<BinderPage> pageDeletedArray = null;

            // Parse the data
            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataFiles = datas.datasWithKey("files");
                if(dataFiles != null) {
                    for(JsonResponseData item : dataFiles) {
                        String fileId = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if("ADD".equals(operation)) {
                            BinderFile binderFile = mFiles.get(fileId);
                            if(binderFile == null) {
                                binderFile = new BinderFile();
                                binderFile.setId(fileId);
                                binderFile.setObjectId(mBinder.getObjectId());
                                mFiles.put(fileId, binderFile);
                            }

                            if(fileAddedArray == null) {
                                fileAddedArray = new ArrayList<BinderFile>();
                            }
                            fileAddedArray.add(binderFile);
                        } else if("UPDATE".equals(operation)) {
                            BinderFile binderFile = mFiles.get(fileId);
                            if(binderFile != null) {
                                if(fileUpdatedArray == null) {
                                    fileUpdatedArray = new ArrayList<BinderFile>();
                                }
                                fileUpdatedArray.add(binderFile);
                            }
                        } else if("DELETE".equals(operation)) {
                            BinderFile binderFile = mFiles.remove(fileId);
                            if(binderFile != null) {
                                if(fileDeletedArray == null) {
                                    fileDeletedArray = new ArrayList<BinderFile>();
                                }
                                fileDeletedArray.add(binderFile);
                            }
                        } else if("PAGE_CREATE".equals(operation)) {
                            // Page operations take the page id from "page_id", while file
                            // operations take theirs from "id".
                            String pageId = item.stringValueWithKey("page_id");

                            BinderPage page = mPages.get(pageId);
                            if(page == null) {
                                page = new BinderPage();
                                page.setId(pageId);
                                page.setObjectId(mBinder.getObjectId());
                                mPages.put(pageId, page);
                            }

                            if(pageAddedArray == null) {
                                pageAddedArray = new ArrayList<BinderPage>();
                            }
                            pageAddedArray.add(page);
                        } else if("PAGE_UPDATE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");

                            BinderPage page = mPages.get(pageId);
                            if(page != null) {
                                if(pageUpdatedArray == null) {
                                    pageUpdatedArray = new ArrayList<BinderPage>();
                                }
                                pageUpdatedArray.add(page);
                            }
                        } else if("PAGE_DELETE".equals(operation)) {
                            String pageId = item.stringValueWithKey("page_id");

                            BinderPage page = mPages.remove(pageId);
                            if(page != null) {
                                if(pageDeletedArray == null) {
                                    pageDeletedArray = new ArrayList<BinderPage>();
                                }
                                pageDeletedArray.add(page);
                            }
                        }

                        // Is the thumbnail changed?
                        if(item.hasKey("file_thumbnail_changed")) {

                        }
                        if(item.hasKey("page_thumbnail_changed")) {

                        }
                    }
                }
            }

            // Notify the callback
            if (mOnBinderFilePageCallback != null) {
                // datas may be null here, so the null check comes before reading the order flags.
                boolean fileOrderUpdate = datas != null && datas.hasKey("file_order_update");
                if(fileOrderUpdate) {
                    mOnBinderFilePageCallback.onBinderFileOrderUpdated(null);
                }
                boolean pageOrderUpdate = datas != null && datas.hasKey("page_order_update");
                if(pageOrderUpdate) {
                    mOnBinderFilePageCallback.onBinderPageOrderUpdated();
                }
                if(fileAddedArray != null && !fileAddedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderFilesCreated(fileAddedArray);
                }
                if(fileUpdatedArray != null && !fileUpdatedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderFilesUpdated(fileUpdatedArray);
                }
                if(fileDeletedArray != null && !fileDeletedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderFilesDeleted(fileDeletedArray);
                }
                if(pageAddedArray != null && !pageAddedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderPagesCreated(pageAddedArray);
                }
                if(pageUpdatedArray != null && !pageUpdatedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderPagesUpdated(pageUpdatedArray);
                }
                if(pageDeletedArray != null && !pageDeletedArray.isEmpty()) {
                    mOnBinderFilePageCallback.onBinderPagesDeleted(pageDeletedArray);
                }
            }
        }
    }

    //-----------------------------------------------------------
    //      Unsubscribe pages retrieving
    //-----------------------------------------------------------
    private void unsubscribePageListener() {
        // isEmpty is also true for null, and the id is cleared after unregistering, so a second
        // call does nothing.
        if (!StringUtils.isEmpty(mPagesRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mPagesRequestId);
            mPagesRequestId = null;
        }
    }
}
