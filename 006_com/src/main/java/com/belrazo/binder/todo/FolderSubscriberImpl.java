/*
 * Subscribes to a binder's folder list through the shared SDK. attach must run first, because
 * subscribeSubFolders builds its RETRIEVE_LIST request from the binder's object id. The first
 * reply is turned into folder entities for the load callback by handleFoldersResponse, and later
 * pushes are sorted into added, updated and deleted batches by handleFoldersUpdate. Each
 * subscribeSubFolders call first drops the previous listener, so one folder subscription listener
 * is kept; cleanup unregisters it along with the other listener ids.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.sdk.entity.FolderEntity;
import com.belrazo.binder.entity.GenericEntity;
import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;
import com.syvilor.element.PathSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FolderSubscriberImpl implements FolderSubscriber {
    private static final String TAG = FolderSubscriberImpl.class
            .getSimpleName();

    private GenericEntity binder;

    private String folderRequestId;
    private String itemRequestId;

    private MxBinderSdk sdk = null;

    private BinderPage fileFolderCallback;


    private String subscribeRequestId;

    public FolderSubscriberImpl() {
        this.sdk = SdkProvider.getSdk();
    }

    /**
     * Stores the binder whose object id subscribeSubFolders sends and stamps on every folder
     * entity. Call it before subscribing.
     */
    @Override
    public final void attach(GenericEntity binder, BinderPage callback,
            PathSegment next) {
        this.binder = binder;
        // the passed callback is not kept
        fileFolderCallback = null;
    }

    @Override
    public final void subscribeSubFolders(final FolderEntity folder,
            final LoadCallback<List<FolderEntity>> callback) {

        // Drops the previous listener locally only; no unsubscribe request is sent.
        unsubscribeSubFolders();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(subscribeRequestId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response,
                            String requestId) {
                        // The first reply builds the folder list for the load callback. Later
                        // pushes on the same id go to handleFoldersUpdate.
                        handleFoldersResponse(FolderSubscriberImpl.this,
                                response, callback);

                    }

                    @Override
                    public void onResponse(JsonResponse response,
                            String requestId) {
                        handleFoldersUpdate(FolderSubscriberImpl.this, response);

                    }
                });


        req.setRequestId(subscribeRequestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "folders");
        Log.i(TAG, "subscribeSubFolders(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public final void cleanup() {
        unsubscribeSubFolders();

        // These ids are unregistered only when set, so cleanup can run more than once.
        if (!StringUtils.isEmpty(folderRequestId)) {
            sdk.unregisterSubscribeListener(folderRequestId);
            folderRequestId = null;
        }

        if (!StringUtils.isEmpty(itemRequestId)) {
            sdk.unregisterSubscribeListener(itemRequestId);
            itemRequestId = null;
        }
        fileFolderCallback = null;
    }


    private void unsubscribeSubFolders() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            sdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }


    /**
     * Folder ids are read as a string array under data directly on the response, not from getDatas
     * as in the update handler.
     */
    static void handleFoldersResponse(FolderSubscriberImpl self, JsonResponse response,
            LoadCallback<List<FolderEntity>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }
        ResponseCodeType code = response.getCodeType();
        if (code == ResponseCodeType.SUCCESS) {
            List<FolderEntity> list = new ArrayList<FolderEntity>();
            // Retrieve folders
            String[] datas = response.stringArrayValueWithKey("data");
            if (null != datas) {
                for (String data : datas) {
                    String itemId = data;
                    // A fresh entity is made per id, with no cache. Data of f1 and f2 gives two
                    // new folders with those item ids and the binder's object id, separate
                    // instances from any earlier call.
                    FolderEntity f = new FolderEntity();
                    f.setItemId(itemId);
                    f.setObjectId(self.binder.getObjectId());
                    list.add(f);
                }
            }
            // Notify observer
            if (callback != null) {
                // A missing array still yields onSuccess with an empty list.
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(),
                        response.getErrorDescription());
            }
        }
    }

    /**
     * Each entry of the folders list becomes a new entity and is filed by its operation field.
     * Entries with any other operation are dropped.
     */
    static void handleFoldersUpdate(FolderSubscriberImpl self,
            JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        ResponseCodeType code = response.getCodeType();
        if (code == ResponseCodeType.SUCCESS) {
            List<FolderEntity> addList = new ArrayList<FolderEntity>();
            List<FolderEntity> updateList = new ArrayList<FolderEntity>();
            List<FolderEntity> deleteList = new ArrayList<FolderEntity>();

            JsonResponseData json = response.getDatas();
            if (json != null) {
                // Retrieve folders
                List<JsonResponseData> datas = json
                        .datasWithKey("folders");
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String itemId = data.stringValueWithKey("id");
                        FolderEntity f = new FolderEntity();
                        f.setItemId(itemId);
                        f.setObjectId(self.binder.getObjectId());
                        String operation = data
                                .stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            addList.add(f);
                        } else if ("UPDATE".equals(operation)) {
                            updateList.add(f);
                        } else if ("DELETE".equals(operation)) {
                            deleteList.add(f);
                        }
                    }
                }

            }
            if (self.fileFolderCallback != null) {

            }
        }

    }


}
