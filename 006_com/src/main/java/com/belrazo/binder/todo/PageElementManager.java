/*
 * Implements the page-level document controller by sending board-page requests through the shared
 * SDK, each tagged with a random UUID request id. openPage stores the page and listener that later
 * calls depend on. loadFiles and loadNotes open subscriptions: the first reply fills the caller's
 * callback, and later pushes are diffed against the elementsById and commentsById caches and
 * reported to the listener. The create, update, delete, assign and signing calls are one-shot
 * requests whose replies map SUCCESS to onSuccess and any other code to onError. Some of them
 * chain a second request from the first reply, either a resource upload followed by an element
 * update or a signee lookup or creation followed by assignment. reload unregisters the listeners
 * set up by loadFiles, loadNotes and release and sends an unsubscribe for the page.
 */
package com.belrazo.binder.todo;

import android.support.annotation.NonNull;

import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.entity.Assignee;
import com.belrazo.binder.entity.BinderPositionComment;
import com.belrazo.binder.entity.NullEntity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.entity.SignatureElement;
import com.belrazo.binder.file.FileCopier;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PageElementManager implements DocumentController {
    static final String TAG = PageElementManager.class.getSimpleName();

    /**
     * Fetched once when the manager is built, so every request from this instance goes through the
     * same SDK object.
     */
    private MxBinderSdk sdk = SdkProvider.getSdk();
    private DocumentListener listener;
    /**
     * Package-visible so SigneeCreateCallback can read the object id when a signee reply arrives.
     * It is set by openPage, and most request methods read it without a null check, so openPage
     * has to run before them.
     */
    PageEntity page;
    /**
     * Id of the page subscription. release generates it once and reuses it on later calls until
     * reload unregisters it and sets it back to null.
     */
    private String subscribeRequestId;

    /**
     * Id under which the elements listener is registered. It is replaced on each loadFiles call,
     * so pushes for an older request no longer reach this manager.
     */
    private String elementsRequestId;
    /**
     * Cache keyed by element id, so the initial list and later ADD/UPDATE/DELETE pushes hand out
     * the same ResourceElement object for the same id. Only loadFiles clears it; DELETE pushes
     * remove single entries.
     */
    private Map<String, ResourceElement> elementsById = new HashMap<>();
    private String pageSubscribeId;
    private String commentsRequestId;
    /**
     * Same role as elementsById but for position comments; loadNotes does not clear it, so comment
     * objects survive repeated loads.
     */
    private Map<String, BinderPositionComment> commentsById = new HashMap<>();

    @Override
    public final void openPage(PageEntity page, DocumentListener callback) {
        // Only stores the values; nothing is sent until another method is called.
        this.page = page;
        this.listener = callback;
    }

    /*
     * SUBSCRIBE_BOARD_PAGE
     */
    @Override
    public final void release() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        // The listener is registered only on the first call. Later calls resend the subscribe
        // request under the same id without registering handlePageUpdated a second time.
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            sdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
                // Initial replies are ignored; only pushed page events reach handlePageUpdated.
                @Override
                public void onExecute(JsonResponse response, String requestId) {

                }

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    handlePageUpdated(response);
                }
            });
        }
        req.setRequestId(subscribeRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);
        // Sent as a long request under the subscription id, so pushes for that id land in the
        // listener registered above.
        sdk.sendLongRequest(req);
    }

    /*
     * Handle page update.
     */
    private void handlePageUpdated(JsonResponse response) {
        // Null, non-SUCCESS or data-less pushes are dropped without telling the listener.
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }
        JsonResponseData datas = response.getDatas();
        if (datas == null) {
            return;
        }
        List<JsonResponseData> eventList = datas.datasWithKey("event");
        if (eventList != null) {
            // Events in one push are handled in order, so a push carrying PAGE_UPDATED then
            // PAGE_VECTOR_UPDATED calls onSyncStarted and then onSyncCompleted.
            for (JsonResponseData data : eventList) {
                String event = data.stringValueWithKey("name");
                if ("PAGE_VECTOR_UPDATED".equals(event)) {
                    if (listener != null) {
                        listener.onSyncCompleted();
                    }
                } else if ("PAGE_UPDATED".equals(event)) {
                    if (listener != null) {
                        listener.onSyncStarted();
                    }
                } else if ("PAGE_DELETED".equals(event)) {
                    continue;
                }
            }
        }
    }

    /*
     * RETRIEVE_LIST of the page elements, subscribed for updates.
     */
    @Override
    public final void loadFiles(final ApiCallbacks.Callback<List<ResourceElement>> callback) {
        // Clearing the cache and the previous subscription first means a reload starts with fresh
        // objects, and the old request id stops receiving pushes.
        elementsById.clear();
        clearElementsSubscription();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        elementsRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(elementsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleElementsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleElementsUpdate(response);
            }
        });
        req.setRequestId(elementsRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // Asks for the page's elements property and keeps the request open for later pushes.
        req.addDataItem("property", "elements");
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    /*
     * Handle get elements response.
     */
    private void handleElementsResponse(JsonResponse response, ApiCallbacks.Callback<List<ResourceElement>> completion) {
        // A null response returns without calling completion, so the caller hears nothing in that
        // case.
        if (null == response) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            // Built even when the data or the elements key is missing, so a SUCCESS reply with no
            // data yields an empty list rather than an error.
            List<ResourceElement> elements = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> elementList = datas.datasWithKey("elements");
                if (elementList != null) {
                    for (JsonResponseData data : elementList) {
                        String itemId = data.stringValueWithKey("id");
                        // Reuses the cached object when the id is known. A reply listing id x
                        // twice puts the same object into the result twice and into the cache
                        // once.
                        ResourceElement element = elementsById.get(itemId);
                        if (element == null) {
                            element = new ResourceElement();
                            element.setItemId(itemId);
                            element.setObjectId(page.getObjectId());
                            elementsById.put(itemId, element);
                        }
                        elements.add(element);
                    }
                }
            }
            if (completion != null) {
                completion.onSuccess(elements);
            }
        } else {
            if (completion != null) {
                completion.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /*
     * Handle get elements update.
     */
    private void handleElementsUpdate(JsonResponse response) {
        if (null == response) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }
        // Changes are sorted into three lists, and the listener gets at most one call per kind, in
        // the order added, updated, deleted.
        List<ResourceElement> updatedElements = new ArrayList<>();
        List<ResourceElement> newElements = new ArrayList<>();
        List<ResourceElement> removedElements = new ArrayList<>();
        JsonResponseData datas = response.getDatas();
        if (datas != null) {
            List<JsonResponseData> elementList = datas.datasWithKey("elements");
            if (elementList != null) {
                for (JsonResponseData data : elementList) {
                    String itemId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    // ADD reuses a cached object if the id is already known, so a repeated ADD
                    // reports the existing object instead of creating a second one.
                    if ("ADD".equals(operation)) {
                        ResourceElement element = elementsById.get(itemId);
                        if (element == null) {
                            element = new ResourceElement();
                            element.setItemId(itemId);
                            element.setObjectId(page.getObjectId());
                            elementsById.put(itemId, element);
                        }
                        newElements.add(element);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id that is not in the cache is dropped, because there
                        // is no object to report.
                        ResourceElement element = elementsById.get(itemId);
                        if (element != null) {
                            updatedElements.add(element);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE takes the entry out of the cache but still reports the object
                        // that was handed out earlier.
                        ResourceElement element = elementsById.remove(itemId);
                        if (element != null) {
                            removedElements.add(element);
                        }
                    }
                }
            }
        }
        // Example: a push with ADD a, UPDATE b (not cached) and DELETE c (cached) yields
        // onDocumentsAdded([a]) then onDocumentsDeleted([c]), with no update call. Operations
        // other than these three are ignored.
        if (listener != null) {
            if (!newElements.isEmpty()) {
                listener.onDocumentsAdded(newElements);
            }
            if (!updatedElements.isEmpty()) {
                listener.onDocumentsUpdated(updatedElements);
            }
            if (!removedElements.isEmpty()) {
                listener.onDocumentsDeleted(removedElements);
            }
        }
    }

    /*
     * Handle get position comments response.
     */
    private void handlePositionCommentsResponse(JsonResponse response, ApiCallbacks.Callback<List<BinderPositionComment>> completion) {
        // Mirrors handleElementsResponse, but for the page_position_comments key and the
        // commentsById cache; a null response again skips completion.
        if (null == response) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> comments = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> elementList = datas.datasWithKey("page_position_comments");
                if (elementList != null) {
                    for (JsonResponseData data : elementList) {
                        String itemId = data.stringValueWithKey("id");
                        // commentsById is never cleared by loadNotes, so a comment seen in an
                        // earlier load comes back as the same object.
                        BinderPositionComment comment = commentsById.get(itemId);
                        if (comment == null) {
                            comment = new BinderPositionComment();
                            comment.setItemId(itemId);
                            comment.setObjectId(page.getObjectId());
                            commentsById.put(itemId, comment);
                        }
                        comments.add(comment);
                    }
                }
            }
            if (completion != null) {
                completion.onSuccess(comments);
            }
        } else {
            if (completion != null) {
                completion.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /*
     * Handle position comments update.
     */
    private void handlePositionCommentsUpdate(JsonResponse response) {
        if (null == response) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }
        List<BinderPositionComment> updatedComments = new ArrayList<>();
        List<BinderPositionComment> newComments = new ArrayList<>();
        List<BinderPositionComment> removedComments = new ArrayList<>();
        JsonResponseData datas = response.getDatas();
        if (datas != null) {
            List<JsonResponseData> elementList = datas.datasWithKey("page_position_comments");
            if (elementList != null) {
                for (JsonResponseData data : elementList) {
                    String itemId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    // Same cache rules as handleElementsUpdate: ADD reuses known ids, UPDATE of an
                    // unknown id is dropped, and DELETE removes the entry from commentsById.
                    if ("ADD".equals(operation)) {
                        BinderPositionComment position = commentsById.get(itemId);
                        if (position == null) {
                            position = new BinderPositionComment();
                            position.setItemId(itemId);
                            position.setObjectId(page.getObjectId());
                            commentsById.put(itemId, position);
                        }
                        newComments.add(position);
                    } else if ("UPDATE".equals(operation)) {
                        BinderPositionComment position = commentsById.get(itemId);
                        if (position != null) {
                            updatedComments.add(position);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderPositionComment position = commentsById.remove(itemId);
                        if (position != null) {
                            removedComments.add(position);
                        }
                    }
                }
            }
        }
        // Added, updated and removed comments are reported through onFileOrderChanged,
        // onPageOrderChanged and onSyncFailed respectively. None of these calls carries the
        // comment objects, so the listener learns only that some comment changed in that way.
        if (listener != null) {
            if (!newComments.isEmpty()) {
                listener.onFileOrderChanged();
            }
            if (!updatedComments.isEmpty()) {
                listener.onPageOrderChanged();
            }
            if (!removedComments.isEmpty()) {
                listener.onSyncFailed();
            }
        }
    }

    /*
     * RETRIEVE_LIST of the page position comments, subscribed for updates.
     */
    @Override
    public final void loadNotes(final ApiCallbacks.Callback<List<BinderPositionComment>> callback) {
        // Drops the previous comment listener before registering a new one under a fresh id;
        // unlike loadFiles, it keeps the comment cache.
        clearCommentsSubscription();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(commentsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // The initial list goes to the caller's callback, and later pushes go to
                // handlePositionCommentsUpdate.
                handlePositionCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handlePositionCommentsUpdate(response);
            }
        });
        req.setRequestId(commentsRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "page_position_comments");
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    /*
     * DELETE_PAGE_ELEMENT
     */
    @Override
    public final void updateFile(final ResourceElement element, final ApiCallbacks.Callback<Void> callback) {
        // Wraps the single element in a list, so the request carries that one element's id in a
        // list under elements.
        List<ResourceElement> elements = Arrays.asList(element);
        if ((elements == null) || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }
        // Addresses the page itself and names the element ids in the data. The reply goes through
        // DeleteElementsCallback, which passes only success or the error to callback.
        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        List<String> deletedItems = new ArrayList<>();
        for (ResourceElement item : elements) {
            deletedItems.add(item.getItemId());
        }
        req.addDataItem("elements", deletedItems);
        Log.i(TAG, "deleteElements(), req={}", req);
        sdk.sendRequest(req, new DeleteElementsCallback(this, callback));
    }

    /*
     * CREATE_PAGE_ELEMENT
     */
    @Override
    public final void createFile(final String svgTag, final int elementType, final List<String> resourceNames, final List<String> resourcePaths, final ApiCallbacks.Callback<ResourceElement> callback) {
        // A null or empty tag returns before any request is sent, and callback is never called.
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // Marks the request silent when notifications are off for the page's binder.
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", elementType);
        // resource_names is sent only when given, but resource_paths is always sent, possibly as
        // an empty list.
        if (resourceNames != null) {
            req.addDataItem("resource_names", resourceNames);
        }
        List<String> copiedPaths = new ArrayList<>();
        // Each non-empty local path is copied into the SDK's resource temp folder, and the copy's
        // absolute path is sent instead. Empty entries are skipped, so three paths with one empty
        // give two copied paths, and the names and paths lists can then differ in length.
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File copiedFile = FileCopier.copyFileToFolder(path, SdkProvider.getSdk().getResourceTempFolder());
                copiedPaths.add(copiedFile.getAbsolutePath());
            }
        }
        req.addDataItem("resource_paths", copiedPaths);
        Log.i(TAG, "createElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    ResourceElement element = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        // The new element's id comes back under item_id. A cached object is
                        // returned if one exists; otherwise a fresh object is built and not added
                        // to elementsById. A SUCCESS reply without data gives callback null.
                        String itemId = datas.stringValueWithKey("item_id");
                        element = elementsById.get(itemId);
                        if (element == null) {
                            element = new ResourceElement();
                            element.setItemId(itemId);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * CREATE_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void fetchFile(final String svgTag, final int elementType, final ApiCallbacks.Callback<ResourceElement> callback) {
        // Only null is rejected here, so an empty tag is still sent, whereas createFile rejects
        // empty tags too.
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", elementType);
        Log.i(TAG, "createSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    SignatureElement element = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        // The new id is read from element_id and wrapped in a new
                        // SignatureElement; the cache is neither read nor updated.
                        String itemId = datas.stringValueWithKey("element_id");
                        element = new SignatureElement();
                        element.setItemId(itemId);
                        element.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * UPDATE_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void updateFileMetadata(@NonNull ResourceElement element, @NonNull String svgTag, List<String> resourceNames, List<String> resourcePaths, final ApiCallbacks.Callback<Void> callback) {
        // A null element or tag returns without calling callback.
        if ((element == null) || (svgTag == null)) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // Addressed by the element's own id rather than the page's.
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        // resource_names is sent even when null. resourcePaths is iterated directly, so callers
        // must pass a non-null list.
        req.addDataItem("resource_names", resourceNames);
        List<String> copiedPaths = new ArrayList<>();
        for (String path : resourcePaths) {
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            // Same copy step as createFile: each non-empty path is copied to the SDK temp folder,
            // and the copy's path is sent.
            File copiedFile = FileCopier.copyFileToFolder(path, SdkProvider.getSdk().getResourceTempFolder());
            copiedPaths.add(copiedFile.getAbsolutePath());
        }
        req.addDataItem("resource_paths", copiedPaths);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT for one element with its svg tag and an is_signed flag,
     * and reports only success or the error. removeAnnotation uses it, and so does
     * updateAnnotation when not offline. A null element or tag returns without calling callback,
     * whereas updateSignatureElementOffline accepts a null tag.
     */
    private void updateLocalSignatureElement(@NonNull ResourceElement element, @NonNull String svgTag, boolean isLocalSigned, final ApiCallbacks.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);
        if ((element == null) || (svgTag == null)) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("is_signed", isLocalSigned);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * DELETE_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void deleteFiles(@NonNull List<ResourceElement> elements, final ApiCallbacks.Callback<Void> callback) {
        // elements must be non-null; an empty list only logs and returns, without calling
        // callback.
        if (elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        final JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // All element ids go into one request, so deleting three elements takes one call and one
        // reply.
        List<String> deletedItems = new ArrayList<>();
        for (ResourceElement element : elements) {
            deletedItems.add(element.getItemId());
        }
        req.addDataItem("elements", deletedItems);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * CREATE_SIGNATURE_SIGNEE and ASSIGN_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void setFilePermission(@NonNull ResourceElement element, Assignee member, final ApiCallbacks.Callback<Void> callback) {
        // A null member returns without calling callback.
        if (member == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }
        // getSignee sets the returned object's id from inside its response listener. The id is
        // present here only if that reply has already been handled; otherwise the create branch
        // below runs.
        NullEntity signee = getSignee(member);
        if ((signee == null) || TextUtils.isEmpty(signee.getItemId())) {
            // Create the signee first, then assign the element once it is created.
            ApiCallbacks.Callback<NullEntity> completion = new SigneeAssignCallback(this, element, callback);
            if (member == null) {
                Log.w(TAG, "createSignee: no member object!");
            } else if ((page == null) || (page.getFile() == null)) {
                Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            } else {
                signee = getSignee(member);  // check whether the signee already exists.
                if ((signee == null) || TextUtils.isEmpty(signee.getItemId())) {
                    // Signees are created on the page's file item, not the page item. The member
                    // is identified by user_id when it has one, and by email otherwise.
                    JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
                    req.setRequestId(UUID.randomUUID().toString());
                    req.setItemId(page.getFile().getItemId());
                    req.setObjectId(page.getObjectId());
                    if (StringUtils.isEmpty(member.getUserId())) {
                        req.addDataItem("email", member.getEmail());
                    } else {
                        req.addDataItem("user_id", member.getUserId());
                    }
                    Log.i(TAG, "createSignee: req={}", req);
                    // Reply chain: SigneeCreateCallback builds a signee from signee_id, then
                    // SigneeAssignCallback calls assignSignee with it.
                    sdk.sendRequest(req, new SigneeCreateCallback(this, completion));
                } else {
                    Log.i(TAG, "No need to create signee as it was existed.");
                    // A signee found on this second lookup skips creation and goes straight to
                    // assignment through the same completion.
                    completion.onSuccess(signee);
                }
            }
        } else {
            // The first lookup already had an id, so the element is assigned directly.
            assignSignee(element, signee, callback);
        }
    }

    /**
     * Looks up the member's signee on the page's file and returns a NullEntity at once. Its item
     * and object ids are set only when the GET_SIGNEE reply arrives with SUCCESS and data. It
     * returns null only when the page, the file or the member is missing, and a failed or
     * data-less reply leaves the returned object without an id.
     */
    private NullEntity getSignee(Assignee member) {
        if ((page == null) || (page.getFile() == null)) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        }
        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        }
        final NullEntity signee = new NullEntity();
        JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getItemId());
        req.setObjectId(page.getObjectId());
        // user_id is preferred; email is sent only when the user id is empty.
        if (StringUtils.isEmpty(member.getUserId())) {
            req.addDataItem("email", member.getEmail());
        } else {
            req.addDataItem("user_id", member.getUserId());
        }
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String signeeId = datas.stringValueWithKey("signee_id");
                        signee.setItemId(signeeId);
                        signee.setObjectId(page.getObjectId());
                    } else {
                        Log.w(TAG, "onResponse: no data!");
                    }
                }
            }
        });
        return signee;
    }

    /**
     * Package-visible so SigneeAssignCallback can finish the create-then-assign chain. A null
     * element, signee or page returns without calling callback.
     */
    void assignSignee(ResourceElement element, NullEntity signee, final ApiCallbacks.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "assignSignatureElementTo: no element!");
            return;
        }
        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // The element's id addresses the request, and signee_id carries whatever id the signee
        // holds.
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("signee_id", signee.getItemId());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * UNASSIGN_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void deleteFile(@NonNull ResourceElement element, final ApiCallbacks.Callback<Void> callback) {
        // A null element or page returns without calling callback.
        if (element == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }
        // Sends UNASSIGN_PAGE_SIGNATURE_ELEMENT for the element's id with no data; the reply gives
        // only success or the error.
        JsonRequest req = new JsonRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE and LOCAL_UPDATE_SIGNATURE_ELEMENT
     */
    @Override
    public final void addAnnotation(@NonNull SignatureElement element, String svgTag, String resourceName, String resourcePath, final ApiCallbacks.Callback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        // The resource is uploaded first only when both name and path are non-empty.
        // updateAnnotation then updates the element locally, because isOffline is true.
        if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourcePath)) {
            updateAnnotation(element, svgTag, resourceName, resourcePath, true, callback);
        } else {
            // Without a resource, the element is updated locally right away. Example: if
            // isSignCompleted() is true and svgTag is null, is_signed false is sent; with any
            // non-null tag, true is sent.
            boolean isLocalSigned = element.isSignCompleted();
            isLocalSigned = (svgTag == null) ? false : isLocalSigned;
            updateSignatureElementOffline(element, svgTag, isLocalSigned, callback);
        }
    }

    /*
     * UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE and UPDATE_PAGE_SIGNATURE_ELEMENT
     */
    @Override
    public final void removeAnnotation(@NonNull SignatureElement element, String svgTag, String resourceName, String resourcePath, final ApiCallbacks.Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        // Same split as addAnnotation, but both branches end in the server-side
        // UPDATE_PAGE_SIGNATURE_ELEMENT request.
        if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourcePath)) {
            updateAnnotation(element, svgTag, resourceName, resourcePath, false, callback);
        } else {
            // Here is_signed comes straight from isSignCompleted(), and a null svgTag makes
            // updateLocalSignatureElement return without calling callback.
            updateLocalSignatureElement(element, svgTag, element.isSignCompleted(), callback);
        }
    }

    /*
     * UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE, then updates the element locally or on the server.
     */
    @Override
    public final void updateAnnotation(SignatureElement element, String svgTag, String resourceName, String resourcePath, boolean isOffline, final ApiCallbacks.Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isOffline, callback);
        // A null page returns without calling callback.
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The upload is addressed by the page id, not the element id; name and path are added only
        // when non-empty.
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        if (!StringUtils.isEmpty(resourceName)) {
            req.addDataItem("resource_name", resourceName);
        }
        if (!StringUtils.isEmpty(resourcePath)) {
            req.addDataItem("resource_path", resourcePath);
        }
        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    // On success the second request runs, and callback is called only from that
                    // second reply. On failure callback gets the upload's error and no update is
                    // sent. Here isSigned is isSignCompleted() as is, without the null-tag
                    // override that addAnnotation applies.
                    if (isOffline) {
                        updateSignatureElementOffline(element, svgTag, element.isSignCompleted(), callback);
                    } else {
                        updateLocalSignatureElement(element, svgTag, element.isSignCompleted(), callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * LOCAL_UPDATE_SIGNATURE_ELEMENT
     */
    private void updateSignatureElementOffline(@NonNull ResourceElement element, String svgTag, boolean isSigned, final ApiCallbacks.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        // A null element or page returns without calling callback; a null or empty svgTag is
        // allowed and simply left out.
        if (element == null) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        if (!StringUtils.isEmpty(svgTag)) {
            req.addDataItem("svg_tag", svgTag);
        }
        // is_signed is always sent, so a request without a tag still carries the flag.
        req.addDataItem("is_signed", isSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * UPDATE_PAGE_ELEMENT
     */
    @Override
    public final void copyFile(ResourceElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, final ApiCallbacks.Callback<ResourceElement> callback) {
        // A null element or tag returns without calling callback.
        if ((element == null) || (svgTag == null)) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("resource_names", resourceNames);
        List<String> copiedPaths = new ArrayList<>();
        // resourcePaths is iterated without a null check, so it must be a list; each non-empty
        // path is copied to the temp folder first.
        for (String path : resourcePaths) {
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            File copiedFile = FileCopier.copyFileToFolder(path, SdkProvider.getSdk().getResourceTempFolder());
            copiedPaths.add(copiedFile.getAbsolutePath());
        }
        req.addDataItem("resource_paths", copiedPaths);
        Log.i(TAG, "updateElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    ResourceElement element = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        // The reply's item_id is resolved against elementsById; an unknown id
                        // yields a new object that is not cached.
                        String itemId = datas.stringValueWithKey("item_id");
                        element = elementsById.get(itemId);
                        if (element == null) {
                            element = new ResourceElement();
                            element.setItemId(itemId);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /*
     * UNSUBSCRIBE_BOARD_PAGE
     */
    @Override
    public final void reload() {
        // Listener ids are unregistered before the request goes out, so no element or comment push
        // is handled after this point.
        clearElementsSubscription();
        if (StringUtils.isNotEmpty(pageSubscribeId)) {
            sdk.unregisterSubscribeListener(pageSubscribeId);
            pageSubscribeId = null;
        }
        clearCommentsSubscription();
        // Without a page, the unsubscribe request is skipped and subscribeRequestId stays
        // registered.
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }
        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", req);
        // Sent with a null listener, so the reply is not examined.
        sdk.sendRequest(req, null);

        // The page subscription id is dropped last, so the next release call registers a new
        // listener under a new UUID.
        if (StringUtils.isNotEmpty(subscribeRequestId)) {
            sdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Unregisters the comment listener and nulls its id, so a second call does nothing.
     */
    private void clearCommentsSubscription() {
        if (StringUtils.isNotEmpty(commentsRequestId)) {
            sdk.unregisterSubscribeListener(commentsRequestId);
            commentsRequestId = null;
        }
    }

    /**
     * Same for the elements listener; loadFiles calls it before registering a new listener, and
     * reload calls it too.
     */
    private void clearElementsSubscription() {
        if (StringUtils.isNotEmpty(elementsRequestId)) {
            sdk.unregisterSubscribeListener(elementsRequestId);
            elementsRequestId = null;
        }
    }
}
