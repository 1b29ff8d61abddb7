/*
 * Binds to one page through init, then turns each page operation into a JsonRequest that carries
 * the page id and object id and is sent through the sdk. Operations cover drawn elements,
 * signature elements, comments, position comments, signees and page attributes. One-shot
 * operations report through a per-call Interactor.Callback: a SUCCESS code maps to onCompleted and
 * any other code to onError with the response's code and description. The list subscriptions
 * register a listener under a random UUID: onExecute delivers the initial list to the caller, and
 * onResponse delivers ADD/UPDATE/DELETE changes, which are merged into id-keyed caches and
 * forwarded to the page callback given in init. Because almost every method dereferences page,
 * init must be called first, and cleanup later removes the registered listeners.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Holds one page, its push callback, one subscription id per stream and one identity cache per
 * entity kind, all mutated from request builders and response listeners without synchronization.
 */
public class PageProfileInteractorImpl implements PageProfileInteractor {
    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = "PageProfileInteractorImpl";

    /**
     * Obtained once from the factory in the constructor; every request, listener registration and
     * temp-folder lookup goes through it.
     */
    private MxBinderSdk sdk;

    /**
     * Set only by init; nearly every request builder reads page.getId() or page.getObjectId()
     * without a null check, so init must run before them.
     */
    private BinderPage page;
    /**
     * Receives pushed page, element, comment, position comment and activity changes; every push
     * handler checks it for null before calling it.
     */
    private OnBinderPageCallback callback;

    /**
     * Non-empty only while a page subscription listener is registered; subscribe reuses it, and
     * unsubscribe unregisters it and resets it to null.
     */
    private String pageSubscribeId;
    /**
     * Request id of the current elements list subscription; it is replaced on each
     * subscribeElements call after the old listener is unregistered.
     */
    private String elementsSubscribeId;
    /**
     * Shared by subscribeComments and subscribeActivities, so at most one of those two listeners
     * is registered at a time; each of them unregisters whatever this id currently points to.
     */
    private String commentsSubscribeId;
    /**
     * Request id of the current position-comment list subscription; it is null when none is
     * registered.
     */
    private String positionCommentsSubscribeId;

    /**
     * Maps element id to the single BinderPageElement instance handed out for it, so the initial
     * list, later pushes and create/update results can share instances; DELETE pushes remove
     * entries.
     */
    private Map<String, BinderPageElement> elementCache = new HashMap<>();
    /**
     * Identity cache for page comments, filled by the initial list and by ADD pushes; unlike the
     * element cache it is kept across resubscribes.
     */
    private Map<String, BinderComment> commentCache = new HashMap<>();
    /**
     * Identity cache for position comments; it follows the same add, reuse and remove rules as the
     * comment cache.
     */
    private Map<String, BinderPositionComment> positionCommentCache = new HashMap<>();
    /**
     * Identity cache for file activity feeds; entries are removed only by DELETE pushes on the
     * activities subscription.
     */
    private Map<String, BinderFeed> feedCache = new HashMap<>();

