/*
 * Drives file sharing in a live session, in two parts. It uploads or creates the shared content (a
 * local file, a Uri, a whiteboard, a web note, a URL file, a video, a location, or files copied
 * from another binder), makes the local user presenter, and switches the session to the content's
 * first page. It also relays session, page and UI events between the session, the sharing fragment
 * and the registered listeners. joinShare must run first, because it alone sets componentValid,
 * which every share entry point and most async results check. When new content has no first page
 * yet, the caller's callback is parked in uploadCallbacks until onPageCreated starts sharing or
 * onFileConvertFailed reports error 775. Starting a share chains ensurePresenter,
 * SwitchPageAfterPresenterCallback and PageSwitchCallback. cleanup releases the event subscription
 * and interactors and nulls the session interactor and sdk.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.share.OnSharingViewEventListener;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class FilePresentingProviderImpl
        implements MxFilePresentingProvider, LiveSessionInteractor.OnFilePageEventListener,
        OnSharingViewEventListener, MxComponent {

    /**
     * Package-private so the helper callback classes in this package log under the same tag.
     */
    final static String TAG = "FilePresentingProviderImpl";

    /**
     * Set to true only by joinShare, and set back to false by stopPresenting and cleanup. The
     * helper callbacks read it directly, so an async result that arrives after a stop is dropped
     * instead of restarting sharing.
     */
    boolean componentValid = false;

    private Context context;
    private MxBinderSdk sdk;
    /**
     * Package-private because the helper callbacks call it directly. cleanup sets it to null,
     * which is why the event paths check it before use.
     */
    LiveSessionInteractor sessionInteractor;
    /**
     * Created once in init and released in cleanup; a non-null value is what makes repeated init
     * calls do nothing.
     */
    private LiveSessionEvents sessionEvents;

    private MxFilePresentingProvider.OnLifecycleEventListener lifecycleListener;
    private FilePresentingProvider.OnFilePresentingEventListener presentingListener;
    private MxFilePresentingProvider.OnInternalFilePresentingEventListener internalPresentingListener;

    /**
     * The fragment that currently receives laser pointer and video events and acts as the page
     * source for annotation tools. It is replaced in onSharingFragmentCreated and dropped through
     * clearSharingFragment.
     */
    private SharingPageFragment sharingFragment;
    private MxAnnotationToolProvider annotationToolProvider;

    /**
     * Created on first use by ensureFileImportInteractor and bound to the session binder, then
     * released in cleanup.
     */
    private FileImportInteractor fileImportInteractor;

    /**
     * Maps a newly created file that has no first page yet to the caller's callback. An entry is
     * consumed by onPageCreated, which starts sharing, or by onFileConvertFailed, which reports
     * failure. cleanup empties the map and sets it to null.
     */
    private Map<BinderFile, ApiCallback<Void>> uploadCallbacks = new HashMap<>();

    /**
     * Time of the last laser request that was sent. Moves are throttled against it to at most one
     * every 200 ms. Because the constructor seeds it, moves in the first 200 ms after construction
     * are dropped.
     */
    private long lastLaserPointerTime;

    /**
     * Turns true on the first page-sharing-switched event and is reset by stopPresenting and
     * cleanup.
     */
    private boolean sharingStarted;

    /**
     * Kept from shareAgentFiles until the imported file's page shows up in onPageCreated, because
     * the import result alone does not start sharing.
     */
    private ApiCallback<Void> agentShareCallback;
    /**
     * Kept only while no import interactor exists; ensureFileImportInteractor passes it on when it
     * creates one.
     */
    private OnChatContentFilteredListener chatContentFilteredListener;

    // All files under uploading
    private List<BinderFile> uploadingFiles = new ArrayList<>();

    /**
     * Registers for file and page events only when an interactor is supplied; cleanup removes the
     * registration.
     */
    public FilePresentingProviderImpl(Context context, MxBinderSdk sdk, LiveSessionInteractor sessionInteractor) {
        Log.d(TAG, "FilePresentingProviderImpl");
        this.context = context;
        this.sdk = sdk;
        this.sessionInteractor = sessionInteractor;
        if (sessionInteractor != null) {
            sessionInteractor.addOnFilePageEventListener(this);
        }
        lastLaserPointerTime = System.currentTimeMillis();
    }

    /**
     * Cancels tracked uploads, clears both state flags, and notifies the lifecycle listener. The
     * listener is then set to null, so a later stop does not notify it again. It is reached from
     * quitShare, the remote sharing-stopped event, onPageDeleted and StopPageSharingCallback.
     */
    final void stopPresenting() {
        cancelUploadingFile();
        sharingStarted = false;
        componentValid = false;
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

    /**
     * A missing file is reported as error 771 through the callback before the method returns, so
     * callers can see the error synchronously.
     */
    private void uploadLocalFile(String filePath, Interactor.Callback<BinderFile> callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(771,
                    "File not exist. File=" + filePath);
            return;
        }
        ensureFileImportInteractor();
        fileImportInteractor.uploadResourceFile(null, file.getPath(), file.getName(), false, null, callback);
    }

    private void uploadFileInfo(FileInfo fileInfo, Interactor.Callback<BinderFile> callback) {
        // An invalid FileInfo gets error 771. A valid one prefers its Uri over its path. When it
        // has neither a Uri nor a non-empty path, nothing is uploaded and the callback is not
        // invoked.
        if (fileInfo == null || !fileInfo.isValid()) {
            callback.onError(771, "File not exist");
        } else {
            ensureFileImportInteractor();
            if (fileInfo.getUri() != null) {
                fileImportInteractor.uploadResourceFile(null, fileInfo.getUri(), fileInfo.getName(), false, null, callback);
            } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                fileImportInteractor.uploadResourceFile(null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
            }
        }
    }

    /**
     * Builds the import interactor lazily against the session's binder, so the session interactor
     * must still be set. Any chat filter listener stored earlier is handed over here.
     */
    private void ensureFileImportInteractor() {
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(binderObject);
            fileImportInteractor.setChatContentFilteredListener(chatContentFilteredListener);
        }
    }

    /**
     * Translates the public annotation tool into the drawing style used by page fragments; most
     * names match one to one. For example, RoundRect becomes Rect and Arrow becomes ArrowLine, and
     * any tool not listed, such as None, falls back to Points.
     */
    @NonNull
    private ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType tool) {
        ShapeDrawStyle style;
        switch (tool) {
            case Handwriting:
                style = ShapeDrawStyle.Points;
                break;
            case Highlight:
                style = ShapeDrawStyle.Highlight;
                break;
            case Line:
                style = ShapeDrawStyle.Line;
                break;
            case Arrow:
                style = ShapeDrawStyle.ArrowLine;
                break;
            case RoundRect:
                style = ShapeDrawStyle.Rect;
                break;
            case Ellipse:
                style = ShapeDrawStyle.Ellipse;
                break;
            case Eraser:
                style = ShapeDrawStyle.Eraser;
                break;
            case LaserPointer:
                style = ShapeDrawStyle.LaserPointer;
                break;
            case Select:
                style = ShapeDrawStyle.Select;
                break;
            case Text:
                style = ShapeDrawStyle.Text;
                break;
            case Image:
                style = ShapeDrawStyle.Image;
                break;
            case Signature:
                style = ShapeDrawStyle.Signature;
                break;
            case AudioBubble:
                style = ShapeDrawStyle.AudioBubble;
                break;
            default:
                style = ShapeDrawStyle.Points;
                break;
        }
        return style;
    }

    /**
     * Creates a whiteboard file on the server by sending a CREATE_FILE request with the type, size
     * and name. The result is a BinderFile that carries only the session's binder id and the item
     * id returned by the server.
     */
    private void createWhiteboardFile(long width, long height, String fileName, final Interactor.Callback<BinderFile> callback) {
        // Without the interactor or the sdk no request can be built, so the caller gets error 260
        // at once. This is the same code the entry points use when the component is invalid.
        if (sessionInteractor == null || sdk == null) {
            if (callback != null) {
                callback.onError(SessionErrorImp.getError(260).getErrorCode(),
                            SessionErrorImp.getError(260).getErrorMessage());
            }
            return;
        }

        JsonRequest requestToSend = new JsonRequest("CREATE_FILE");
        // Each request gets a fresh random UUID as its request id.
        requestToSend.setRequestId(UUID.randomUUID().toString());
        requestToSend.setObjectId(sessionInteractor.getBinderId());

        requestToSend.addDataItem("type", "whiteboard");
        requestToSend.addDataItem("width", width);
        requestToSend.addDataItem("height", height);
        requestToSend.addDataItem("name", fileName);

        sdk.sendRequest(requestToSend, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                if (response.isRequestSuccess()) {
                    // cleanup may have set the interactor to null while the request was in flight,
                    // so this is checked again before the binder id is read.
                    if (sessionInteractor == null) {
                        // maybe cleaned up
                        if (callback != null) {
                            callback.onError(SessionErrorImp.getError(260).getErrorCode(),
                                    SessionErrorImp.getError(260).getErrorMessage());
                        }
                        return;
                    }

                    BinderFile newFile = new BinderFile();
                    newFile.setObjectId(sessionInteractor.getBinderId());

                    // Only the first item_id in the array is used. If the array is empty or cannot
                    // be parsed, control falls through to an error that carries the response's
                    // error code and the text "Invalid Reponse!".
                    String fileIds = response.getDatas().stringValueWithKey("file_id");

                    try {
                        // file_id is a JSON array like [{"item_id":"..."}]
                        JSONArray fileIdJsonArray = new JSONArray(fileIds);
                        if (fileIdJsonArray.length() > 0 ) {
                            newFile.setId(fileIdJsonArray.getJSONObject(0).getString("item_id"));
                            if (callback != null) {
                                callback.onCompleted(newFile);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (callback != null) {
                        callback.onError(response.getErrorCode(), "Invalid Reponse!");
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Notifies and clears the lifecycle listener without touching the state flags. The whiteboard
     * paths use it when creation fails.
     */
    private void notifyLifecycleStopped() {
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

    /**
     * If the local user is already presenter, the callback completes synchronously with true.
     * Otherwise the start flag is passed to setPresenterToSelf: it is true when starting a share
     * and false when ending one.
     */
    private void ensurePresenter(boolean start, Interactor.Callback<Boolean> callback) {
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setPresenterToSelf(start, callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * The fragment's UI listener is detached before the reference is dropped, so the old fragment
     * stops calling back into this provider.
     */
    private void clearSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setOnSharingUIEventListener(null);
            sharingFragment = null;
        }
    }

    /**
     * Returns false after cleanup, because the interactor is then null.
     */
    private boolean isLocalPresenter() {
        if (sessionInteractor != null) {
            return sessionInteractor.isPresenter();
        }
        return false;
    }

    /**
     * Returns true for the five listed server statuses. shareBinderFiles uses this to fail at once
     * with error 775 instead of parking a callback for pages that the server is not converting.
     */
    private static boolean isConvertFailedStatus(int status){
        if(status == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED
                    || status == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED
                    || status == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_TOO_MANY_PAGES
                    || status == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_TOO_LARGE
                    || status == Constants.BinderResourceStatus.BOARD_RESOURCE_STATUS_INVALID_PASSWORD) {
            return true;
        }
        return false;
    }

    /**
     * Subscribes to document-share events once. A later call does nothing until cleanup sets
     * sessionEvents to null. It needs a non-null session interactor for the binder id.
     */
    @Override
    public void init() {
        Log.w(TAG, "init");
        postLogToServer("init");

        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(sdk, sessionInteractor.getBinderId());
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {

                @Override
                public void onPageSharingSwitched() {
                    Log.i(TAG, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    postLogToServer("onPageSharingSwitched mIsSharingStarted=" + sharingStarted);

                    // A one-way latch: only stopPresenting and cleanup set it back to false.
                    if (!sharingStarted) {
                        sharingStarted = true;
                    }

                    if (internalPresentingListener != null) {
                        internalPresentingListener.onSharingPageSwitched();
                    }

                    // The annotation tool is reset to None on every page switch, so a tool chosen
                    // on one page does not carry over to the next.
                    if (annotationToolProvider != null) {
                        Log.i(TAG, "onPageSharingSwitched reset tool type");
                        annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    // A remote stop tears down local state with stopPresenting first, then tells
                    // the public presenting listener.
                    postLogToServer("onPageSharingStopped ");

                    stopPresenting();
                    if (presentingListener != null) {
                        presentingListener.onFilePresentingStopped(FilePresentingProviderImpl.this);
                    }
                }

                @Override
                public void onLaserPointerCleared(String pageId) {
                    postLogToServer("onLaserPointerCleared pageId= " + pageId);
                    if (sharingFragment != null) {
                        // The pointer is cleared with a null page, so the pageId carried by the
                        // event is only logged.
                        sharingFragment.clearLaserPointer(null);
                    }
                }

                @Override
                public void onLaserPointerMoved(String pageId, long px,
                                                long py) {
                    // Events can arrive before a fragment is attached or after cleanup, so they
                    // are ignored then. An unknown page id is logged and dropped.
                    if (sharingFragment == null || sessionInteractor == null) {
                        return;
                    }
                    BinderPage page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }


                    sharingFragment.moveLaserPointerTo(page, px, py);
                }

                @Override
                public void onVideoStatusUpdate(String pageId, int status, long seekTime) {
                    // Remote video status is applied only on viewers; on the local presenter the
                    // event is ignored. The presenter's own changes go out through setVideoStatus.
                    if (sharingFragment == null || sessionInteractor == null || isLocalPresenter()) {
                        return;
                    }

                    BinderPage page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }

                    sharingFragment.onVideoStatusUpdate(page, status, seekTime);
                }
            });
            sessionEvents.subscribeEvents();
        }
    }

    /**
     * Both flags are cleared first, so async results that are still in flight and check
     * componentValid return without acting. After that, the events, listener registration, tool
     * provider and import interactor are released.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        postLogToServer("cleanup");

        sharingStarted = false;
        componentValid = false;

        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }

        if (sessionInteractor != null) {
            sessionInteractor.removeOnFilePageEventListener(this);
        }

        if (annotationToolProvider != null) {
            annotationToolProvider.cleanup();
            annotationToolProvider = null;
        }

        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        chatContentFilteredListener = null;

        // Only one pending upload callback is told about the failure, with error 773: the first
        // one the map's iterator yields. After that the map is emptied and set to null.
        if (uploadCallbacks != null) {
            Collection<ApiCallback<Void>> callbackCollection = uploadCallbacks.values();
            Log.d(TAG, "cleanup: callbacks={}", callbackCollection);
            if (callbackCollection != null && callbackCollection.size() > 0) {
                ApiCallback<Void> callback = callbackCollection.iterator().next();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(
                            773, "Failed to start file sharing"));
                }
            }

            // After this, the callback cannot be invoked because the component invalid
            uploadCallbacks.clear();
            uploadCallbacks = null;
        }

        sharingStarted = false;
        clearSharingFragment();
        // With the interactor and sdk set to null, later laser, video, logging and page-selection
        // calls fall into their null branches and do nothing, or log locally.
        sessionInteractor = null;
        sdk = null;
        agentShareCallback = null;
    }

    /**
     * Logs go to the server through the session while it exists; after cleanup they go to the
     * local log as warnings.
     */
    @Override
    public void postLogToServer(String log) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("FilePresentingProviderImpl", log);
        }else{
            Log.w("FilePresentingProviderImpl", log);
        }
    }

    @Override
    public void setOnIFilePresentingEventListener(
            MxFilePresentingProvider.OnInternalFilePresentingEventListener listener) {
        Log.i(TAG, "setOnIFilePresentingEventListener");
        internalPresentingListener = listener;
    }

    /**
     * Shares the page that was shared last. If there is none, it shares the session's first page.
     * If the session has no pages at all, it reports error 784.
     */
    @Override
    public void shareExistedFile(ApiCallback<Void> callback) {
        postLogToServer("shareExistedFile");
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.i(TAG, "share existed file!");
        List<BinderPage> allPages = (List) sessionInteractor.getAllPages();
        BinderPage sharedPage = sessionInteractor.getLastSharedPage();
        if (sharedPage != null) {
            startShareWithPage(sharedPage, callback);
        } else if (!allPages.isEmpty()) {
            startShareWithPage(allPages.get(0), callback);
        } else {
            Log.e(TAG, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(784));
            }
        }
    }

    /**
     * Starts an import of an agent folder into the session binder, but does not start sharing
     * itself. Sharing begins when onPageCreated sees a page with no parked upload while
     * agentShareCallback is set. A null callback aborts the call. If the interactor is already
     * gone, the call returns without calling back, and agentShareCallback stays set.
     */
    @Override
    public void shareAgentFiles(XeAgent agent, Entry folder, final ApiCallback<Void> callback) {
        postLogToServer("shareAgentFiles");
        Log.i(TAG, "shareAgentFiles");
        if (callback == null) {
            Log.e(TAG, "shareAgentFiles  callback is null!");
            return;
        }

        agentShareCallback = callback;

        final Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final XeAgentInteractor agentInteractor = new XeAgentInteractorImpl();
        agentInteractor.init(me, null);

        if (sessionInteractor == null) {
            return;
        }

        agentInteractor.importEntryTo(agent, folder, sessionInteractor.getBinderId(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void driverAccount) {
                Log.i(TAG, "share desktop files - import files successfully!");
                if (agentInteractor != null) {
                    agentInteractor.cleanup();
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "share desktop files failed and error code is " + code + ", error message is " + message);
                callback.onFailed(SessionErrorImp.getError(code, message));
                agentShareCallback = null;
                if (agentInteractor != null) {
                    agentInteractor.cleanup();
                }
            }
        });
    }

    /**
     * Creates an unnamed whiteboard and shares its first page. If the file has no first page yet,
     * the callback is parked until onPageCreated.
     */
    @Override
    public void addWhiteBoard(long width, long height, final ApiCallback<Void> callback) {
        Log.w(TAG, "shareWhiteBoard size=(" + width + ":" + height + " callback="
                + callback);
        postLogToServer("addWhiteBoard width=" + width + " height=" + height);
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        createWhiteboardFile(width, height, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                // The component may have stopped during the request, so a late result is dropped
                // without calling back.
                if(!componentValid) {
                    return;
                }
                if (file.getFirstPage() != null) {
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    uploadCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!componentValid) {
                    return;
                }
                // A creation failure also fires and clears the lifecycle listener. The caller gets
                // the server error, or the failure is only logged when no callback was given.
                notifyLifecycleStopped();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(code, message));
                } else {
                    Log.e(TAG, "Failed to create white board file and error code is " + code + ", error message is " + message);
                }
            }
        });
    }

    /**
     * Same flow as addWhiteBoard but sends a file name. The failure is logged whether or not a
     * callback exists.
     */
    @Override
    public void shareWhiteBoard(long width, long height, String fileName, final ApiCallback<Void> callback) {
        postLogToServer("shareWhiteBoard width=" + width + " height=" + height);
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback="
                + callback + " fileName=" + fileName);
        createWhiteboardFile(width, height, fileName, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "create white board successfully!");
                if(!componentValid) {
                    return;
                }
                if (file.getFirstPage() != null) {
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    uploadCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!componentValid) {
                    return;
                }
                notifyLifecycleStopped();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(code, message));
                }
                Log.e(TAG, "Failed to create white board file and error code is " + code + ", error message is " + message);
            }
        });
    }

    /**
     * Checks in order that the component is valid (error 260) and that the path is not empty
     * (error 2). It then uploads the file and shares it with the usual first-page-or-park rule.
     */
    @Override
    public void addFile(final String filePath, final ApiCallback<Void> callback) {
        postLogToServer("addFile filePath=" + filePath);
        Log.d(TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if(TextUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
            return;
        }
        uploadLocalFile(filePath, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "add file - uploadfile complete and file is " + file);
                if(!componentValid) {
                    return;
                }
                // A completed upload with no file is reported as error 772.
                if (file == null) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and filepath is " + filePath);
                    return;
                }

                if (file.getFirstPage() != null) {
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    uploadCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(code, message));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + code + ", error message is " + message);
            }
        });
    }

    /**
     * The Uri is resolved through the context into a FileInfo before upload. Apart from that, the
     * checks and the share-or-park result are the same as for a path.
     */
    @Override
    public void addFile(final Uri fileUri, final ApiCallback<Void> callback) {
        postLogToServer("addFile uri=" + fileUri);
        Log.d(TAG, "shareFile file uri=" + fileUri);
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if(fileUri == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2, "Invalid uri!"));
            }
            Log.e(TAG, "Empty file uri");
            return;
        }

        uploadFileInfo(FileInfo.fromUri(context, fileUri), new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "add file - uploadfile complete and file " + file);
                if(!componentValid) {
                    return;
                }
                if (file == null) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and file uri is " + fileUri);
                    return;
                }

                if (file.getFirstPage() != null) {
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    uploadCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(code, message));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + code + ", error message is " + message);
            }
        });
    }

    /**
     * Copies files from another binder into the session binder, then shares the first file that
     * appeared. A null callback aborts the call, an empty list fails with error 2, and a terminal
     * conversion status fails with error 775.
     */
    @Override
    public void shareBinderFiles(String binderId, List<BinderFile> binderFiles, final ApiCallback<Void> callback) {
        postLogToServer("shareBinderFiles binderId=" + binderId);
        if (callback == null) {
            Log.e(TAG, "shareBinderFiles  callback is null!");
            return;
        }
        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (binderFiles == null || binderFiles.size() == 0) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid BinderFile!"));
            Log.e(TAG, "shareBinderFiles  no files!");
            return;
        }

        Log.i(TAG, "share binder files begin and binder id is " + binderId);
        final BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
        final BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        fileFolderInteractor.init(binderObject, null, null);
        // Snapshot of the session's files taken before the copy starts. The first new file is
        // found at the old list size: with 3 files before and 5 after, index 3 is chosen.
        final List<BinderFile> allFilesBefore = sessionInteractor.getAllFiles();

        fileFolderInteractor.copyFiles(binderFiles, sessionInteractor.getBinderId(), null, null, true, false,
            new Interactor.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> binderFileList) {
                    Log.i(TAG, "share binder files - copy files successfully!");
                    if(!componentValid) {
                        return;
                    }
                    BinderFile binderFile = null;
                    List<BinderFile> allFileList = sessionInteractor.getAllFiles();
                    if(allFileList.size() > allFilesBefore.size()) {
                        binderFile = allFileList.get(allFilesBefore.size());
                    }
                    // If the list did not grow, no new file could be found, and the copy is
                    // reported as error 772 even though the copy itself succeeded.
                    if (binderFile == null) {
                        callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    } else {
                        if (binderFile.getFirstPage() != null) {
                            startShareWithPage(binderFile.getFirstPage(), callback);
                        } else {
                            int status = binderFile.getServerConvertStatus();
                            Log.i(TAG, "shareFile file is Converting, status={}", status);
                            if (!isConvertFailedStatus(status)) {
                                uploadCallbacks.put(binderFile, callback);
                            } else {
                                if (callback != null) {
                                    callback.onFailed(SessionErrorImp.getError(775));
                                }
                            }
                        }
                    }
                    // The temporary folder interactor is released once the result has been
                    // handled.
                    if (fileFolderInteractor != null) {
                        fileFolderInteractor.cleanup();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "share binder files failed and error code is " + code + ", error message is " + message);
                    if(!componentValid) {
                        return;
                    }
                    callback.onFailed(SessionErrorImp.getError(code, message));

                    if (fileFolderInteractor != null) {
                        fileFolderInteractor.cleanup();
                    }
                }
            });
    }


    /**
     * Creates a web note from a URL and shares it with the same first-page-or-park rule. A null
     * callback aborts the call; an empty URL fails with error 2.
     */
    @Override
    public void shareWebNote(String url,  String filename, final ApiCallback<Void> callback) {
        postLogToServer("shareWebNote filePath=" + url + " fileName=" + filename);
        if (callback == null) {
            Log.e(TAG, "shareWebNote  callback is null!");
            return;
        }

        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(TAG, "shareWebNote  no file!");
            return;
        }

        Log.i(TAG, "share web note begin and file path is " + url + ", file name is " + filename);
        ensureFileImportInteractor();
        fileImportInteractor.createWebNote(null, url, filename, 0, 0, null, false, null, -1, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share web note - create web file complete and file is " + binderFile);
                if(!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else {
                    if (binderFile.getFirstPage() != null) {
                        startShareWithPage(binderFile.getFirstPage(), callback);
                    } else {
                        Log.w(TAG, "shareFile file is Converting");
                        uploadCallbacks.put(binderFile, callback);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "share web note - create web file failed and error code is " + code + ", error message is " + message);
                if(!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(code, message));
            }
        });
    }

    /**
     * Creates a URL file and shares it in the same way as shareWebNote. This one sends no server
     * log at the start.
     */
    @Override
    public void shareUrlFile(String url,  String filename, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareUrlFile  callback is null!");
            return;
        }

        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(TAG, "shareUrlFile  no file!");
            return;
        }

        Log.i(TAG, "share url file begin and file path is " + url + ", file name is " + filename);
        ensureFileImportInteractor();
        fileImportInteractor.createUrlFile(null, url, filename, false, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share url file - create url file complete and file is " + binderFile);
                if(!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else {
                    if (binderFile.getFirstPage() != null) {
                        startShareWithPage(binderFile.getFirstPage(), callback);
                    } else {
                        uploadCallbacks.put(binderFile, callback);
                        Log.w(TAG, "shareFile file is Converting");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "share url file - create url file failed and error code is " + code + ", error message is " + message);
                if(!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(code, message));
            }
        });
    }

    /**
     * Uploads the given path string as a resource file and shares the result with the
     * first-page-or-park rule. Only the first page decides when sharing starts; video type is not
     * checked here.
     */
    @Override
    public void shareVideoFile(String url, String fileName, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }

        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }

        Log.i(TAG, "share video file and file path is " + url + ", name is " + fileName);
        ensureFileImportInteractor();
        Interactor.Callback<BinderFile> uploadCallback = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share video file - create video file complete and file is " + binderFile);
                if(!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else {
                    if (binderFile.getFirstPage() != null) {
                        startShareWithPage(binderFile.getFirstPage(), callback);
                    } else {
                        uploadCallbacks.put(binderFile, callback);
                        Log.w(TAG, "shareFile file is Converting");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "create video file failed and error code is " + code + ", error message is " + message);
                if(!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(code, message));
            }
        };
        fileImportInteractor.uploadResourceFile(null, url, fileName, false, null, uploadCallback);
    }

    /**
     * Same flow as the string version, but the upload reads from the given Uri.
     */
    @Override
    public void shareVideoFile(Uri videoUri, String fileName, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }

        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (videoUri == null) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file uri!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }

        Log.i(TAG, "share video file and file uri is " + videoUri + ", name is " + fileName);
        ensureFileImportInteractor();
        Interactor.Callback<BinderFile> uploadCallback = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share video file - create video file complete and file is " + binderFile);
                if(!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else {
                    if (binderFile.getFirstPage() != null) {
                        startShareWithPage(binderFile.getFirstPage(), callback);
                    } else {
                        uploadCallbacks.put(binderFile, callback);
                        Log.w(TAG, "shareFile file is Converting");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "create video file failed and error code is " + code + ", error message is " + message);
                if(!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(code, message));
            }
        };
        fileImportInteractor.uploadResourceFile(null, videoUri, fileName, false, null, uploadCallback);
    }

    /**
     * Creates a location file from the URL, name, coordinates, formatted address and extra data.
     * The result is shared with the same first-page-or-park rule.
     */
    @Override
    public void shareGeoLocation(String url, String filename, long latitude, long longitude, String formattedAddress, Map<String, String> data, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareGeoLocation  callback is null!");
            return;
        }

        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid file path!"));
            Log.e(TAG, "shareGeoLocation  no file!");
            return;
        }

        Log.i(TAG, "share Geo location begin and path is " + url + ", file name is " + filename);
        ensureFileImportInteractor();
        fileImportInteractor.createLocationFile(null, url, filename, latitude, longitude, formattedAddress, data, false, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share geo location - create location file complete and file is " + binderFile);
                if(!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else {
                    if (binderFile.getFirstPage() != null) {
                        startShareWithPage(binderFile.getFirstPage(), callback);
                    } else {
                        uploadCallbacks.put(binderFile, callback);
                        Log.w(TAG, "shareFile file is Converting");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "share geo location - create location file failed and error code is " + code + ", error message is " + message);
                if(!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(code, message));
            }
        });
    }

    /**
     * The only place that sets componentValid to true, so it must run before any share call. It
     * stores the public presenting listener and completes synchronously.
     */
    public void joinShare(final FilePresentingProvider.OnFilePresentingEventListener listener,
                              final ApiCallback<Void> callback) {
        Log.i(TAG, "joinShare mIFilePresentingEventListener=" + internalPresentingListener);
        postLogToServer("joinShare ");

        presentingListener = listener;
        componentValid = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
        Log.i(TAG, "joinShare done");
    }

    /**
     * A presenter stops page sharing for the whole session and calls stopPresenting only once the
     * server confirms. A viewer just stops locally. In both cases the fragment is detached first.
     */
    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        postLogToServer("quitShare ");
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.i(TAG, "quitShare isPresenter=" + sessionInteractor.isPresenter());

        clearSharingFragment();

        if (sessionInteractor.isPresenter()) {
            sessionInteractor.stopPageSharing(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void map) {
                    stopPresenting();

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(code, message));
                    }
                    Log.e(TAG, "Failed to quit file sharing");
                }
            });
        } else {
            stopPresenting();
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Returns no view; the UI for this provider comes from createFilePresentingFragment.
     */
    @Override
    public ViewGroup getPresentingView() {
        return null;
    }

    /**
     * Adopts a newly created fragment: it gets the current presenter mode and this provider as its
     * UI listener.
     */
    @Override
    public void onSharingFragmentCreated(SharingPageFragment sharingPageFragment) {
        Log.w(TAG, "onSharingFragmentCreated fragment=" + sharingPageFragment);
        sharingFragment = sharingPageFragment;
        boolean isPresenter = this.isLocalPresenter();
        sharingFragment.setPresenter(isPresenter);
        sharingFragment.setOnSharingUIEventListener(this);
    }

    @Override
    public void onSharingFragmentDestroyed(SharingPageFragment sharingPageFragment) {
        // A fragment is cleared only when it is the current one, so a late destroy of an older
        // fragment does not detach its replacement.
        if(sharingPageFragment == sharingFragment && sharingPageFragment != null) {
            clearSharingFragment();
            sharingFragment = null;
        }
    }

    /**
     * Keeps the fragment's presenter mode in step with the session's presenter.
     */
    @Override
    public void onPresenterChanged() {
        if(sharingFragment != null) {
            sharingFragment.setPresenter(isLocalPresenter());
        }
    }

    /**
     * Returns null while the component is invalid. The new fragment points at the session's
     * current sharing page. The previous fragment is detached, but the new one is not stored here.
     */
    @Override
    public Fragment createFilePresentingFragment() {
        if(!componentValid) {
            Log.e(TAG, "Component invalid return null fragment");
            return null;
        }

        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(true);
        EntityBase sharingPage = getSharingPage();
        fragment.setObjectId(sessionInteractor.getBinderId());
        if (sharingPage != null) {
            fragment.setSharingPageId(sharingPage.getId());
        } else {
            Log.e(TAG, "createSharingFragment sharingPage is null!");
        }

        clearSharingFragment();

        fragment.setPresenter(isLocalPresenter());
        fragment.setOnSharingUIEventListener(this);

        postLogToServer("createFilePresentingFragment fragment=" + fragment);

        return fragment;
    }

    /**
     * Builds the annotation tool provider lazily, once per component. Its listener routes tool
     * events to the sharing fragment's primary page fragment and ignores them while no fragment is
     * attached.
     */
    @Override
    public AnnotationToolProvider getToolProvider() {
        postLogToServer("getToolProvider ");
        if(!componentValid) {
            Log.e(TAG, "Component invalid return null tool provider!");
            return null;
        }

        if (annotationToolProvider == null) {
            annotationToolProvider = new AnnotationToolProviderImpl();
            annotationToolProvider.init(new MxAnnotationToolProvider.OnMxToolEventListener() {
                @Override
                public void onToolChanged(MxAnnotationToolProvider toolProvider, MxAnnotationToolProvider.MxAnnotationType tool) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    // With no page on screen, any chosen tool is pushed back to None. The None
                    // check stops the reset from starting another round of the same event.
                    if (fragment == null) {
                        Log.w(TAG, "getToolProvider->onToolChanged there isn't file, reset tool to None!");
                        if (tool != MxAnnotationToolProvider.MxAnnotationType.None) {
                            annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
                        }
                        return;
                    }
                    // None ends edit mode. Any other tool starts edit mode and applies the
                    // provider's current style, color and stroke size in that order.
                    if (tool == MxAnnotationToolProvider.MxAnnotationType.None) {
                        fragment.doneEdit(true);
                    } else {
                        fragment.startEdit();
                        fragment.setAnnotationTool(toShapeDrawStyle(toolProvider.getTool()));
                        fragment.setColor(toolProvider.getColor());
                        fragment.setStrokeWidth(toolProvider.getStrokeSize());
                    }
                }

                @Override
                public void onToolUndoRedoChanged(MxAnnotationToolProvider toolProvider) {

                }

                @Override
                public void onTooImageAdded(String filePath) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.addImage(filePath);
                    }
                }

                @Override
                public void onSaveSignature() {
                    if (sharingFragment == null) {
                        return;
                    }
                    sharingFragment.getPrimaryFragment();
                }

                @Override
                public void onSaveAudioBubble(BubbleTagData data) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.onAudioBubbleSaved(data);
                    }
                }

                // The fragment fills in xy; the array is left unchanged when no page fragment
                // exists.
                @Override
                public void getLocationOnScreen(int[] xy) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.getLocationOnScreen(xy);
                    }
                }

                @Override
                public void onBringSelectedElementToFront() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.bringSelectedElementToFront();
                    }
                }

                @Override
                public void onEditSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.editSelectedElement();
                    }
                }

                @Override
                public void onDeleteSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.deleteSelectedElement();
                    }
                }

                @Override
                public void onDoneSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment fragment = sharingFragment.getPrimaryFragment();
                    if (fragment != null) {
                        fragment.doneSelectedElement();
                    }
                }
            });
        }
        return annotationToolProvider;
    }

    /**
     * While the component is invalid it returns without calling back. A null page fails with error
     * 784. Otherwise it takes the presenter role and switches to the page through
     * SwitchPageAfterPresenterCallback and PageSwitchCallback.
     */
    @Override
    public void startShareWithPage(BinderPage curPage, final ApiCallback<Void> callback) {
        Log.d(TAG, "startShareWithPage curPage = " + curPage);
        if(!componentValid) {
            return;
        }
        postLogToServer("startShareWithPage  curPage=" + curPage);
        if (curPage == null) {
            Log.e(TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(784));
            }
            return;
        }
        ensurePresenter(true, new SwitchPageAfterPresenterCallback(this, callback, curPage));
    }

    @Override
    public void setLifecycleListener(MxFilePresentingProvider.OnLifecycleEventListener listener) {
        this.lifecycleListener = listener;
    }

    /**
     * Deletes the whole file that holds the current sharing page, not just the page. It records
     * the index of that file's first page among all pages. Example: with pages [a1, a2, b1, b2]
     * and b2 shared, file b starts at index 2. After the delete only [a1, a2] remain, so
     * DeleteFilesCallback clamps to a2.
     */
    @Override
    public void deleteCurrentPage(final ApiCallback<Boolean> callback) {
        postLogToServer("deleteCurrentPage  callback=" + callback);
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }

        if (sessionInteractor == null) {
            callback.onFailed(SessionErrorImp.getError(260));
            return;
        }
        // Page retrieval is requested with no callback before the page list is read.
        sessionInteractor.retrievePages(null);

        List<BinderPage> allPages = (List) sessionInteractor.getAllPages();
        // When there is no page or no sharing page, there is nothing to delete, and this is
        // reported as success (TRUE).
        if (allPages.size() == 0 || sessionInteractor.getSharingPage() == null) {
            Log.w(TAG, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
            callback.onCompleted(Boolean.TRUE);
            return;
        }

        final BinderFile sharedFile = sessionInteractor.getSharingPage().getFile();
        final int index = allPages.indexOf(sharedFile.getFirstPage());
        List<BinderFile> binderFiles = Arrays.asList(sharedFile);

        sessionInteractor.deleteFiles(binderFiles, new DeleteFilesCallback(this, callback, index));
    }

    @Override
    public boolean isSharingStarted() {
        return sharingStarted;
    }

    /**
     * Sends CLEAR_LASER_POINTER and also resets the throttle time, so the next move waits 200 ms.
     * A failure is only logged.
     */
    @Override
    public void notifyLaserPointerCleared(String pageId) {
        if (sessionInteractor == null || sdk == null) {
            return;
        }
        postLogToServer("notifyLaserPointerCleared  pageId=" + pageId);
        lastLaserPointerTime = System.currentTimeMillis();
        final JsonRequest requestToSend = new JsonRequest("CLEAR_LASER_POINTER");
        requestToSend.setRequestId(UUID.randomUUID().toString());
        requestToSend.setObjectId(sessionInteractor.getBinderId());
        requestToSend.addDataItem("page_id", pageId);
        sdk.sendRequest(requestToSend, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String message) {
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved onResponse not success, request=" + requestToSend.toString());
                }
            }
        });
    }

    @Override
    public void notifyLaserPointerMoved(String pageId, long px, long py) {
        if (sessionInteractor == null || sdk == null) {
            return;
        }
        // Moves are throttled by wall-clock milliseconds. For example, after a send at t=1000, a
        // move at 1150 is dropped and one at 1210 is sent, which also resets the time.
        if (System.currentTimeMillis() - lastLaserPointerTime < 200) {
            return;
        }
        lastLaserPointerTime = System.currentTimeMillis();
        JsonRequest requestToSend = new JsonRequest("MOVE_LASER_POINTER");
        requestToSend.setRequestId(UUID.randomUUID().toString());
        requestToSend.setObjectId(sessionInteractor.getBinderId());
        requestToSend.addDataItem("page_id", pageId);
        requestToSend.addDataItem("px", px);
        requestToSend.addDataItem("py", py);
        // Sent with no response listener, so failures of a move are not seen here.
        sdk.sendRequest(requestToSend, null);
    }

    /**
     * Goes straight to the import interactor if it exists; otherwise it is stored until
     * ensureFileImportInteractor creates one.
     */
    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        Log.i(TAG, "setChatContentFilteredListener: mFileImportInteractor={}, listener={}", fileImportInteractor, listener);
        if (fileImportInteractor != null) {
            fileImportInteractor.setChatContentFilteredListener(listener);
        } else {
            chatContentFilteredListener = listener;
        }
    }

    /**
     * Only files that are not yet on the server are tracked as uploads that can be cancelled.
     */
    @Override
    public void onFileCreated(BinderFile file) {
        Log.d(TAG, "onFileCreated file = {} file.isServerFile() = {} ", file, file.isServerFile());
        if (!file.isServerFile()) {
            Log.d(TAG, "onFileCreated mBinderFileList add");
            uploadingFiles.add(file);
        }
    }

    /**
     * A file stops being tracked once it is on the server or its total progress reaches 100.
     */
    @Override
    public void onFileUpdated(BinderFile file) {
        Log.d(TAG, "onFileUpdated file = {} file.isServerFile() = {} progress = {}", file, file.isServerFile(), file.getTotalProgress());
        if (file.isServerFile() || file.getTotalProgress() == 100.f) {
            if (uploadingFiles.contains(file)) {
                Log.d(TAG, "onFileUpdated mBinderFileList remove");
                uploadingFiles.remove(file);
            }
        }
    }

    @Override
    public void onFileDeleted(BinderFile file) {
        Log.i(TAG, "onFileDeleted file=" + file + " firstPage=" + file.getFirstPage());
    }

    /**
     * Starts sharing when pages arrive for a file whose callback was parked. The first page in the
     * batch identifies the file. When no callback is parked for it but an agent share is pending,
     * the new page is shared and the agent callback completes. Otherwise the event is ignored.
     */
    @Override
    public void onPageCreated(List<BinderPage> pages) {
        Log.i(TAG, "onPageCreated pages.size() = " + pages.size());
        postLogToServer("onPageCreated pages.size() = " + pages.size());
        if(!componentValid) {
            Log.w(TAG, "onPageCreated: invalid component!");
            return;
        }

        BinderPage curPage = pages.get(0);
        if (curPage.getFile() == null || !uploadCallbacks.containsKey(curPage.getFile())) {
            if (agentShareCallback != null) {
                Log.i(TAG, "File shared and mAgentShareCallback is " + agentShareCallback);
                startShareWithPage(curPage, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void map) {
                        if (agentShareCallback != null) {
                            agentShareCallback.onCompleted(null);
                            agentShareCallback = null;
                        }
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        agentShareCallback = null;
                    }
                });
            }

            return;
        }

        final ApiCallback<Void> uploadCallback = uploadCallbacks.get(curPage.getFile());
        BinderFile curFile = curPage.getFile();
        if (curFile.getFirstPage() != null) {
            Log.d(TAG, "onPageCreated startShareWithPage");
            // The file's first page is preferred over the page that was just created. The parked
            // callback receives the share result.
            startShareWithPage(curFile.getFirstPage(), new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "onPageCreated  callback" + uploadCallback);
                    if (uploadCallback != null) {
                        uploadCallback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.d(TAG, "onPageCreated  callback" + uploadCallback);
                    if (uploadCallback != null) {
                        uploadCallback.onFailed(sessionError);
                    }
                }
            });
        } else {
            startShareWithPage(curPage, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (uploadCallback != null) {
                        uploadCallback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (uploadCallback != null) {
                        uploadCallback.onFailed(sessionError);
                    }
                }
            });
        }
        Log.i(TAG, "File shared successfully and file name is " + curFile.getName());
        // The entry is removed as soon as sharing has been requested, before that request
        // finishes. A later page batch for the same file then finds no parked callback.
        uploadCallbacks.remove(curFile);
    }

    /**
     * On a viewer, losing the session's last page is treated as the end of the presentation, and
     * the public listener is notified.
     */
    @Override
    public void onPageDeleted(List<BinderPage> pages) {
        if (sessionInteractor != null) {
            if (!sessionInteractor.isPresenter() && sessionInteractor.getAllPages().size() == 0) {
                stopPresenting();
                if (presentingListener != null) {
                    presentingListener.onFilePresentingStopped(FilePresentingProviderImpl.this);
                }
            }
        }
    }

    /**
     * The parked callback is removed and failed with error 775. A file with no entry is ignored.
     */
    @Override
    public void onFileConvertFailed(BinderFile binderFile) {
        if(!componentValid) {
            return;
        }
        if (uploadCallbacks.containsKey(binderFile)) {
            ApiCallback<Void> callback = uploadCallbacks.remove(binderFile);
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(775));
            }
        }
    }

    /**
     * Mirrors the page fragment's undo state onto the tool provider, if one exists.
     */
    @Override
    public void onSetUndoEnabled(boolean isEnabled) {
        if (annotationToolProvider != null) {
            annotationToolProvider.setUndoEnable(isEnabled);
        }
    }

    @Override
    public void onSetRedoEnabled(boolean isEnabled) {
        if (annotationToolProvider != null) {
            annotationToolProvider.setRedoEnable(isEnabled);
        }
    }

    /**
     * Switches the session to the selected page without a callback, unless that page is already
     * the one being shared.
     */
    @Override
    public void onPageSelected(BinderPage binderPage) {
        if (sessionInteractor == null) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }

        if (binderPage != null) {
            if(sessionInteractor.getSharingPage() != null) {
                if(binderPage.equals(sessionInteractor.getSharingPage())){
                    return;
                }
            }
            sessionInteractor.switchToPage(binderPage.getId(), null);
        }
    }

    /**
     * Local pointer movements from the fragment are sent on to the session through the throttled
     * notifyLaserPointerMoved.
     */
    @Override
    public void onLaserPointerMoved(String pageId, long px, long py) {
        if (sessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(pageId, px, py);
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    /**
     * Passes UI requests from the fragment on to the internal listener, with this provider as the
     * source, when one is set. The methods below follow the same pattern.
     */
    @Override
    public void onPickImage() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onPickImage(this);
        }
    }

    @Override
    public void onEditSignature() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onEditSignature(this);
        }
    }

    @Override
    public void onShowSelectContextMenu(RectF show, ShapeDrawStyle shapeDrawStyle, boolean isEmptySelectedShape) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowSelectContextMenu(this, show, shapeDrawStyle, isEmptySelectedShape);
        }
    }

    @Override
    public void onHideSelectContextMenu() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideSelectContextMenu(this);
        }
    }

    @Override
    public void onCreateAudioBubble(Object bubble) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onCreateAudioBubble(this, bubble);
        }
    }

    @Override
    public void onEditAudioBubble(Object draw) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onEditAudioBubble(this, draw);
        }
    }

    @Override
    public void onShowBubblePlayIndicator(boolean isShow, RectF indicatorRect) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubblePlayIndicator(this, isShow, indicatorRect);
        }
    }

    @Override
    public void onShowBubbleText(String content, float left, float top, Integer textColor, float textSize, Integer bgColor, float radius, Typeface typeface) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubbleText(this, content, left, top, textColor, textSize, bgColor, radius, typeface);
        }
    }

    @Override
    public void onShowTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowTextStyleSelectView(this);
        }
    }

    @Override
    public void onHideTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideTextStyleSelectView(this);
        }
    }

    /**
     * Returns null after cleanup.
     */
    @Override
    public BinderPage getSharingPage() {
        if (sessionInteractor == null) {
            return null;
        }
        return sessionInteractor.getSharingPage();
    }

    /**
     * Sends the presenter's video state without a callback; it is skipped after cleanup.
     */
    @Override
    public void setVideoStatus(String masterPageId, int status, long seekTime) {
        if (sessionInteractor != null) {
            sessionInteractor.setVideoStatus(masterPageId, status, seekTime, null);
        }
    }

    /**
     * First makes sure the local user is presenter, passing false as the start flag, and then
     * calls quitShare. As presenter, quitShare stops page sharing for everyone. If the presenter
     * role cannot be taken, the caller gets error 770 and the original code is only logged.
     */
    @Override
    public void endShare(final ApiCallback<Void> callback) {
        Log.w(TAG, "endShare callback=" + callback);
        postLogToServer("endShare mComponentValid=" + componentValid);
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        clearSharingFragment();
        ensurePresenter(false, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                quitShare(callback);
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(770));
                }
                Log.e(TAG, "Failed to get presenter privilege and error code is " + code + ", error message is " + message);
            }
        });
    }

    /**
     * Detaches the fragment, then chains four steps: ForceEndSharePresenterCallback takes the
     * presenter role, all session files are deleted, page sharing is stopped, and
     * StopPageSharingCallback calls stopPresenting and completes the caller.
     */
    @Override
    public void forceEndShare(ApiCallback<Void> callback) {
        if(!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        clearSharingFragment();
        ensurePresenter(false, new ForceEndSharePresenterCallback(this, callback));
    }

    @Override
    public boolean isComponentValid() {
        return this.componentValid;
    }

    /**
     * Reconnection events change no state in this provider.
     */
    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }

    /**
     * Shows the upload-denied alert once, then asks the import interactor to cancel each tracked
     * upload and only logs the results. It does not clear the list itself, and it does nothing
     * when no import interactor exists.
     */
    public void cancelUploadingFile() {
        if (uploadingFiles == null || uploadingFiles.isEmpty()) {
            return;
        }
        if (presentingListener != null) {
            Log.e(TAG, "FilePresentingProviderImpl showFileUploadingDeniedAlert");
            presentingListener.showFileUploadingDeniedAlert();
        }
        for (BinderFile uploadingFile: uploadingFiles) {
            if (fileImportInteractor != null) {
                Log.d(TAG, "cancelUploadingFile file = " + uploadingFile);
                fileImportInteractor.cancelUploadingFile(uploadingFile, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "cancelUploadingFile(), success!");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Cancels uploads and notifies the public listener. Unlike stopPresenting, it leaves
     * componentValid, sharingStarted and the lifecycle listener unchanged.
     */
    public void onFilePresentingStopped() {
        Log.d(TAG, "FilePresentingProviderImpl onFilePresentingStopped");
        cancelUploadingFile();
        if (presentingListener != null) {
            presentingListener.onFilePresentingStopped(this);
        }
    }
}
