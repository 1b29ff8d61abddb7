/*
 * Builds and sends file-creation and upload requests for one binder object through the SDK, then
 * turns each reply into a BinderFile or an error on the caller's callback. init must run first to
 * set the target object; every create and upload method throws IllegalStateException otherwise.
 * Each create method fills a CREATE_FILE request with a type tag and its own data items, and hands
 * the reply to handleCreateFileResponse, the one place that parses the new file id. Several
 * methods first offer a description of the file to an optional content-filter listener and
 * re-enter themselves only when it approves. Resource uploads first fetch upload ids with a
 * separate request, then send UPLOAD_ORIGINAL_FILE.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileImportInteractorImpl implements FileImportInteractor {
    private static final String TAG = "FileImportInteractorImpl";

    /**
     * Taken once from SdkFactory in the constructor. Every request in this class goes through its
     * sendRequest, and the create methods also ask it whether notifications are off for the
     * object.
     */
    private MxBinderSdk binderSdk;
    /**
     * Target of all requests; null until init runs, and the create and upload methods refuse to
     * run while it is null. Its object id is also stamped onto each BinderFile that the response
     * handler builds.
     */
    private BinderObject binderObject;
    /**
     * Optional gate for file content. When it is non-null, the methods that take a ChatContent ask
     * it before sending whenever the caller passed no content. cleanup resets it to null, after
     * which those methods send at once.
     */
    private OnChatContentFilteredListener chatContentFilteredListener;

    public FileImportInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(BinderObject binderObject) {
        // May be called again to retarget later requests. The response handler reads this field
        // when a reply arrives, not when the request was sent, so a reply still in flight is
        // tagged with whatever object is set at that moment.
        this.binderObject = binderObject;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.chatContentFilteredListener = listener;
    }

    /**
     * Shared reply handler for every create and upload request here. SUCCESS always reaches
     * onCompleted, with a BinderFile only when an id was found. ERROR goes to onError with the
     * server's code and text. A PENDING reply whose data holds a non-empty "fd" value is reported
     * through onFileDescriptorCompleted with the request id, but only when the callback is an
     * Interactor.Callback2. Any other code or combination calls nothing.
     */
    private void handleCreateFileResponse(JsonResponse response, final Interactor.Callback<BinderFile> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", response);
        JsonResponse.ResponseCodeType responseCodeType = response.getCodeType();
        JsonResponseData responseData = response.getDatas();
        if(responseCodeType == JsonResponse.ResponseCodeType.SUCCESS) {
            BinderFile binderFile = null;
            if (responseData != null) {
                String id = null;
                // file_id can come back either as a list of item records or as a plain string. A
                // non-empty list wins and only its first entry is read: file_id = [{item_id:
                // "f1"}, {item_id: "f2"}] yields id "f1". A null or empty list falls back to
                // reading file_id as a string.
                List fileitems = responseData.datasWithKey("file_id");
                if(fileitems != null && !fileitems.isEmpty()) {
                    JsonResponseData fileItemData = (JsonResponseData) fileitems.get(0);
                    if(fileItemData != null) {
                        // The response data is a list of file items.
                        id = fileItemData.stringValueWithKey("item_id");
                    }
                } else {
                    // The file id is a plain value.
                    id = responseData.stringValueWithKey("file_id");
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                // An empty or missing id leaves binderFile null, so a successful reply can still
                // reach onCompleted with null. Callbacks must allow for that.
                if(!StringUtils.isEmpty(id)) {
                    binderFile = new BinderFile();
                    binderFile.setId(id);
                    // The object id comes from the binderObject set at response time, not from the
                    // request that was sent.
                    binderFile.setObjectId(binderObject.getObjectId());
                }
            }
            // The callback is optional for every branch; without one the reply is only logged.
            if(callback != null) {
                callback.onCompleted(binderFile);
            }
        } else if(responseCodeType == JsonResponse.ResponseCodeType.ERROR) {
            if(callback != null) {
                // Code and description are passed through unchanged from the response.
                int errorCode = response.getErrorCode();
                String errorDesc = response.getErrorDescription();
                callback.onError(errorCode, errorDesc);
            }
        } else if(responseCodeType == JsonResponse.ResponseCodeType.PENDING && responseData != null && !TextUtils.isEmpty(responseData.stringValueWithKey("fd")) && callback instanceof Interactor.Callback2) {
            // A pending response that carries a file descriptor
            String requestId = response.getRequestId();
            ((Interactor.Callback2) callback).onFileDescriptorCompleted(requestId);
        }
    }

    /**
     * Whiteboards pass no content filter and carry no file, so no path check is made. The method
     * returns nothing; the outcome arrives only through the callback.
     */
    @Override
    public void createWhiteboardFile(final BinderFolder folder, final int width,
            final int height, final String name, final boolean suppressFeed,
            final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        // Each request gets a fresh random id. A re-entry after filter approval in the other
        // methods builds a new request, so it gets a new id too.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // The request is marked silent only when notifications are off for this object; otherwise
        // the silent flag keeps its default.
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "whiteboard");
        // A zero width or height falls back to a portrait default. Width 0 and height 0 send 768
        // by 1024; width 800 with height 0 sends 800 by 1024. Negative values are sent as given.
        req.addDataItem("width", width == 0 ? 768 : width);
        req.addDataItem("height", height == 0 ? 1024 : height);
        // A null name is sent as an empty string, so the name item is always present.
        req.addDataItem("name", name == null ? "" : name);
        // The folder is carried as the request's item id, not as a data item; without a folder no
        // item id is set.
        if (folder != null) req.setItemId(folder.getId());
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createWhiteboardFile(), req={}", req);
        // The listener hands every reply to handleCreateFileResponse, which alone decides which
        // callback method runs.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Same flow as createWhiteboardFile, except that it returns whatever sendRequest returns and
     * rejects an empty url before building anything.
     */
    @Override
    public JsonResponse createUrlFile(final BinderFolder folder, final String url, final String name, boolean suppressFeed, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // StringUtils.isEmpty treats null and "" alike, so both throw.
        if(StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "url");
        req.addDataItem("url", url);
        // Unlike most creators here, a null or empty name is left out rather than sent as "".
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (folder != null) req.setItemId(folder.getId());
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createUrlFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }
    
    /**
     * Web notes go through the content filter when one is set and no content was passed. An
     * editorType of -1 leaves the editor type out of the request.
     */
    @Override
    public void createWebNote(final BinderFolder folder, final String path, final String name, final int width, final int height, final String label, final boolean suppressFeed, ChatContent content, final int editorType, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // check if need call chatContentFilteredListener
        if(this.chatContentFilteredListener != null && content == null) {
            // The filter sees every such upload as a File, with only size and extension filled in.
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            // A failure while reading the size is printed and swallowed, so the filter still runs,
            // just without a size set.
            try {
                filterContent.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The extension is taken from the path: "/notes/page.html" gives "html", and a path
            // with no dot gives an empty string.
            filterContent.setExtension(FilenameUtils.getExtension(path));
            // On approval the method calls itself with filterContent as content. The non-null
            // content skips this block on the second pass, so the request is built then. A
            // rejection reports SDK_ERROR_PERMISSION with "file not allowed" when a callback
            // exists. If the filter never calls handle, nothing is sent and no callback runs.
            chatContentFilteredListener.onChatContentFiltered((ChatContent)filterContent, new ChatContentFilter() {
                @Override
                public void handle(boolean result) {
                    Log.i(TAG, "createWebNote(), result={}", result);
                    if(result) {
                        createWebNote(folder, path, name, width, height, label, suppressFeed, filterContent, editorType, callback);
                    } else if(callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }
            });
            // This pass sends nothing; sending happens only from inside handle.
            return;
        }

    
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("type", "web");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        // -1 leaves the item out; any other value, including 0, is sent.
        if(editorType != -1) {
            req.addDataItem("editor_type", editorType);
        }
        if (folder != null) req.setItemId(folder.getId());
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createWebNote(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Image creation with optional filtering, progress reporting and optional thumbnail and
     * original paths. It returns the SDK's response for the request that was actually sent, or
     * null when the filter path returns before a request exists.
     */
    @Override
    public JsonResponse createImageFile(final BinderFolder folder, @NonNull final String path, final String name, final long width,
            final long height, final String thumbnailPath, final String originalPath, final boolean suppressFeed, final ChatContent content, final Interactor.Callback<BinderFile> callback) {
        Log.d(TAG, "createImageFile()");
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        
        // check if need call chatContentFilteredListener
        if(this.chatContentFilteredListener != null && content == null) {
            // Built the same way as in createWebNote: File type, size read from the path,
            // extension from the path.
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                filterContent.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            filterContent.setExtension(FilenameUtils.getExtension(path));
            // Carries the response of the re-entered call out of the anonymous handler. The value
            // returned below is whatever was stored by the time onChatContentFiltered returns: the
            // nested response if handle already ran and approved, otherwise null.
            final AtomicReference<JsonResponse> result = new AtomicReference<JsonResponse>(null);
            chatContentFilteredListener.onChatContentFiltered((ChatContent)filterContent, new ChatContentFilter() {
    
                @Override
                public void handle(boolean bResult) {
                    Log.i(TAG, "createImageFile(), result={}", bResult);
                    if(bResult) {
                        // The re-entered call takes filterContent as content, so it skips the
                        // filter and sends the request.
                        JsonResponse res = createImageFile(folder, path, name, width, height, thumbnailPath, originalPath, suppressFeed, filterContent, callback);
                        result.set(res);
                    } else if(callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }
                
            });
            return result.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Asks the SDK to report upload progress. Image, pdf, video, clip and upload requests set
        // this; whiteboard, url, web, audio and location requests leave it unset.
        req.setReportProgress(true);
        req.addDataItem("type", "image");
        // Width and height are sent as given, without the zero defaults used for whiteboards.
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        // The optional paths are added only when non-empty, so a null or "" thumbnail or original
        // path leaves its key out entirely.
        if (!StringUtils.isEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (folder != null) req.setItemId(folder.getId());
        if (!StringUtils.isEmpty(originalPath)) {
            req.addDataItem("original_path", originalPath);
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createImageFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Sends a pdf CREATE_FILE request with progress reporting. There is no content-filter step, so
     * the listener is never consulted for PDFs, and the method returns nothing.
     */
    @Override
    public void createPdfFile(final BinderFolder folder, @NonNull final String path, final String name, final long width,
            final long height, final String thumbnailPath, final String backgroundPath, final boolean suppressFeed, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Progress is reported for PDFs even though they skip the filter.
        req.setReportProgress(true);
        req.addDataItem("type", "pdf");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createPdfFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Video creation from either a uri or a local path, picked by useFileDescriptor. The filter
     * step, when it runs, returns the re-entered call's response in the same way as
     * createImageFile.
     */
    @Override
    @Deprecated
    public JsonResponse createVideoFile(final BinderFolder folder, final Uri uri, final String path, final String name, final long size,
            final long width, final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength,
            final boolean useFileDescriptor, final boolean suppressFeed, final ChatContent content, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // Only the source chosen by useFileDescriptor is checked: with a descriptor the path may
        // be empty, and without one the uri may be null.
        if(useFileDescriptor && uri == null) {
            throw new IllegalArgumentException("<uri> must not be empty!");
        } else if(!useFileDescriptor && StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // check if need call chatContentFilteredListener
        if (this.chatContentFilteredListener != null && content == null) {
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                // The size comes from the caller's size argument rather than from reading a file,
                // so it works the same for a uri or a path.
                filterContent.setSize(size);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The extension comes from name, not from the path or uri: "clip.mp4" gives "mp4", and
            // a null name gives null from FilenameUtils.
            filterContent.setExtension(FilenameUtils.getExtension(name));
            final AtomicReference<JsonResponse> result = new AtomicReference<JsonResponse>(null);
            chatContentFilteredListener.onChatContentFiltered((ChatContent) filterContent, new ChatContentFilter() {

                @Override
                public void handle(boolean bResult) {
                    Log.i(TAG, "createVideoFile(), result={}", bResult);
                    if (bResult) {
                        // All original arguments, including useFileDescriptor, are passed back
                        // unchanged; only content becomes filterContent.
                        JsonResponse res = createVideoFile(folder, uri, path, name, size, width, height, backgroundPath, thumbnailPath, mediaLength, useFileDescriptor,
                                suppressFeed, filterContent, callback);
                        result.set(res);
                    } else if (callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }

            });
            return result.get();
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        req.addDataItem("type", "video");
        // With a descriptor, the uri's string form travels in the path item, and the
        // use_file_descriptor option below records which kind of source it is.
        req.addDataItem("path", useFileDescriptor ? uri.toString() : path);
        req.addDataItem("name", name == null ? "" : name);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        // Width, height and media length are always sent, even when zero.
        req.addDataItem("media_length", mediaLength);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        // Sent as an explicit option both when true and when false.
        req.addOptionItem("use_file_descriptor", useFileDescriptor);

        Log.i(TAG, "createVideoFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Same request shape as the path branch of createVideoFile, but with type "note" and no
     * file-descriptor option. The filter, when used, reads size and extension from the path, and
     * the method returns nothing.
     */
    @Override
    public void createClipFile(final BinderFolder folder, @NonNull final String path, final String name, final long width,
            final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength, final boolean suppressFeed,
            final ChatContent content, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // check if need call chatContentFilteredListener
        if(this.chatContentFilteredListener != null && content == null) {
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                filterContent.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            filterContent.setExtension(FilenameUtils.getExtension(path));
            chatContentFilteredListener.onChatContentFiltered((ChatContent)filterContent, new ChatContentFilter() {
                @Override
                public void handle(boolean result) {
                    Log.i(TAG, "createVideoFile(), result={}", result);
                    if(result) {
                        // The re-entry carries filterContent as content, so the second pass goes
                        // straight to building the request.
                        createClipFile(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, filterContent, callback);
                    } else if(callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }
            });
            return;
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        req.setReportProgress(true);
        // Clips are created with type "note", not "video".
        req.addDataItem("type", "note");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createClipFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Audio uses the same media fields as video and clips, but it has neither the content-filter
     * step nor progress reporting.
     */
    @Override
    public void createAudioFile(final BinderFolder folder, final String path, final String name,
            final long width, final long height, final String backgroundPath, final String thumbnailPath,
            final long mediaLength, final boolean suppressFeed, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // Thumbnail and background paths below are optional and skipped when empty; width, height
        // and media length are always sent.
        req.addDataItem("type", "audio");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.addDataItem("background_path", backgroundPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLength);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createAudioFile(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Location files go through the optional filter like images and can carry string tags. It
     * returns the SDK's response, or the filter-path result as described in createImageFile.
     */
    @Override
    public JsonResponse createLocationFile(final BinderFolder folder, final String path, final String name, final long width,
            final long height, final String thumbnailPath, final Map<String, String> tags, final boolean suppressFeed, final ChatContent content, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // check if need call chatContentFilteredListener
        if(this.chatContentFilteredListener != null && content == null) {
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                // The size is read from the file at path, as for the other path-based creators.
                filterContent.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            filterContent.setExtension(FilenameUtils.getExtension(path));
            final AtomicReference<JsonResponse> result = new AtomicReference<JsonResponse>(null);
            chatContentFilteredListener.onChatContentFiltered((ChatContent)filterContent, new ChatContentFilter() {
    
                @Override
                public void handle(boolean bResult) {
                    Log.i(TAG, "createLocationFile(), result={}", bResult);
                    if(bResult) {
                        JsonResponse res = createLocationFile(folder, path, name, width, height, thumbnailPath, tags, suppressFeed, filterContent, callback);
                        result.set(res);
                    } else if(callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }
                
            });
            return result.get();
        }
        
        JsonRequest req = new JsonRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (binderSdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        // The path here is a file path like the others, checked non-empty above.
        req.addDataItem("type", "geo_location");
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.addDataItem("thumbnail_path", thumbnailPath);
        }
        // Each map entry becomes one object with "name" and "string_value": {"city": "Paris"}
        // becomes [{"name": "city", "string_value": "Paris"}]. A null map leaves the tags key out;
        // an empty map sends an empty list. Entry order follows the map's key set.
        if(tags != null) {
            List<JSONObject> listTags = new ArrayList<JSONObject>();
            Set<String> keys = tags.keySet();
            try {
                for(String key : keys) {
                    JSONObject tagObj = new JSONObject();
                    tagObj.put("name", key);
                    tagObj.put("string_value", tags.get(key));
                    listTags.add(tagObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            req.addDataItem("tags", listTags);
        }
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "createLocationFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Uploads a local file in two steps: first fetch an upload feed id and file id, then send
     * UPLOAD_ORIGINAL_FILE with them. The filter step, when it runs, returns the re-entered call's
     * response as in createImageFile.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder folder, final String path, final String name,
            final boolean suppressFeed, final ChatContent content, final Interactor.Callback<BinderFile> callback) {
        if(binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if(StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        
        // check if need call chatContentFilteredListener
        if(this.chatContentFilteredListener != null && content == null) {
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                filterContent.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            filterContent.setExtension(FilenameUtils.getExtension(path));
            final AtomicReference<JsonResponse> result = new AtomicReference<JsonResponse>(null);
            chatContentFilteredListener.onChatContentFiltered((ChatContent)filterContent, new ChatContentFilter() {
    
                @Override
                public void handle(boolean bResult) {
                    Log.i(TAG, "uploadResourceFile(), result={}", bResult);
                    if(bResult) {
                        // The re-entered call takes filterContent as content, so it skips the
                        // filter and moves on to fetching upload ids.
                        JsonResponse res = uploadResourceFile(folder, path, name, suppressFeed, filterContent, callback);
                        result.set(res);
                    } else if(callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }
                
            });
            return result.get();
        }

        // generate upload id first
        UploadFileFeed feed = new UploadFileFeed();
        // Both ids are read right after this call returns, so the upload below goes ahead only if
        // generateUploadFileFeed has filled them by then.
        generateUploadFileFeed(feed);
        
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", feed.mFeedId, feed.mFileId);
        // If either id is still empty, nothing is uploaded, no callback runs, and null is
        // returned.
        if(StringUtils.isEmpty(feed.mFeedId) || StringUtils.isEmpty(feed.mFileId)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        // Unlike the CREATE_FILE requests, this request never checks the object's notification
        // setting and is never marked silent.
        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.setReportProgress(true);
        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        // The feed id is sent as upload_id, while the file id keeps the same key it had in the id
        // reply.
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);

        Log.i(TAG, "uploadResourceFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Replies are parsed like CREATE_FILE replies, so the new file's id is read from
                // file_id.
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Same two-step upload as the path version, but the source is a content uri read through a
     * file descriptor. The filter, when used, gets size and extension from FileInfo; the request
     * sends the uri and the name argument.
     */
    @Override
    public JsonResponse uploadResourceFile(final BinderFolder folder, final Uri uri,
            @NonNull final String name, final boolean suppressFeed, ChatContent content, final Interactor.Callback<BinderFile> callback) {
        if (this.binderObject == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (uri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }

        // FileInfo is resolved before the filter check, even when no filter is set, and is used
        // only to fill the filter content.
        final FileInfo fileInfo = FileInfo.fromUri(SdkFactory.getContext(), uri);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);
        // check if need call chatContentFilteredListener
        if (this.chatContentFilteredListener != null && content == null) {
            final ChatContentImpl filterContent = new ChatContentImpl();
            filterContent.setType(ChatContent.ChatContentType.File);
            try {
                filterContent.setSize(fileInfo.getSize());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The extension comes from the name FileInfo resolved from the uri, not from the name
            // argument.
            filterContent.setExtension(FilenameUtils.getExtension(fileInfo.getName()));
            final AtomicReference<JsonResponse> result = new AtomicReference<JsonResponse>(null);
            chatContentFilteredListener.onChatContentFiltered((ChatContent) filterContent, new ChatContentFilter() {

                @Override
                public void handle(boolean bResult) {
                    Log.i(TAG, "uploadResourceFile(), result={}", bResult);
                    if (bResult) {
                        // The re-entered call passes the same uri and name; only content changes
                        // to filterContent.
                        JsonResponse res = uploadResourceFile(folder, uri, name, suppressFeed, filterContent, callback);
                        result.set(res);
                    } else if (callback != null) {
                        callback.onError(SdkErrors.SDK_ERROR_PERMISSION, "file not allowed");
                    }
                }

            });
            return result.get();
        }

        // generate upload id first
        UploadFileFeed feed = new UploadFileFeed();
        generateUploadFileFeed(feed);

        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", feed.mFeedId, feed.mFileId);
        // Same rule as the path version: an empty id from either field ends the call with null and
        // no callback.
        if (TextUtils.isEmpty(feed.mFeedId) || TextUtils.isEmpty(feed.mFileId)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.setReportProgress(true);
        // The uri's string form is sent in the path item.
        req.addDataItem("path", uri.toString());
        req.addDataItem("name", name == null ? "" : name);
        req.addDataItem("upload_id", feed.mFeedId);
        req.addDataItem("upload_file_id", feed.mFileId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.addOptionItem("supress_feed", suppressFeed);
        // Always set here, since the source is a uri rather than a local path.
        req.addOptionItem("use_file_descriptor", Boolean.TRUE);

        Log.i(TAG, "uploadResourceFile(), req={}", req);
        return binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCreateFileResponse(response, callback);
            }
        });
    }

    /**
     * Fills the given feed's ids from the GET_UPLOAD_FEED_ID reply. It returns nothing and reports
     * no errors, so callers find out about a failure only by seeing the ids still empty. It has no
     * init guard, so binderObject must already be set.
     */
    @Override
    public void generateUploadFileFeed(final UploadFileFeed feed) {
        // A null feed only logs a warning and sends nothing.
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A reply other than SUCCESS, or one without data, leaves both fields as they
                // were.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData responseData = response.getDatas();
                    if (responseData != null) {
                        // Both fields are overwritten from the reply, so a key missing from the
                        // data stores whatever stringValueWithKey returns for it.
                        feed.mFeedId = responseData.stringValueWithKey("upload_feed_id");
                        feed.mFileId = responseData.stringValueWithKey("upload_file_id");
                    }
                }
            }
        });
    }

    /**
     * Cancels one upload by sending the file's id as a single-element files list. It has no init
     * guard, so binderObject must already be set before calling.
     */
    @Override
    public void cancelUploadingFile(@NonNull BinderFile binderFile, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        final List<String> files = new ArrayList<String>();
        files.add(binderFile.getId());
        req.addDataItem("files", files);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Any code other than SUCCESS, PENDING included, goes to onError with the
                // response's code and description.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
    
    /**
     * Only the filter listener is cleared. binderObject and binderSdk stay, so create and upload
     * calls keep working afterwards but skip the filter step.
     */
    @Override
    public void cleanup() {
        chatContentFilteredListener = null;
    }
    
}