    public PageProfileInteractorImpl() {
        // The sdk is fixed for this instance's lifetime; later calls to SdkFactory.getBinderSdk()
        // inside methods are used only to look up the resource temp folder.
        sdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(BinderPage page, OnBinderPageCallback callback) {
        this.page = page;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        // The listener is registered only when no id exists yet; after unsubscribe has nulled the
        // id, the next call registers a fresh listener under a new UUID.
        if (StringUtils.isEmpty(pageSubscribeId)) {
            pageSubscribeId = UUID.randomUUID().toString();
            sdk.registerSubscribeListener(pageSubscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    // Each pushed page event goes to handlePageUpdated, which fans it out to the
                    // page callback by event name.
                    handlePageUpdated(response);
                }

                @Override
                public void onExecute(JsonResponse response, String subscribeId) {
                }
            });
        }
        // The request id must equal the listener's registration id, because that id is how the sdk
        // routes responses back to this listener.
        req.setRequestId(pageSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);
        // Subscriptions are sent with sendLongRequest and no per-call listener; their responses
        // reach the listener registered under the request id.
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeElements(final Interactor.Callback<List<BinderPageElement>> callback) {
        // Clearing the cache first means the initial list builds new element instances, so objects
        // handed out by an earlier subscription are no longer updated by pushes.
        elementCache.clear();
        // Must run before the field is overwritten; otherwise the previous listener would stay
        // registered under an id nothing in this class refers to any more.
        unsubscribeElements();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        elementsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(elementsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(final JsonResponse response, String subscribeId) {
                // onExecute carries the full current list and is passed, together with the
                // caller's callback, to handleElementsResponse.
                handleElementsResponse(response, callback);
            }

            @Override
            public void onResponse(final JsonResponse response, String subscribeId) {
                // onResponse carries incremental ADD/UPDATE/DELETE entries, which
                // handleElementsUpdate merges into elementCache and reports to the page callback.
                handleElementsUpdate(response);
            }
        });
        req.setRequestId(elementsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // The property value selects which list of the page is retrieved; the matching response
        // handlers read the same "elements" key.
        req.addDataItem("property", "elements");
        // Marks the request as a subscription so that changes keep arriving at the registered
        // listener after the first result.
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeComments(final Interactor.Callback<List<BinderComment>> callback) {
        // This also unregisters an activities subscription, because both kinds of subscription
        // store their id in commentsSubscribeId.
        unsubscribeComments();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleCommentsUpdate(response);
            }
        });
        req.setRequestId(commentsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "page_comments");
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribePositionComments(final Interactor.Callback<List<BinderPositionComment>> callback) {
        unsubscribePositionComments();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        positionCommentsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(positionCommentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handlePositionCommentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handlePositionCommentsUpdate(response);
            }
        });
        req.setRequestId(positionCommentsSubscribeId);
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "page_position_comments");
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeActivities(boolean all, final Interactor.Callback<List<BinderFeed>> callback) {
        // Clears the comments subscription slot, because this stream reuses commentsSubscribeId; a
        // later subscribeComments call will in turn drop this activities listener.
        unsubscribeComments();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleActivitiesUpdate(response);
            }
        });
        req.setRequestId(commentsSubscribeId);
        // The item id is the file's id rather than the page's; when the page has no file, no item
        // id is set and only the object id identifies the scope.
        if (page.getFile() != null) {
            req.setItemId(page.getFile().getId());
        }
        req.setObjectId(page.getObjectId());
        req.addDataItem("property", "file_activities");
        // With all == false the extra page_id item narrows the file's activities to this page,
        // while all == true requests activity for the whole file.
        if (!all) {
            req.addDataItem("page_id", page.getId());
        }
        req.setSubscribe(true);
        sdk.sendLongRequest(req);
    }

    @Override
    public void deleteElement(BinderPageElement element, Interactor.Callback<Void> callback) {
        // Wraps the element in a one-item list; a null element therefore becomes a list holding
        // null and passes the emptiness check in deleteElements.
        deleteElements(Arrays.asList(element), callback);
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements, final Interactor.Callback<Void> callback) {
        // A null or empty list only logs a warning and returns, so the callback is never invoked
        // for that input.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        List<String> elementIds = new ArrayList<>();
        for (BinderPageElement element : elements) {
            elementIds.add(element.getId());
        }
        req.addDataItem("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);
        // The callback is optional; when it is given, success yields onCompleted(null) and any
        // other response code yields onError with the server's code and description.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createElement(String svgTag, Interactor.Callback<BinderPageElement> callback) {
        createElement(svgTag, 0, callback, false);
    }

    @Override
    public void createElement(String svgTag, int type, Interactor.Callback<BinderPageElement> callback, boolean suppressFeed) {
        // The casts select the single-String overload below, because two bare null literals would
        // match both the String and the List overloads ambiguously.
        createElement(svgTag, type, (String) null, (String) null, callback, suppressFeed);
    }

    @Override
    public void createElement(String svgTag, int type, String resourceName, String resourcePath, Interactor.Callback<BinderPageElement> callback, boolean suppressFeed) {
        // A single name or path becomes a one-item list, and null stays null, so the list overload
        // then sends no resource_names item and an empty resource_paths list.
        List<String> resourceNames = resourceName != null ? Arrays.asList(resourceName) : null;
        List<String> resourcePaths = resourcePath != null ? Arrays.asList(resourcePath) : null;
        createElement(svgTag, type, resourceNames, resourcePaths, callback, suppressFeed);
    }

    @Override
    public void createElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths,
                              final Interactor.Callback<BinderPageElement> callback, boolean suppressFeed) {
        // A null or empty SVG tag only logs a warning; no request is sent and the callback is not
        // invoked.
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // When notifications are turned off for the page's binder, the request is marked silent;
        // otherwise the silent flag is left at its default.
        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", type);

        // resource_names is added only when the list is non-null, while resource_paths below is
        // always added, even as an empty list.
        if (resourceNames != null) {
            req.addDataItem("resource_names", resourceNames);
        }

        // Each non-empty path is copied into the sdk's resource temp folder and the copy's
        // absolute path is sent instead of the original; for example, ["", "/a/x.png"] becomes a
        // single temp-folder path.
        List<String> newResourcePaths = new ArrayList<>();
        if (null != resourcePaths) {
            for (String path : resourcePaths) {
                if (StringUtils.isEmpty(path)) continue;

                // The returned File is dereferenced directly, so this line requires
                // copyFileToDirectory to return a file for every listed path.
                File f = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder());
                newResourcePaths.add(f.getAbsolutePath());
            }
        }
        req.addDataItem("resource_paths", newResourcePaths);

        // Sent as an option rather than a data item, under the key spelled exactly as written
        // here.
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                // On success the new element's id is read from "item_id", and the instance already
                // in elementCache is reused when an elements push has registered it.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderPageElement element = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        String elementId = datas.stringValueWithKey("item_id");
                        element = elementCache.get(elementId);
                        // When the id is not cached, a new element is created with the page's
                        // object id but is not put into the cache, so an ADD push arriving later
                        // for the same id creates a separate instance.
                        if (null == element) {
                            element = new BinderPageElement();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                        }
                    }

                    // If the response carries no data, the callback still receives onCompleted,
                    // but with a null element.
                    if (null != callback) {
                        callback.onCompleted(element);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createSignatureElement(String svgTag, int type, final Interactor.Callback<BinderPageElement> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", type);

        Log.i(TAG, "createSignatureElement(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderSignatureElement element = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        // The id comes from "element_id" rather than "item_id", and the element is
                        // always a new BinderSignatureElement that is never added to elementCache.
                        String elementId = datas.stringValueWithKey("element_id");
                        element = new BinderSignatureElement();
                        element.setId(elementId);
                        element.setObjectId(page.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(element);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void updateSignatureElement(@NonNull BinderPageElement element, @NonNull String svgTag, List<String> resourceNames, List<String> resourcePaths, final Interactor.Callback<Void> callback) {
        // The @NonNull annotations are not enforced, so this runtime check guards; a null element
        // or tag only logs a warning and the callback is not called.
        if (element != null && svgTag != null) {
            JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(element.getId());
            req.setObjectId(page.getObjectId());

            req.addDataItem("svg_tag", svgTag);
            // resource_names is sent even when it is null, unlike createElement, which omits the
            // item in that case.
            req.addDataItem("resource_names", resourceNames);

            // The resource paths are copied into the resource temp folder in the same way as in
            // createElement, and empty entries are skipped.
            List<String> newResourcePaths = new ArrayList<>();
            if (null != resourcePaths) {
                for (String path : resourcePaths) {
                    if (StringUtils.isEmpty(path)) continue;

                    File f = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder());
                    newResourcePaths.add(f.getAbsolutePath());
                }
            }
            req.addDataItem("resource_paths", newResourcePaths);

            Log.i(TAG, "updateSignatureElement(), req={}", req);
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
        }
    }

    @Override
    public void deleteSignatureElements(@NonNull List<BinderPageElement> elements, final Interactor.Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        for (BinderPageElement element : elements) {
            elementIds.add(element.getId());
        }
        req.addDataItem("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void assignSignatureElementTo(@NonNull final BinderPageElement element, UserObject userObject, final Interactor.Callback<Void> callback) {
        // A null user only logs a warning and returns, without invoking the callback.
        if (userObject == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        // getSigneeByUserId returns null only when page, file or member is missing; otherwise it
        // returns an object whose id is set only when its lookup listener has run on a success
        // response.
        final BinderSignee signee = getSigneeByUserId(userObject);
        // Both a null signee and an empty id send control through createSignee, which looks the
        // user up again before it sends CREATE_SIGNATURE_SIGNEE.
        if (signee == null || TextUtils.isEmpty(signee.getId())) {
            // Create signee if it doesn't exist
            createSignee(userObject, new Interactor.Callback<BinderSignee>() {
                @Override
                public void onCompleted(BinderSignee binderSignee) {
                    Log.i(TAG, "onCompleted");
                    // When creation succeeds but the response carried no data, binderSignee is
                    // null and neither assignElementToSignee nor the caller's callback is invoked.
                    if (binderSignee != null) {
                        assignElementToSignee(element, binderSignee, callback);
                    }
                }

                @Override
                public void onError(int errCode, String description) {
                    // A failure to create the signee is logged and forwarded unchanged to the
                    // caller's callback, if one was given.
                    Log.e(TAG, "onError: errorCode={}, message={}", errCode, description);
                    if (callback != null) {
                        callback.onError(errCode, description);
                    }
                }
            });
        } else {
            assignElementToSignee(element, signee, callback);
        }
    }

    @Override
    public void unassignSignatureElement(@NonNull BinderPageElement element, final Interactor.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void signElementOffline(@NonNull BinderSignatureElement signatureElement,
                                   String svgTag, String resourceName,
                                   String resourcePath, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                signatureElement, svgTag, resourceName, resourcePath, callback);

        if (null == signatureElement) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        // A missing name or a missing path counts as no resource; for example, a name given with
        // an empty path still takes the direct-update branch.
        if (StringUtils.isEmpty(resourceName) || StringUtils.isEmpty(resourcePath)) {
            // The element is marked signed only when it is locally signed and a tag is present;
            // for instance, isLocalSigned() true with a null tag sends is_signed false.
            boolean signed = signatureElement.isLocalSigned() && svgTag != null;
            updateSignatureElementOffline(signatureElement, svgTag, signed, callback);
        } else {
            uploadSignatureElementResource(signatureElement, svgTag, resourceName, resourcePath, true, callback);
        }
    }

    @Override
    public void signElement(@NonNull BinderSignatureElement signatureElement,
                            String svgTag, String resourceName, String resourcePath,
                            final Interactor.Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                signatureElement, svgTag, resourceName, resourcePath, callback);

        if (null == signatureElement) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        if (StringUtils.isEmpty(resourceName) || StringUtils.isEmpty(resourcePath)) {
            // isLocalSigned() is passed as is, without the svgTag check used offline; a null
            // svgTag makes updateSignatureElementSigned log and return without calling back.
            updateSignatureElementSigned(signatureElement, svgTag, signatureElement.isLocalSigned(), callback);
        } else {
            uploadSignatureElementResource(signatureElement, svgTag, resourceName, resourcePath, false, callback);
        }
    }

    @Override
    public void uploadSignatureElementResource(final BinderSignatureElement element, final String svgTag,
                                               String resourceName, String resourcePath, final boolean isOffline,
                                               final Interactor.Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}",
                element, svgTag, resourceName, resourcePath, isOffline, callback);

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        // Name and path are each sent only when non-empty, and the path is sent unchanged rather
        // than copied to the temp folder as createElement does.
        if (!StringUtils.isEmpty(resourceName)) {
            req.addDataItem("resource_name", resourceName);
        }
        if (!StringUtils.isEmpty(resourcePath)) {
            req.addDataItem("resource_path", resourcePath);
        }

        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // isOffline picks which update follows, and element.isLocalSigned() is read
                    // when the response arrives, not when the upload was requested.
                    if (isOffline) {
                        updateSignatureElementOffline(element, svgTag, element.isLocalSigned(), callback);
                    } else {
                        updateSignatureElementSigned(element, svgTag, element.isLocalSigned(), callback);
                    }
                } else {
                    // A failed upload reports onError directly and sends no element update.
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateElement(BinderPageElement element, String svgTag, Interactor.Callback<BinderPageElement> callback) {
        updateElement(element, svgTag, null, null, callback);
    }

    @Override
    public void updateElement(BinderPageElement element, String svgTag,
                              List<String> resourceNames, List<String> resourcePaths,
                              final Interactor.Callback<BinderPageElement> callback) {
        if (element != null && svgTag != null) {
            JsonRequest req = new JsonRequest("UPDATE_PAGE_ELEMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(element.getId());
            req.setObjectId(page.getObjectId());

            req.addDataItem("svg_tag", svgTag);
            req.addDataItem("resource_names", resourceNames);

            // Non-empty paths are copied into the resource temp folder and the copies' absolute
            // paths are sent; resource_paths is always present.
            List<String> newResourcePaths = new ArrayList<>();
            if (null != resourcePaths) {
                for (String path : resourcePaths) {
                    if (StringUtils.isEmpty(path)) continue;

                    File f = CoreFileUtil.copyFileToDirectory(path, SdkFactory.getBinderSdk().getResourceTempFolder());
                    newResourcePaths.add(f.getAbsolutePath());
                }
            }
            req.addDataItem("resource_paths", newResourcePaths);

            Log.i(TAG, "updateElement(), req={}", req);
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        BinderPageElement pageElement = null;
                        JsonResponseData datas = response.getDatas();
                        if (null != datas) {
                            String elementId = datas.stringValueWithKey("item_id");
                            pageElement = elementCache.get(elementId);
                            // An id that is not in elementCache yields a new instance that is not
                            // cached, so the callback may receive an object distinct from one in
                            // the subscription list.
                            if (null == pageElement) {
                                pageElement = new BinderPageElement();
                                pageElement.setId(elementId);
                                pageElement.setObjectId(page.getObjectId());
                            }
                        }

                        if (null != callback) {
                            callback.onCompleted(pageElement);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
        }
    }

    @Override
    public void createComment(String text, List<String> userIds, String mediaPath, long mediaDuration, Interactor.Callback<BinderComment> callback) {
        createComment(text, userIds, mediaPath, mediaDuration, null, callback);
    }

    @Override
    public void createComment(String text, List<String> userIds, String mediaPath,
                              long mediaDuration, BinderComment comment,
                              final Interactor.Callback<BinderComment> callback) {
        // An empty mediaPath selects CREATE_PAGE_COMMENT and a non-empty one selects
        // UPLOAD_PAGE_COMMENT; for example, mediaPath "" with text "hi" sends CREATE_PAGE_COMMENT
        // with text "hi".
        String url = StringUtils.isEmpty(mediaPath) ?
                "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT";
        JsonRequest req = new JsonRequest(url);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        // Media is copied into the resource temp folder and sent as its absolute path together
        // with the duration.
        if (StringUtils.isNotEmpty(mediaPath)) {
            File f = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder());
            req.addDataItem("path", f.getAbsolutePath());
            req.addDataItem("duration", mediaDuration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (StringUtils.isNotEmpty(text)) {
            // Text is trimmed only after the emptiness check, so whitespace-only text such as "  "
            // passes the check and is sent as "".
            req.addDataItem("text", text.trim());
        }

        // Mentions are sent only for a non-empty list; null and empty lists both omit the item.
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", userIds);
        }

        if (comment != null) {
            // Only the referenced comment's id is sent, under "original_comment".
            req.addDataItem("original_comment", comment.getId());
        }

        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        Log.i(TAG, "createComment(), req={}", req);
        // Comment creation goes through sendBytesRequest, unlike the element operations, which use
        // sendRequest.
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderComment pageComment = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        String commentId = datas.stringValueWithKey("item_id");
                        // The returned comment is always a new instance; it is not added to
                        // commentCache, which only the comment subscription fills.
                        pageComment = new BinderComment();
                        pageComment.setId(commentId);
                        pageComment.setObjectId(page.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(pageComment);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateComment(BinderComment comment, String text, List<String> userIds, Interactor.Callback<Void> callback) {
        updateComment(comment, -1, -1, text, userIds, callback);
    }

    @Override
    public void updateComment(@NonNull BinderComment comment, int x, int y,
                              String text, List<String> userIds, final Interactor.Callback<Void> callback) {
        if (comment != null) {
            JsonRequest req = new JsonRequest("UPDATE_PAGE_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(page.getId());
            req.setObjectId(page.getObjectId());
            // This replaces the page id set two lines above, so the request is addressed by the
            // comment's id.
            req.setItemId(comment.getId());

            if (!StringUtils.isEmpty(text)) {
                req.addDataItem("text", text.trim());
            }

            if (userIds != null && !userIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", userIds);
            }

            // Any negative coordinate, including the -1 passed by the short overload, is omitted;
            // 0 and above are sent, and x and y are checked independently.
            if (x != -1 && x >= 0) {
                req.addDataItem("index_x", x);
            }

            if (y != -1 && y >= 0) {
                req.addDataItem("index_y", y);
            }

            // is_modified is true whenever text is non-null, even for "", which adds no text item;
            // only null text sends false.
            req.addDataItem("is_modified", text != null);

            Log.i(TAG, "updateComment(), req={}", req);
            sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
    }

    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        if (comment != null) {
            JsonRequest req = new JsonRequest("DELETE_PAGE_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(page.getId());
            req.setObjectId(page.getObjectId());
            req.addDataItem("comment_id", comment.getId());
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
    }

    @Override
    public void rotate(long rotate, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("rotate", rotate);

        Log.i(TAG, "rotate(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateVector(String filePath, boolean generateFeed, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        // The copy is made synchronously, before the request is built, and the copy's absolute
        // path is what is sent.
        File file = CoreFileUtil.copyFileToDirectory(filePath, sdk.getResourceTempFolder());

        JsonRequest req = new JsonRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("file_path", file.getAbsolutePath());
        req.addDataItem("generate_feed", generateFeed);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void requestPageEditor(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removePageEditor(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void rename(String name, final Interactor.Callback<Void> callback) {
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("new_name", name);

        Log.i(TAG, "rename(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createPositionComment(int x, int y, String text, String mediaPath,
                                      long mediaDuration, List<String> userIds,
                                      final Interactor.Callback<BinderPositionComment> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}",
                x, y, text, mediaPath, mediaDuration, callback);

        JsonRequest req = new JsonRequest("CREATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());

        if (StringUtils.isNotEmpty(mediaPath)) {
            File f = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder());
            req.addDataItem("path", f.getAbsolutePath());
            req.addDataItem("duration", mediaDuration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (StringUtils.isNotEmpty(text)) {
            // Text is sent untrimmed here, unlike createComment, which trims it.
            req.addDataItem("text", text);
        }

        req.addDataItem("index_x", x);
        req.addDataItem("index_y", y);

        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", userIds);
        }

        if (sdk.isSendNotificationOff(page.getBinderId())) {
            req.setSilent(true);
        }

        Log.i(TAG, "createPositionComment(), req={}", req);
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderPositionComment pageComment = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        // The new position comment's id is read from "comment_id"; the instance is
                        // new and is not added to positionCommentCache.
                        String commentId = datas.stringValueWithKey("comment_id");
                        pageComment = new BinderPositionComment();
                        pageComment.setId(commentId);
                        pageComment.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(pageComment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribeElements();
        unsubscribeComments();
        unsubscribePositionComments();
        unsubscribe();
    }

    @Override
    public void createSignee(UserObject member, final Interactor.Callback<BinderSignee> callback) {
        // A null member, or a page without a file, only logs and returns, so the callback is not
        // invoked.
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        // A signee with a non-empty id counts as existing; its id is set only if the lookup's
        // listener has already handled a success response.
        BinderSignee signee = getSigneeByUserId(member);
        if (signee != null && !TextUtils.isEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            // This early completion calls onCompleted without the null check that the response
            // path below applies.
            callback.onCompleted(signee);
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        // The user id is preferred; only when it is empty is the member's email sent instead, as
        // getSigneeByUserId also does.
        if (StringUtils.isEmpty(member.getUserId())) {
            req.addDataItem("email", member.getEmail());
        } else {
            req.addDataItem("user_id", member.getUserId());
        }

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderSignee binderSignee = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        // On success the callback receives a new signee with the returned
                        // "signee_id", or null when the response carries no data.
                        String signeeId = datas.stringValueWithKey("signee_id");
                        binderSignee = new BinderSignee();
                        binderSignee.setId(signeeId);
                        binderSignee.setObjectId(page.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(binderSignee);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createSignee(String email, final Interactor.Callback<BinderSignee> callback) {
        // An empty email reports onError with SDK_ERROR_NOT_FOUND, the only early exit here that
        // does call back.
        if (StringUtils.isEmpty(email)) {
            Log.w(TAG, "createSignee: email must not be empty!");
            if (null != callback)
                callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "Email is empty");
            return;
        }

        // A missing page or file only logs; unlike the empty-email case, the callback is not
        // invoked.
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        BinderSignee signee = getSigneeByEmail(email);
        if (signee != null && !TextUtils.isEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(signee);
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        if (!StringUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderSignee binderSignee = null;
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        String signeeId = datas.stringValueWithKey("signee_id");
                        binderSignee = new BinderSignee();
                        binderSignee.setId(signeeId);
                        binderSignee.setObjectId(page.getObjectId());
                    }

                    if (null != callback) {
                        callback.onCompleted(binderSignee);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    @Override
    public void createSignees(JSONArray signees, final Interactor.Callback<BinderSignee> callback) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        // The JSONArray is added as it is, with no check for null or emptiness.
        req.addDataItem("signees", signees);

        Log.i(TAG, "createSignee: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                  if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateSigneeInitials(BinderSignee signee, String text, int style,
                                     boolean clearSignature, final Interactor.Callback<Void> callback) {
        // A null signee returns silently, without a log or a callback.
        if (signee == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeInitials: <mPage> cannot be null!");
            // A missing page reports onError with SDK_ERROR_NOT_FOUND and an empty description.
            callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_SIGNEE_UPDATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("initials_text", text);
        req.addDataItem("signature_style", style);
        req.addDataItem("is_clear_signature", clearSignature);

        Log.i(TAG, "updateSigneeInitials: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateSigneeSignature(BinderSignee signee, String path, String name, String initial, int style, final Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError(SdkErrors.SDK_ERROR_NOT_FOUND, "");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("resource_path", path);
        req.addDataItem("resource_name", name);
        req.addDataItem("initials_text", initial);
        req.addDataItem("signature_style", style);

        Log.i(TAG, "updateSigneeSignature: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void submitSigneeViewTime(BinderSignee signee, final Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }

        JsonRequest req = new JsonRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(page.getObjectId());

        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateEditorType(int editorType, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE_EDITOR_TYPE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("editor_type", editorType);

        Log.i(TAG, "updateEditorType: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Server-side signature update used by signElement and by the online branch of
     * uploadSignatureElementResource; it sends the tag and the is_signed flag.
     */
    private void updateSignatureElementSigned(@NonNull BinderPageElement element,
                                         @NonNull String svgTag, boolean isLocalSigned,
                                         final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}",
                element, svgTag, isLocalSigned, callback);

        // A null element or tag only logs, so the chained sign call never reaches the caller's
        // callback in that case.
        if (element != null && svgTag != null) {
            JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(element.getId());
            req.setObjectId(page.getObjectId());

            req.addDataItem("svg_tag", svgTag);
            req.addDataItem("is_signed", isLocalSigned);

            Log.i(TAG, "updateSignatureElement(), req={}", req);
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
        }
    }

    /**
     * Local-only signature update used on the offline paths; it needs a non-null element and page,
     * otherwise it logs and returns without calling back.
     */
    private void updateSignatureElementOffline(@NonNull BinderPageElement element,
                                               String svgTag, boolean isSigned,
                                               final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}",
                element, svgTag, isSigned, callback);
        if (null == element) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());

        // The tag is included only when non-empty, while is_signed is always sent.
        if (!StringUtils.isEmpty(svgTag)) {
            req.addDataItem("svg_tag", svgTag);
        }
        req.addDataItem("is_signed", isSigned);

        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }


    /**
     * Turns the initial elements list into element objects in response order, reusing cached
     * instances and caching new ones so that later pushes resolve to the same objects.
     */
    private void handleElementsResponse(JsonResponse response, Interactor.Callback<List<BinderPageElement>> callback) {
        // A null response returns without calling back.
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> elements = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            // Missing data or a missing "elements" list gives an empty list to onCompleted rather
            // than an error.
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("elements");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String elementId = data.stringValueWithKey("id");

                        BinderPageElement pageElement = elementCache.get(elementId);
                        if (null == pageElement) {
                            pageElement = new BinderPageElement();
                            pageElement.setId(elementId);
                            pageElement.setObjectId(page.getObjectId());
                            elementCache.put(elementId, pageElement);
                        }

                        elements.add(pageElement);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(elements);
            }
        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies one batch of pushed element changes to elementCache and reports them to the page
     * callback, grouped by operation.
     */
    private void handleElementsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> elementsUpdated = new ArrayList<>();
            List<BinderPageElement> elementsAdd = new ArrayList<>();
            List<BinderPageElement> elementsRemove = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("elements");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String elementId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");

                        // ADD reuses a cached instance when the id is already known, so a repeated
                        // ADD does not create a duplicate object.
                        if ("ADD".equals(operation)) {
                            BinderPageElement pageElement = elementCache.get(elementId);
                            if (null == pageElement) {
                                pageElement = new BinderPageElement();
                                pageElement.setId(elementId);
                                pageElement.setObjectId(page.getObjectId());
                                elementCache.put(elementId, pageElement);
                            }

                            elementsAdd.add(pageElement);
                        } else if ("UPDATE".equals(operation)) {
                            BinderPageElement pageElement = elementCache.get(elementId);
                            if (null != pageElement) {
                                elementsUpdated.add(pageElement);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderPageElement pageElement = elementCache.remove(elementId);
                            if (null != pageElement) {
                                elementsRemove.add(pageElement);
                            }
                        }
                    }
                }
            }

            // The cache is updated even when no page callback is set; the callbacks fire in the
            // order created, updated, deleted, each only when its list is non-empty. For example,
            // [ADD a, UPDATE unknown b, DELETE cached c] produces onPageElementsCreated([a]) and
            // onPageElementsDeleted([c]) only.
            if (null != callback) {
                if (!elementsAdd.isEmpty()) {
                    callback.onPageElementsCreated(elementsAdd);
                }
                if (!elementsUpdated.isEmpty()) {
                    callback.onPageElementsUpdated(elementsUpdated);
                }
                if (!elementsRemove.isEmpty()) {
                    callback.onPageElementsDeleted(elementsRemove);
                }
            }
        }
    }

    /**
     * Dispatches each pushed page event by its "name" to the page callback; a non-success response
     * or an unknown name causes no call.
     */
    private void handlePageUpdated(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataArray = datas.datasWithKey("event");
                if (null != dataArray) {
                    // Every event in the batch is handled in order, so a batch holding two
                    // PAGE_UPDATED events calls onPageUpdated twice.
                    for (JsonResponseData data : dataArray) {
                        String value = data.stringValueWithKey("name");
                        if ("PAGE_VECTOR_UPDATED".equals(value)) {
                            if (null != callback) {
                                callback.onPageVectorUpdated();
                            }
                        } else if ("PAGE_UPDATED".equals(value)) {
                            if (null != callback) {
                                callback.onPageUpdated();
                            }
                        } else if ("PAGE_DELETED".equals(value)) {
                            if (null != callback) {
                                callback.onPageDeleted();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the initial comment list from "page_comments" through commentCache, with the same
     * reuse and empty-list rules as handleElementsResponse.
     */
    private void handleCommentsResponse(final JsonResponse response, Interactor.Callback<List<BinderComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCommentsResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> comments = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("page_comments");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String commentId = data.stringValueWithKey("id");

                        BinderComment pageComment = commentCache.get(commentId);
                        if (null == pageComment) {
                            pageComment = new BinderComment();
                            pageComment.setId(commentId);
                            pageComment.setObjectId(page.getObjectId());
                            commentCache.put(commentId, pageComment);
                        }

                        comments.add(pageComment);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(comments);
            }
        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Merges pushed comment changes into commentCache and reports them as created, updated and
     * deleted, following the same rules as handleElementsUpdate.
     */
    private void handleCommentsUpdate(final JsonResponse response) {
        if( null == response) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> commentsAdded = new ArrayList<>();
            List<BinderComment> commentsUpdated = new ArrayList<>();
            List<BinderComment> commentsRemove = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("page_comments");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String commentId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderComment pageComment = commentCache.get(commentId);
                            if (null == pageComment) {
                                pageComment = new BinderComment();
                                pageComment.setId(commentId);
                                pageComment.setObjectId(page.getObjectId());
                                commentCache.put(commentId, pageComment);
                            }

                            commentsAdded.add(pageComment);
                        } else if ("UPDATE".equals(operation)) {
                            BinderComment pageComment = commentCache.get(commentId);
                            if (null != pageComment) {
                                commentsUpdated.add(pageComment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderComment pageComment = commentCache.remove(commentId);
                            if (null != pageComment) {
                                commentsRemove.add(pageComment);
                            }
                        }
                    }
                }
            }

            if (null != callback) {
                if (!commentsAdded.isEmpty()) {
                    callback.onPageCommentsCreated(commentsAdded);
                }
                if (!commentsUpdated.isEmpty()) {
                    callback.onPageCommentsUpdated(commentsUpdated);
                }
                if (!commentsRemove.isEmpty()) {
                    callback.onPageCommentsDeleted(commentsRemove);
                }
            }
        }
    }

    /**
     * Builds the initial activity feed list from "file_activities", reusing and filling feedCache.
     */
    private void handleActivitiesResponse(final JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "handleActivitisResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("file_activities");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String feedId = data.stringValueWithKey("id");

                        BinderFeed aFeed = feedCache.get(feedId);
                        if (null == aFeed) {
                            aFeed = new BinderFeed();
                            aFeed.setId(feedId);
                            aFeed.setObjectId(page.getObjectId());
                            feedCache.put(feedId, aFeed);
                        }

                        feeds.add(aFeed);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(feeds);
            }
        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Merges pushed activity changes into feedCache and reports them through the onPageActivities
     * callbacks in the order created, updated, deleted.
     */
    private void handleActivitiesUpdate(final JsonResponse response) {
        if( null == response) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feedsAdded = new ArrayList<>();
            List<BinderFeed> feedsUpdated = new ArrayList<>();
            List<BinderFeed> feedsRemove = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("file_activities");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String feedId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderFeed aFeed = feedCache.get(feedId);
                            if (null == aFeed) {
                                aFeed = new BinderFeed();
                                aFeed.setId(feedId);
                                aFeed.setObjectId(page.getObjectId());
                                feedCache.put(feedId, aFeed);
                            }

                            feedsAdded.add(aFeed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed aFeed = feedCache.get(feedId);
                            if (null != aFeed) {
                                feedsUpdated.add(aFeed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed aFeed = feedCache.remove(feedId);
                            if (null != aFeed) {
                                feedsRemove.add(aFeed);
                            }
                        }
                    }
                }
            }

            if (null != callback) {
                if (!feedsAdded.isEmpty()) {
                    callback.onPageActivitiesCreated(feedsAdded);
                }
                if (!feedsUpdated.isEmpty()) {
                    callback.onPageActivitiesUpdated(feedsUpdated);
                }
                if (!feedsRemove.isEmpty()) {
                    callback.onPageActivitiesDeleted(feedsRemove);
                }
            }
        }
    }

    /**
     * Builds the initial position-comment list from "page_position_comments" through
     * positionCommentCache.
     */
    private void handlePositionCommentsResponse(final JsonResponse response, Interactor.Callback<List<BinderPositionComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> comments = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("page_position_comments");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String commentId = data.stringValueWithKey("id");

                        BinderPositionComment pageComment = positionCommentCache.get(commentId);
                        if (null == pageComment) {
                            pageComment = new BinderPositionComment();
                            pageComment.setId(commentId);
                            pageComment.setObjectId(page.getObjectId());
                            positionCommentCache.put(commentId, pageComment);
                        }

                        comments.add(pageComment);
                    }
                }
            }

            if (null != callback) {
                callback.onCompleted(comments);
            }
        } else {
            if (null != callback) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Merges pushed position-comment changes into positionCommentCache and reports them through
     * the onPositionComments callbacks, following the same rules as the element handler.
     */
    private void handlePositionCommentsUpdate(final JsonResponse response) {
        if( null == response) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> commentsAdded = new ArrayList<>();
            List<BinderPositionComment> commentsUpdated = new ArrayList<>();
            List<BinderPositionComment> commentsRemove = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> dataList = datas.datasWithKey("page_position_comments");
                if (null != dataList) {
                    for (JsonResponseData data : dataList) {
                        String commentId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            BinderPositionComment pageComment = positionCommentCache.get(commentId);
                            if (null == pageComment) {
                                pageComment = new BinderPositionComment();
                                pageComment.setId(commentId);
                                pageComment.setObjectId(page.getObjectId());
                                positionCommentCache.put(commentId, pageComment);
                            }

                            commentsAdded.add(pageComment);
                        } else if ("UPDATE".equals(operation)) {
                            BinderPositionComment pageComment = positionCommentCache.get(commentId);
                            if (null != pageComment) {
                                commentsUpdated.add(pageComment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderPositionComment pageComment = positionCommentCache.remove(commentId);
                            if (null != pageComment) {
                                commentsRemove.add(pageComment);
                            }
                        }
                    }
                }
            }

            if (null != callback) {
                if (!commentsAdded.isEmpty()) {
                    callback.onPositionCommentsCreated(commentsAdded);
                }
                if (!commentsUpdated.isEmpty()) {
                    callback.onPositionCommentsUpdated(commentsUpdated);
                }
                if (!commentsRemove.isEmpty()) {
                    callback.onPositionCommentsDeleted(commentsRemove);
                }
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_PAGE and then unregisters the page listener; when page is null it
     * returns before either step, leaving the listener registered.
     */
    private void unsubscribe() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", req);
        // The request is sent with a null listener, so its result is never examined.
        sdk.sendRequest(req, null);

        // Nulling the id lets a later subscribe register a fresh listener.
        if (StringUtils.isNotEmpty(pageSubscribeId)) {
            sdk.unregisterSubscribeListener(pageSubscribeId);
            pageSubscribeId = null;
        }
    }

    /**
     * Unregisters only the local listener for whichever of the comments or activities
     * subscriptions holds the shared id; no request is sent to the server.
     */
    private void unsubscribeComments() {
        if (StringUtils.isNotEmpty(commentsSubscribeId)) {
            sdk.unregisterSubscribeListener(commentsSubscribeId);
            commentsSubscribeId = null;
        }
    }

    /**
     * Unregisters the position-comment listener when one is registered; calling it when none is
     * registered does nothing.
     */
    private void unsubscribePositionComments() {
        if (StringUtils.isNotEmpty(positionCommentsSubscribeId)) {
            sdk.unregisterSubscribeListener(positionCommentsSubscribeId);
            positionCommentsSubscribeId = null;
        }
    }

    /**
     * Unregisters the elements listener; subscribeElements relies on this before it replaces the
     * id.
     */
    private void unsubscribeElements() {
        if (StringUtils.isNotEmpty(elementsSubscribeId)) {
            sdk.unregisterSubscribeListener(elementsSubscribeId);
            elementsSubscribeId = null;
        }
    }

    /**
     * Looks up the signee for a member on the page's file; returns null only when the page, file
     * or member is missing.
     */
    private BinderSignee getSigneeByUserId(UserObject member) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        }

        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        }

        // This object is returned right after sendRequest; its id and object id are filled in only
        // when the listener handles a success response with data, and otherwise it keeps an empty
        // id.
        final BinderSignee signee = new BinderSignee();

        JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());

        // The user id is preferred and the email is used only when the user id is empty, matching
        // the data that createSignee sends.
        if (StringUtils.isEmpty(member.getUserId())) {
            req.addDataItem("email", member.getEmail());
        } else {
            req.addDataItem("user_id", member.getUserId());
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        String signeeId = datas.stringValueWithKey("signee_id");
                        signee.setId(signeeId);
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
     * Email-only variant of the signee lookup; it returns null for an empty email or a missing
     * page or file, and otherwise returns an object filled in by the listener.
     */
    private BinderSignee getSigneeByEmail(String email) {
        if (StringUtils.isEmpty(email)) {
            Log.w(TAG, "getSigneeByEmail: <email> cannot be null!");
            return null;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByEmail: cannot get file object!");
            return null;
        }

        final BinderSignee signee = new BinderSignee();
        JsonRequest req = new JsonRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getId());
        req.setObjectId(page.getObjectId());
        req.addDataItem("email", email);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (null != datas) {
                        String signeeId = datas.stringValueWithKey("signee_id");
                        signee.setId(signeeId);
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
     * Sends ASSIGN_PAGE_SIGNATURE_ELEMENT addressed by the element's id with the signee's id as
     * data; a null element, signee or page only logs and does not call back.
     */
    private void assignElementToSignee(BinderPageElement element, BinderSignee signee, final Interactor.Callback<Void> callback) {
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
        req.setItemId(element.getId());
        req.setObjectId(page.getObjectId());
        // The signee's id is sent as it stands; the callers above reach this point only after
        // checking that it is non-empty or after receiving it from createSignee.
        req.addDataItem("signee_id", signee.getId());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
