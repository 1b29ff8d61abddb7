/*
 * Runs file and whiteboard presenting inside a live session. It creates or uploads a file into the
 * session binder, switches sharing to the file's first page, and relays session events to
 * listeners and the sharing fragment: page switches, sharing stopped, laser pointer moves and
 * clears. Public share methods first make the local user presenter through forceToBePresenter,
 * then build the file and call startShareWithPage. When the file has no page yet, the callback is
 * parked in mFileCallbackMap or the mIsConverting, mIsCopyFiles and mIsDesktopFiles flags are set,
 * and onPageCreated finishes the share. init() must run before session events arrive, and
 * cleanup() unsubscribes them and drops the session interactor.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.share.OnSharingViewEventListener;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three roles meet here: the provider API used by callers, a listener for file and page events
 * from the session interactor, and a listener for UI events from the sharing fragment.
 */
public class FilePresentingProviderImpl implements MxFilePresentingProvider,
        LiveSessionInteractor.OnFilePageEventListener, OnSharingViewEventListener {
    private static final String TAG = FilePresentingProviderImpl.class.getSimpleName();
    private MxBinderSdk mBinderSdk;
    private Context mAppContext;

    /**
     * Source of pages, presenter state, page switching and binder id; set once in the constructor
     * and nulled by cleanup, after which guarded methods return early or report an error.
     */
    private LiveSessionInteractor mSessionInteractor;
    /**
     * Created lazily by init; while it is non-null, events are subscribed and init does nothing.
     * cleanup nulls it so a later init would subscribe again.
     */
    private LiveSessionEvents mSessionEvents;
    /**
     * Told that presenting stopped, both on a real stop and when creating a whiteboard file fails.
     */
    private OnLifecycleEventListener mLifecycleEventListener;
    /**
     * Public listener stored by joinShare; it only receives onFilePresentingStopped, and only when
     * the remote sharing-stopped event arrives.
     */
    private FilePresentingProvider.OnFilePresentingEventListener mFilePresentingEventListener;
    /**
     * Internal listener that receives share started, stopped and page switched, plus every
     * annotation UI request relayed from the fragment.
     */
    private OnInternalFilePresentingEventListener mIFilePresentingEventListener;
    /**
     * Fragment currently showing the shared page. It is set when the fragment reports creation and
     * cleared by resetSharingFragment, which also detaches this provider as its UI listener.
     */
    private SharingPageFragment mSharingFragment;
    /**
     * Built on first getToolProvider call and reused until cleanup, which cleans it up and nulls
     * it.
     */
    private MxAnnotationToolProvider mToolProvider;
    /**
     * Built lazily with the session binder id by the first import or upload, then shared by
     * uploadFile and every share method that imports content.
     */
    private FileImportInteractor mFileImportInteractor;
    /**
     * Last file created for sharing. Together with mIsConverting, onPageCreated uses it to share
     * the file's first page once conversion produces one.
     */
    private BinderFile mSharingFile;
    /**
     * Set when a newly created file has no first page yet. onPageCreated clears it when
     * mSharingFile finally has a page and no parked callbacks are waiting.
     */
    private boolean mIsConverting;
    /**
     * True while shareBinderFiles is copying. The first page created meanwhile is shared and the
     * flag cleared, provided no parked callback or converting file takes precedence.
     */
    private boolean mIsCopyFiles = false;
    /**
     * Set by shareDesktopFiles; the next page created that no earlier branch of onPageCreated
     * handles is shared and the flag cleared.
     */
    private boolean mIsDesktopFiles = false;
    /**
     * When non-empty, getSharingPage returns its last element instead of asking the session
     * interactor.
     */
    private List<EntityBase> mLstPages = new ArrayList<>();
    /**
     * Turns true on the first page-switch event and false when presenting stops, so
     * onFileShareStarted fires once per share instead of on every switch.
     */
    private boolean mIsSharingStarted;
    /**
     * Gate for addWhiteBoard, addFile, createFilePresentingFragment and getToolProvider. It is set
     * only through setComponentValid and cleared when presenting stops or on cleanup, so gated
     * calls fail with error 6 until it is set again.
     */
    private boolean mComponentValid = false;
    /**
     * Files whose pages are still being produced, mapped to the caller's callback. onPageCreated
     * completes and removes the entry whose file equals the new page's file. cleanup clears the
     * map and nulls it.
     */
    private Map<BinderFile, ApiCallback<Void>> mFileCallbackMap = new HashMap<>();
    /**
     * Time in ms of the last laser pointer move sent or clear requested. It is the reference point
     * for the 200 ms throttle in notifyLaserPointerMoved.
     */
    private long m_lastLaserPointerTick;


    /**
     * Only registers for file and page events, and only when the interactor is non-null. Session
     * events such as page switches and laser pointer traffic are subscribed later by init.
     */
    public FilePresentingProviderImpl(Context context, MxBinderSdk isdk,
            LiveSessionInteractor sessionInteractor) {
        Log.w(TAG, "FilePresentingProviderImpl");

        mBinderSdk = isdk;
        mAppContext = context;
        mSessionInteractor = sessionInteractor;
        if (mSessionInteractor != null) {
            mSessionInteractor.addOnFilePageEventListener(this);
        }

        // Starting the throttle clock at construction means a move reported within 200 ms of
        // creating the provider is dropped.
        m_lastLaserPointerTick = System.currentTimeMillis();
    }

    @Override
    public void init() {
        Log.w(TAG, "init");
        if (mSessionEvents == null) {
            mSessionEvents = new LiveSessionEvents(mBinderSdk, mSessionInteractor.getBinderId());
            // Callbacks below run for remote sharing events, so they update local state and
            // forward to the listeners and fragment rather than sending requests.
            mSessionEvents.setOnDocumentShareEventCallback(
                    new LiveSessionEvents.OnDocumentShareEventListener() {
                        @Override
                        public void onPageSharingSwitched() {
                            Log.d(TAG, "FilePresentingProviderImpl ");
                            // Only the first switch after a start or stop announces the share as
                            // started; the flag is set afterwards so the listener still sees it
                            // false.
                            if (!mIsSharingStarted) {
                                if (mIFilePresentingEventListener != null) {
                                    mIFilePresentingEventListener.onFileShareStarted(
                                            FilePresentingProviderImpl.this);
                                }

                                mIsSharingStarted = true;
                            }

                            // Every switch, including the first, is forwarded after the optional
                            // start notification, so listeners see started before switched.
                            if (mIFilePresentingEventListener != null) {
                                mIFilePresentingEventListener.onSharingPageSwitched();
                            }
                        }

                        @Override
                        public void onPageSharingStopped() {
                            // Local state is reset first, so the public listener already sees
                            // isSharingStarted() false and the component invalid.
                            whenPresentingStopped();
                            if (null != mFilePresentingEventListener) {
                                mFilePresentingEventListener.onFilePresentingStopped(
                                        FilePresentingProviderImpl.this);
                            }

                        }

                        @Override
                        public void onLaserPointerCleared(String pageId) {
                            // Clears are ignored when no fragment is showing. An unknown page id
                            // is logged and dropped because the fragment needs the page object,
                            // not the id.
                            if (mSharingFragment != null) {
                                BinderPage page = mSessionInteractor.getPageById(pageId);
                                if (page == null) {
                                    Log.e(TAG,
                                            "onLaserPointerCleared no this page pageId=" + pageId);
                                    return;
                                }
                                mSharingFragment.clearLaserPointer(page);
                            }

                        }

                        @Override
                        public void onLaserPointerMoved(String pageId, long px, long py) {
                            // Same rules as clearing: no fragment or an unknown page id means the
                            // move is ignored.
                            if (mSharingFragment == null) {
                                return;
                            }
                            BinderPage page = mSessionInteractor.getPageById(pageId);
                            if (page == null) {
                                Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                                return;
                            }

                            mSharingFragment.moveLaserPointerTo(page, px, py);
                        }
                    });

            // Subscribing after the callback is registered lets the first delivered event already
            // find a handler.
            mSessionEvents.subscribeEvents();
        }

    }

    /**
     * Shared local teardown used by the remote stop event, by quitShare for non-presenters and by
     * a successful forceEndShare. Clearing mComponentValid makes gated calls fail with error 6
     * until setComponentValid(true) is called again.
     */
    private void whenPresentingStopped() {
        mIsSharingStarted = false;
        mComponentValid = false;
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onFileShareStopped(this);
        }

        if (mLifecycleEventListener != null) {
            mLifecycleEventListener.onFilePresentingStopped();
        }
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");

        // Flags drop first, so any gated call made while teardown runs fails early.
        mIsSharingStarted = false;
        mComponentValid = false;

        if (mSessionEvents != null) {
            mSessionEvents.cleanup();
            mSessionEvents = null;
        }

        // Unregistering stops onPageCreated and friends from reaching a provider whose interactor
        // is about to be nulled.
        if (mSessionInteractor != null) {
            mSessionInteractor.removeOnFilePageEventListener(this);
        }

        if (mToolProvider != null) {
            mToolProvider.cleanup();
            mToolProvider = null;
        }

        // Only the reference is dropped; no method is called on the import interactor here.
        if (mFileImportInteractor != null) {
            mFileImportInteractor = null;
        }

        if (null != mFileCallbackMap) {
            mFileCallbackMap.clear();
            mFileCallbackMap = null;
        }

        // From here, methods that guard on the interactor return early or report failure.
        mSessionInteractor = null;

        // Finishes annotation on any showing fragment and detaches this provider from it.
        resetSharingFragment();
    }

    @Override
    public void setOnIFilePresentingEventListener(OnInternalFilePresentingEventListener listener) {
        mIFilePresentingEventListener = listener;
    }

    @Override
    public void shareExistedFile(ApiCallback<Void> callback) {
        if (mSessionInteractor != null) {
            int size = mSessionInteractor.getAllPages().size();
            if (size > 0) {
                BinderPage page = (BinderPage) mSessionInteractor.getAllPages().get(size - 1);
                startShareWithPage(page, callback);
            }
        } else {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(514));
            }
        }
    }

    @Override
    public void shareDesktopFiles() {
        mIsDesktopFiles = true;
    }

    @Override
    public void addWhiteBoard(final long width, final long height,
            final ApiCallback<Void> callback) {
        Log.w(TAG, "shareWhiteBoard size=(" + width + ":" + height + " callback=" + callback);
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }

            Log.e(TAG, "Component invalid already");
            return;
        }

        forceToBePresenter(new Interactor.Callback<Boolean>() {

            @Override
            public void onCompleted(Boolean response) {
                createWhiteBoardFile(width, height, null, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        // Recorded even when a page exists, so the converting branch of
                        // onPageCreated can find it later.
                        mSharingFile = file;
                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            // Both mechanisms are armed here, but onPageCreated checks the parked
                            // map first, so the map entry completes this callback.
                            mIsConverting = true;
                            Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                            mFileCallbackMap.put(file, callback);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Tells the lifecycle listener that presenting stopped before reporting
                        // the creation error.
                        onSharingError();
                        if (null != callback) {
                            callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        } else {
                            Log.e(TAG, "Failed to create white board file and error code is "
                                    + errorCode + ", error message is " + errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                } else {
                    Log.e(TAG, "Failed to get presenter and error code is " + errorCode
                            + ", error message is " + errorMessage);
                }
            }
        });

    }

    @Override
    public void shareWhiteBoard(final long width, final long height, final String fileName,
            final ApiCallback<Void> callback) {
        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback="
                + callback + " fileName=" + fileName);
        forceToBePresenter(new Interactor.Callback<Boolean>() {

            @Override
            public void onCompleted(Boolean response) {
                createWhiteBoardFile(width, height, fileName, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        mSharingFile = file;
                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            mIsConverting = true;
                            Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        onSharingError();
                        if (null != callback) {
                            callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        } else {
                            Log.e(TAG, "Failed to create white board file and error code is "
                                    + errorCode + ", error message is " + errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                } else {
                    Log.e(TAG, "Failed to get presenter and error code is " + errorCode
                            + ", error message is " + errorMessage);
                }
            }
        });

    }

    @Override
    public void addFile(final String filePath, final ApiCallback<Void> callback) {
        Log.w(TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }

            Log.e(TAG, "Component invalid already");
            return;
        }

        if (TextUtils.isEmpty(filePath)) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
            return;
        }

        forceToBePresenter(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                // uploadFile reports error 515 when the path does not exist on disk, which arrives
                // in onError below.
                uploadFile(filePath, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        // A null file with no error is reported as upload failure 516.
                        if (file == null) {
                            if (null != callback) {
                                callback.onFailed(
                                        SessionErrorImp.getError(516,
                                                "Failed to upload file"));
                            }

                            Log.e(TAG, "Failed to upload file and filepath is " + filePath);
                            return;
                        }

                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            Log.w(TAG, "shareFile file is Converting");
                            // Only the map entry is used here, not mIsConverting, so onPageCreated
                            // completes this callback when the first page of this file appears.
                            mFileCallbackMap.put(file, callback);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (null != callback) {
                            callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        } else {
                            Log.e(TAG,
                                    "Failed to upload file and error code is " + errorCode
                                    + ", error message is " + errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Failed to get the presenter and error code is " + errorCode
                        + ", error message is " + errorMessage);
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                }
            }
        });
    }

    @Override
    public void shareBinderFiles(String binderId, List<BinderFile> files,
            ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareFile  callback is null!");
            return;
        }
        if (files == null || files.size() == 0) {
            callback.onFailed(SessionErrorImp.getError(2,
                    "Invalid BinderFile!"));
            return;
        }
        // Set before the copy starts so pages created by the copy reach the copy branch of
        // onPageCreated.
        mIsCopyFiles = true;
        // A fresh folder interactor per call, initialised only with the source binder id.
        BinderFileFolderInteractor fileFolderInteractor = new BinderFileFolderInteractorImpl();
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        fileFolderInteractor.init(binderObject, null);

        fileFolderInteractor.copyFiles(files, mSessionInteractor.getUserBinder(), null,
                new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        // Cleared on both outcomes. If onPageCreated already shared a page, the
                        // flag is already false.
                        mIsCopyFiles = false;
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        mIsCopyFiles = false;
                    }
                });
    }

    @Override
    public void shareWebNote(String filePath, String description, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareFile  callback is null!");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2,
                    "Invalid  file path!"));
            return;
        }

        // First import creates the interactor bound to the session binder; later imports and
        // uploadFile reuse it.
        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mSessionInteractor.getBinderId());

            mFileImportInteractor.init(binderObject);
        }

        mFileImportInteractor.createWebFile(null, filePath, description, 0, 0, null,
                new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        // Assigned before the null check, so a null result also clears any earlier
                        // mSharingFile.
                        mSharingFile = file;
                        if (file == null) {
                            callback.onFailed(
                                    SessionErrorImp.getError(516,
                                            "Failed to upload file"));
                            return;
                        }

                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            mIsConverting = true;
                            // Success here means the file was created, not that a page is shared
                            // yet.
                            callback.onCompleted(null);
                            Log.w(TAG, "shareFile file is Converting");
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                    }
                });

    }

    @Override
    public void shareUrlFile(String filePath, String title, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareFile  callback is null!");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2,
                    "Invalid  file path!"));
            return;
        }

        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mSessionInteractor.getBinderId());

            mFileImportInteractor.init(binderObject);
        }

        mFileImportInteractor.createUrlFile(null, filePath, title,
                new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        mSharingFile = file;
                        if (file == null) {
                            callback.onFailed(
                                    SessionErrorImp.getError(516,
                                            "Failed to upload file"));
                            return;
                        }

                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            mIsConverting = true;
                            callback.onCompleted(null);
                            Log.w(TAG, "shareFile file is Converting");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                    }
                });
    }

    @Override
    public void shareVideoFile(String path, String description, long width, long height,
            String backgroudFile, String timeStr, long duration, final ApiCallback<Void> callback) {

        if (callback == null) {
            Log.e(TAG, "shareFile  callback is null!");
            return;
        }
        if (TextUtils.isEmpty(path)) {
            callback.onFailed(SessionErrorImp.getError(2,
                    "Invalid  file path!"));
            return;
        }

        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mSessionInteractor.getBinderId());

            mFileImportInteractor.init(binderObject);
        }

        mFileImportInteractor.createVideoFile(null, path, description, width, height, backgroudFile,
                timeStr, duration, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        mSharingFile = file;
                        if (file == null) {
                            callback.onFailed(
                                    SessionErrorImp.getError(516,
                                            "Failed to upload file"));
                            return;
                        }

                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            mIsConverting = true;
                            callback.onCompleted(null);
                            Log.w(TAG, "shareFile file is Converting");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                    }
                });

    }

    @Override
    public void shareGeoLocation(String path, String description, long longitude, long latitude,
            String covURL, Map<String, String> tagMap, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareFile  callback is null!");
            return;
        }
        if (TextUtils.isEmpty(path)) {
            callback.onFailed(SessionErrorImp.getError(2,
                    "Invalid file path!"));
            return;
        }

        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mSessionInteractor.getBinderId());

            mFileImportInteractor.init(binderObject);
        }

        mFileImportInteractor.createLocationFile(null, path, description, longitude, latitude,
                covURL, tagMap, new Interactor.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        mSharingFile = file;
                        if (file == null) {
                            callback.onFailed(
                                    SessionErrorImp.getError(516,
                                            "Failed to upload file"));
                            return;
                        }

                        if (file.getFirstPage() != null) {
                            startShareWithPage(file.getFirstPage(), callback);
                        } else {
                            mIsConverting = true;
                            callback.onCompleted(null);
                            Log.w(TAG, "shareFile file is Converting");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                    }
                });
    }

    /**
     * Viewer-side entry with no server request. It announces the share as started to the internal
     * listener, stores the public listener and completes at once. mIsSharingStarted is left
     * unchanged.
     */
    public void joinShare(FilePresentingProvider.OnFilePresentingEventListener listener,
            ApiCallback<Void> callback) {
        MxLogger.d(TAG, "joinShare mIFilePresentingEventListener=" + mIFilePresentingEventListener);
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onFileShareStarted(this);
        }

        mFilePresentingEventListener = listener;

        if (null != callback) {
            callback.onCompleted(null);
        }

        MxLogger.d(TAG, "joinShare done");
    }

    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        MxLogger.d(TAG, "quitShare isPresenter=" + mSessionInteractor.isPresenter());

        resetSharingFragment();
        if (mSessionInteractor.isPresenter()) {
            forceEndShare(callback);
        } else {
            whenPresentingStopped();
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public ViewGroup getPresentingView() {
        return null;
    }

    @Override
    public void onSharingFragmentCreated(final SharingPageFragment fragment) {
        // fragment uses this method to tell provider it's sharing UI is created.
        Log.w(TAG, "onSharingFragmentCreated fragment=" + fragment);
        // Replaces any earlier reference without resetting it, and registers for UI events such as
        // page selection and laser pointer moves.
        mSharingFragment = fragment;
        mSharingFragment.setOnSharingUIEventListener(this);
    }

    @Override
    public void onSharingFragmentDestroyed(SharingPageFragment fragment) {
        // fragment uses this method to tell provider it's sharing UI is destroyed.
        if (fragment == mSharingFragment && fragment != null) {
            // Only the currently tracked fragment is released; destruction reports from other
            // fragments are ignored.
            resetSharingFragment();
            mSharingFragment = null;
        }
    }

    @Override
    public Fragment createFilePresentingFragment() {
        // provider is responsible to create the fragment instance, and use
        // the onSharingFragmentCreated() and onSharingFragmentDestroyed()
        // to manage
        // the lifecycle of the fragment.
        if (!mComponentValid) {
            return null;
        }

        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(true);
        // Comes from mLstPages when it has entries, otherwise from the interactor. With no page
        // the fragment is still returned, only without ids.
        BinderPage sharingPage = getSharingPage();
        if (sharingPage != null) {
            fragment.setObjectId(sharingPage.getObjectId());
            fragment.setSharingPageId(sharingPage.getId());
        } else {
            Log.e(TAG, "createSharingFragment sharingPage is null!");
        }

        // The previously tracked fragment is released now. mSharingFragment stays null until the
        // new fragment reports itself through onSharingFragmentCreated.
        resetSharingFragment();

        fragment.setOnSharingUIEventListener(this);
        return fragment;
    }

    /** The sharing fragment's primary page, or null while there is no sharing fragment. */
    private PageFragment getSharingPrimaryFragment() {
        return mSharingFragment != null ? mSharingFragment.getPrimaryFragment() : null;
    }

    @Override
    public AnnotationToolProvider getToolProvider() {
        if (!mComponentValid) {
            return null;
        }

        if (mToolProvider == null) {
            mToolProvider = new AnnotationToolProviderImpl();
            // Each handler forwards a tool action to the current primary page fragment and does
            // nothing when no fragment is showing.
            mToolProvider.init(new MxAnnotationToolProvider.OnMxToolEventListener() {
                @Override
                public void onToolChanged(MxAnnotationToolProvider toolProvider,
                        MxAnnotationToolProvider.MxAnnotationType newType) {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f == null) {
                        return;
                    }

                    // None ends editing. Any other type starts editing and applies the mapped draw
                    // style, color and stroke width from the tool provider.
                    if (newType == MxAnnotationToolProvider.MxAnnotationType.None) {
                        f.doneEdit();
                    } else {
                        f.startEdit();
                        f.setAnnotationTool(
                                AnnotateToolToShapeDrawStyle(toolProvider.getTool()));
                        f.setColor(toolProvider.getColor());
                        f.setStrokeWidth(toolProvider.getStrokeSize());
                    }

                }

                @Override
                public void onToolUndoRedoChanged(MxAnnotationToolProvider toolProvider) {
                    // Only looks up the fragment. Undo and redo availability flows the other way,
                    // through onSetUndoEnabled and onSetRedoEnabled.
                    PageFragment f = getSharingPrimaryFragment();
                    if (f == null) {
                        return;
                    }
                }

                @Override
                public void onTooImageAdded(String imageFilePath) {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.addImage(imageFilePath);
                    }
                }

                @Override
                public void onSaveSignature() {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.onSignatureSaved();
                    }
                }

                @Override
                public void onSaveAudioBubble(BubbleTagData data) {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.onAudioBubbleSaved(data);
                    }
                }

                @Override
                public void getLocationOnScreen(int[] location) {
                    // The fragment fills the caller's array; it is left untouched when no fragment
                    // is showing.
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.getLocationOnScreen(location);
                    }
                }

                @Override
                public void onBringSelectedElementToFront() {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.bringSelectedElementToFront();
                    }
                }

                @Override
                public void onEditSelectedElement() {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.editSelectedElement();
                    }
                }

                @Override
                public void onDeleteSelectedElement() {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.deleteSelectedElement();
                    }
                }

                @Override
                public void onDoneSelectedElement() {
                    PageFragment f = getSharingPrimaryFragment();
                    if (f != null) {
                        f.doneSelectedElement();
                    }
                }
            });
        }
        return mToolProvider;
    }

    @Override
    public void startShareWithPage(BinderPage curPage, final ApiCallback<Void> callback) {
        if (curPage == null) {
            return;
        }

        mSessionInteractor.switchToPage(curPage.getId(), new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (null != callback) {
                    callback.onCompleted(null);
                } else {
                    Log.d(TAG, "Share page successfully");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG,
                        "switchToPage onError: errorCode=" + errorCode + " message=" + errorMessage);
                if (null != callback) {
                    callback.onFailed(
                            SessionErrorImp.getError(4,
                                    errorMessage));
                } else {
                    Log.e(TAG,
                            "Failed to share page and error code is "
                                    + errorCode + ", error message is " + errorMessage);
                }
            }
        });
    }

    @Override
    public void setLifecycleListener(OnLifecycleEventListener l) {
        mLifecycleEventListener = l;
    }

    @Override
    public void deleteCurrentPage(final ApiCallback<Boolean> callback) {
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }

        if (mSessionInteractor == null) {
            callback.onFailed(SessionErrorImp.getError(0, ""));
            return;
        }

        mSessionInteractor.deletePage(mSessionInteractor.getSharingPage(),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        callback.onCompleted(true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                    }
                });
    }

    @Override
    public boolean isSharingStarted() {
        return mIsSharingStarted;
    }

    @Override
    public void notifyLaserPointerCleared(String pageId) {
        m_lastLaserPointerTick = System.currentTimeMillis();
        if (mSessionInteractor == null) {
            return;
        }

        JsonRequest request = new JsonRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addDataItem("page_id", pageId);

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {

                // The response is only checked for logging; the caller gets no result.
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved " +
                            "onResponse not success, request=" + request.toString());
                }
            }
        });
    }

    @Override
    public void notifyLaserPointerMoved(String pageId, long px, long py) {
        if (mSessionInteractor == null) {
            return;
        }

        // throttle laser pointer updates to at most one every 200 ms
        long nowTick = System.currentTimeMillis();
        long timeSpend = nowTick - m_lastLaserPointerTick;
        if (timeSpend < 200) {
            return;
        }
        // Only sent moves update the tick, so the window is measured from the last sent move or
        // clear, not from the last attempt.
        m_lastLaserPointerTick = nowTick;

        JsonRequest request = new JsonRequest("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addDataItem("page_id", pageId);
        request.addDataItem("px", px);
        request.addDataItem("py", py);

        mBinderSdk.sendRequest(request, null);
    }

    @Override
    public void onFileCreated(BinderFile file) {
        Log.d(TAG, "onFileCreated file=" + file + " firstPage=" + file.getFirstPage());
    }

    @Override
    public void onFileDeleted(BinderFile file) {
        Log.d(TAG, "onFileDeleted file=" + file + " firstPage=" + file.getFirstPage());
    }

    @Override
    public void onPageCreated(BinderPage page) {
        Log.d(TAG, "onPageCreated page=" + page);
        if (mFileCallbackMap.size() != 0) {
            BinderFile file = null;
            // Linear scan comparing each parked file with the page's file by equals; the first
            // match wins.
            for (BinderFile tempFile : mFileCallbackMap.keySet()) {

                if (page.getFile().equals(tempFile)) {
                    file = tempFile;
                    break;
                }

            }

            if (null != file) {
                ApiCallback<Void> callback = mFileCallbackMap.get(file);
                if (null != callback) {
                    callback.onCompleted(null);
                }
                Log.d(TAG, "File shared successfully and file name is " + file.getName());
                // Removed so further pages of the same file do not complete the callback again.
                mFileCallbackMap.remove(file);

            }

            return;

        } else if (mSharingFile != null && mIsConverting && mSharingFile.getFirstPage() != null) {
            mIsConverting = false;
            startShareWithPage(mSharingFile.getFirstPage(), new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onFailed(SessionError error) {

                }
            });
        } else if (mIsCopyFiles) {
            // Cleared before sharing, so only the first page created after the copy began is
            // shared.
            mIsCopyFiles = false;
            startShareWithPage(page, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onFailed(SessionError error) {

                }
            });

        } else if (mIsDesktopFiles) {
            Log.e(TAG, "onPageCreated 3 page=" + page.getName());
            // Same one-shot rule as the copy branch: the flag is cleared and this page is shared.
            mIsDesktopFiles = false;
            startShareWithPage(page, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onFailed(SessionError error) {

                }
            });
        }
    }

    @Override
    public void onPageDeleted(BinderPage page) {
        Log.d(TAG, "onPageDeleted page=" + page);
    }

    /**
     * The local existence check gives error 515 before any network work. The upload is named after
     * the last path segment, so "/sdcard/a/report.pdf" is uploaded as "report.pdf".
     */
    private void uploadFile(String filePath, final Interactor.Callback<BinderFile> callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            // file not exist.
            callback.onError(515, "File not exist. File=" + filePath);
            return;
        }
        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(mSessionInteractor.getBinderId());

            mFileImportInteractor.init(binderObject);
        }

        mFileImportInteractor.uploadResourceFile(null, file.getPath(), file.getName(), callback);
    }

    @NonNull
    private ShapeDrawStyle AnnotateToolToShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType
            tool) {
        ShapeDrawStyle shapeDrawStyle;
        switch (tool) {
            case Handwriting:
                shapeDrawStyle = ShapeDrawStyle.Points;
                break;
            case Highlight:
                shapeDrawStyle = ShapeDrawStyle.Highlight;
                break;
            case Line:
                shapeDrawStyle = ShapeDrawStyle.Line;
                break;
            case Arrow:
                shapeDrawStyle = ShapeDrawStyle.ArrowLine;
                break;
            case RoundRect:
                shapeDrawStyle = ShapeDrawStyle.Rect;
                break;
            case Eraser:
                shapeDrawStyle = ShapeDrawStyle.Eraser;
                break;
            case LaserPointer:
                shapeDrawStyle = ShapeDrawStyle.LaserPointer;
                break;
            case Ellipse:
                shapeDrawStyle = ShapeDrawStyle.Ellipse;
                break;
            case Select:
                shapeDrawStyle = ShapeDrawStyle.Select;
                break;
            case Text:
                shapeDrawStyle = ShapeDrawStyle.Text;
                break;
            case Image:
                shapeDrawStyle = ShapeDrawStyle.Image;
                break;
            case Signature:
                shapeDrawStyle = ShapeDrawStyle.Signature;
                break;
            case AudioBubble:
                shapeDrawStyle = ShapeDrawStyle.AudioBubble;
                break;
            default:
                shapeDrawStyle = ShapeDrawStyle.Points;
                break;
        }
        return shapeDrawStyle;
    }

    private void createWhiteBoardFile(long width, long height, String fileName,
            final Interactor.Callback<BinderFile> callback) {
        JsonRequest request = new JsonRequest("CREATE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addDataItem("type", "whiteboard");
        request.addDataItem("width", width);
        request.addDataItem("height", height);
        request.addDataItem("name", fileName);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.isRequestSuccess()) {
                    BinderFile file = new BinderFile();
                    BinderPage page = new BinderPage();
                    // Both objects take the session binder id so they resolve inside the session
                    // binder.
                    page.setObjectId(mSessionInteractor.getBinderId());
                    file.setObjectId(mSessionInteractor.getBinderId());

                    JsonResponseData data = response.getDatas();

                    String strItemIds = data.stringValueWithKey("file_id");
                    try {
                        JSONArray arrItems = new JSONArray(strItemIds);
                        for (int i = 0; i < arrItems.length(); ++i) {
                            JSONObject item = arrItems.getJSONObject(i);
                            // The callback completes on the first item and the method returns.
                            // With [{"item_id":"F1"},{"item_id":"P1"}], the file id becomes "F1".
                            if (i == 0) {
                                file.setId(item.getString("item_id"));
                                callback.onCompleted(file);
                                return;
                            } else {
                                String pageId = item.getString("item_id");
                                page.setId(pageId);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached when the array is empty or the JSON cannot be parsed. The error code
                    // comes from a response the server marked successful.
                    callback.onError(response.getErrorCode(), "Invalid Reponse!");
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Only notifies the lifecycle listener. Flags and the internal listener are left as they are,
     * unlike whenPresentingStopped.
     */
    private void onSharingError() {
        if (mLifecycleEventListener != null) {
            mLifecycleEventListener.onFilePresentingStopped();
        }
    }

    /**
     * When already presenter, completes synchronously with true. Otherwise the interactor requests
     * the role and the callback runs when that finishes, so callers must not assume synchronous
     * completion.
     */
    private void forceToBePresenter(Interactor.Callback<Boolean> callback) {
        if (!mSessionInteractor.isPresenter()) {
            mSessionInteractor.setPresenterToSelf(callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * Finishes annotation, detaches this provider as the UI listener and drops the reference. A
     * second call does nothing.
     */
    private void resetSharingFragment() {
        if (mSharingFragment != null) {
            mSharingFragment.doneAnnotation();
            mSharingFragment.setOnSharingUIEventListener(null);
            mSharingFragment = null;
        }
    }

    @Override
    public void onSetUndoEnabled(boolean enable) {
        if (mToolProvider != null) {
            mToolProvider.setUndoEnable(enable);
        }
    }

    @Override
    public void onSetRedoEnabled(boolean enable) {
        if (mToolProvider != null) {
            mToolProvider.setRedoEnable(enable);
        }
    }

    @Override
    public void onPageSelected(BinderPage page) {
        if (mSessionInteractor == null) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (page == null) {
            mSessionInteractor.stopPageSharing(null);
        } else {
            // if the page is same as current page, no need to switch page
            if (mSessionInteractor.getSharingPage() != null
                    && (page.equals(mSessionInteractor.getSharingPage()))) {
                return;
            }

            mSessionInteractor.switchToPage(page.getId(), null);
        }
    }

    @Override
    public void onLaserPointerMoved(String pageId, long px, long py) {
        if (mSessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(pageId, px, py);
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    @Override
    public void onPickImage() {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onPickImage(this);
        }
    }

    @Override
    public void onEditSignature() {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onEditSignature(this);
        }
    }

    @Override
    public void onShowSelectContextMenu(RectF rectF, ShapeDrawStyle style,
            boolean canBringToFront) {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onShowSelectContextMenu(this, rectF, style,
                    canBringToFront);
        }
    }

    @Override
    public void onHideSelectContextMenu() {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onHideSelectContextMenu(this);
        }
    }

    @Override
    public void onCreateAudioBubble(Object tag) {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onCreateAudioBubble(this, tag);
        }
    }

    @Override
    public void onEditAudioBubble(Object tag) {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onEditAudioBubble(this, tag);
        }
    }

    @Override
    public void onShowBubblePlayIndicator(boolean show, RectF rectF) {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onShowBubblePlayIndicator(this, show, rectF);
        }
    }

    @Override
    public void onShowBubbleText(String text, float x, float y, Integer fontColor, float fontSize,
            Integer strokeColor,
            float strokeWidth, Typeface typeface) {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onShowBubbleText(this, text, x, y, fontColor, fontSize,
                    strokeColor, strokeWidth, typeface);
        }
    }

    @Override
    public void onShowTextStyleSelectView() {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onShowTextStyleSelectView(this);
        }
    }

    @Override
    public void onHideTextStyleSelectView() {
        if (mIFilePresentingEventListener != null) {
            mIFilePresentingEventListener.onHideTextStyleSelectView(this);
        }
    }

    @Override
    public boolean canSwitchPage() {
        if (mSessionInteractor != null) {
            return mSessionInteractor.isPresenter();
        } else {
            return false;
        }
    }

    @Override
    public BinderPage getSharingPage() {
        if (mLstPages.size() > 0) {
            return (BinderPage) mLstPages.get(mLstPages.size() - 1);
        } else {
            return mSessionInteractor.getSharingPage();
        }
    }

    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        resetSharingFragment();
        forceToBePresenter(new Interactor.Callback<Boolean>() {

            @Override
            public void onCompleted(Boolean response) {
                mSessionInteractor.deleteAllFiles(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        mSessionInteractor.stopPageSharing(new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                whenPresentingStopped();
                                if (null != callback) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (null != callback) {
                                    callback.onFailed(
                                            SessionErrorImp.getError(errorCode, errorMessage));
                                }

                                Log.e(TAG, "Failed to stop file sharing");
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (null != callback) {
                            callback.onFailed(
                                    SessionErrorImp.getError(4,
                                            errorMessage));
                        }
                        Log.e(TAG, "Failed to delete sharing files");
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(4,
                            errorMessage));
                }
                Log.e(TAG, "Failed to get presenter privilege");
            }
        });
    }

    @Override
    public void setComponentValid(boolean valid) {
        mComponentValid = valid;
    }

    @Override
    public boolean isComponentValid() {
        return mComponentValid;
    }

}
