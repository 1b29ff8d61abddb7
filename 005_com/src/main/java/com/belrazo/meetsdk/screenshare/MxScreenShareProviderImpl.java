/*
 * Runs screen sharing inside a live session, for both the presenter who captures and sends the
 * screen and the attendees who watch it. A presenter start goes through becomePresenter, then a
 * CREATE_AND_START_DESKTOP_SHARING request, then checkScreenShareState. That last step builds an
 * MXDSProvider conference from binder properties, and its OnDSStarted callback publishes the
 * Started status and begins capture. An attendee join reuses the session's current sharing page
 * and then goes through the same checkScreenShareState. Session events, DS callbacks and the quit
 * and force-end calls all reach stopScreenShareComponent, which tears the conference down and
 * notifies listeners. init must run before start or join so that session events are subscribed,
 * and cleanup releases everything.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxds.MXDSConfConfig;
import com.belrazo.mxds.MXDSProvider;
import com.belrazo.mxds.OnDSEventListener;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps all share state in instance fields that several asynchronous callbacks read and clear.
 * Those callbacks come from the binder SDK, the live session interactor and the DS provider.
 */
public class MxScreenShareProviderImpl implements MxComponent, MxScreenShareProvider {
    private static final String LOG_TAG = MxScreenShareProviderImpl.class.getSimpleName();
    public static final boolean NEWDS_MODE = true;
    /**
     * Becomes true only in OnDSStarted, once the conference is up. cleanup resets it, but
     * stopScreenShareComponent does not. While false, quitShare, forceEndShare, pauseShare and
     * resumeShare fail with error 260, and the fragment and view factories return null.
     */
    private boolean componentValid = false;
    private MxOnScreenShareEventListener mxScreenShareListener;
    private ScreenShareProvider.OnScreenShareEventListener screenShareListener;
    /**
     * One-shot results: every path that reports through one of them nulls it afterwards, so each
     * request is answered at most once. A new start or join overwrites a pending start callback.
     */
    private ApiCallback<Void> startCallback, stopCallback;
    Context context;
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor liveSessionInteractor;
    /**
     * Non-null exactly while a conference object exists. stopScreenShareComponent uses this to
     * choose between tearing down and only reporting completion.
     */
    private MXDSProvider dsModel;
    private OnDataEventListener dataEventListener;
    /**
     * Local record of the sharing page. checkScreenShareState reads its type to decide whether a
     * conference should be built at all.
     */
    private BinderPage dsPage;
    private IMxScreenShareAnnotator annotator = null;
    /**
     * Moves to Started when publishing succeeds, to Paused only from Started or Resumed, to
     * Resumed only from Paused, and to Stopped after a successful stopScreenSharing request.
     */
    private ScreenShareStatus screenShareStatus = ScreenShareStatus.Stopped;
    /**
     * Id that onScreenShareStopped compares against incoming events. stopScreenShareComponent
     * clears dsPage but not this id.
     */
    private String dsPageId;
    private LiveSessionEvents liveSessionEvents;
    private boolean joined;
    /**
     * Kept here so the list can be applied when capture starts later in OnDSStarted, not only to a
     * conference that is already running.
     */
    private List<String> ignoredViews;
    private OnLifeCycleEventListener lifeCycleListener;
    /**
     * Updated by the activity monitor. Its decor view is what the presenter captures once the
     * Started status has been published.
     */
    private Activity topActivity;
    /**
     * Receives the attendee page size and must be set before annotations are sent.
     */
    private MxDSPageContainerView screenShareContainer;

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    /**
     * Only stores the dependencies. Nothing is subscribed until init runs.
     */
    public MxScreenShareProviderImpl(Context context,MxBinderSdk binderSdk,LiveSessionInteractor liveSessionInteractor){
        this.context = context;
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = liveSessionInteractor;
    }

    @Override
    public void cleanup() {
        // Stops the conference directly, so no stop listener is notified here. After this, the
        // binder SDK and interactor are null: isScreenShareInProgress returns false,
        // createAndSwitchPage returns early, and becomePresenter fails with error 260.
        Log.i(LOG_TAG,"cleanup");
        postLogToServer("cleanup");
        componentValid = false;
        dsPage = null;
        dsPageId = null;
        topActivity = null;
        joined = false;
        if(liveSessionEvents != null){
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }
        if(dsModel != null){
            dsModel.StopDSConference();
            dsModel = null;
        }
        ignoredViews = null;
        liveSessionInteractor = null;
        binderSdk = null;
        screenShareContainer = null;
    }

    @Override
    public void postLogToServer(String text) {
        // Falls back to a local warning once cleanup has dropped the interactor.
        if(liveSessionInteractor != null){
            liveSessionInteractor.postServerLog("ScreenShareProviderImpl", text);
        } else {
            Log.w("ScreenShareProviderImpl", text);
        }
    }

    @Override
    public void init() {
        if(MxActivityMonitor.getInstance() != null){
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onActivityChanged(boolean isAppBackground, Activity topActivity) {
                    Log.w(LOG_TAG,"onActivityChanged isAppBackground=" + isAppBackground + " topActivity=" + topActivity);
                    postLogToServer("onActivityChanged isAppBackground=" + isAppBackground + " topActivity=" + topActivity);
                    MxScreenShareProviderImpl.this.topActivity = topActivity;
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity topActivity) {
                }
            });
            // Seeds the top activity now, so capture has a view even if no change event arrives
            // before the presenter's publish succeeds.
            topActivity = MxActivityMonitor.getInstance().getTopActivity();
        }
        joined = false;
        if(liveSessionEvents == null){
            // Needs a non-null interactor here to get the binder id the events are scoped to.
            liveSessionEvents = new LiveSessionEvents(binderSdk,liveSessionInteractor.getBinderId());
            liveSessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {
                    postLogToServer("ScreenShareProvider");
                }

                @Override
                public void onScreenShareConfUpdated() {
                    postLogToServer("onScreenShareConfUpdated");
                }

                @Override
                public void onScreenShareConfEnded() {
                    postLogToServer("onScreenShareConfEnded");
                    // The value is read before teardown because stopScreenShareComponent nulls
                    // dsModel and notifies screenShareListener itself when a conference existed.
                    // The explicit call below only covers the case with no conference, so the
                    // listener hears the stop once either way.
                    boolean confRunning = dsModel != null;
                    stopScreenShareComponent();
                    if (!confRunning && null != screenShareListener) {
                        screenShareListener.onScreenShareStopped(MxScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareStarted(String pageItemId) {
                    postLogToServer("onScreenShareStarted pageItemId= " + pageItemId + " mDsPageId=" + dsPageId);
                    // A mismatch is only logged; no state changes on this event.
                    if (!pageItemId.equals(dsPageId)) {
                        postLogToServer("onScreenShareStarted pageId is different!!!");
                    }
                }

                @Override
                public void onScreenSharePaused() {
                    postLogToServer("onScreenSharePaused");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenSharePaused(MxScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareResumed() {
                    postLogToServer("onScreenShareResumed");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenShareResumed(MxScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareStopped(String pageItemId) {
                    Log.i(LOG_TAG,"onScreenShareStopped pageItemId=" + pageItemId);
                    postLogToServer("onScreenShareStopped pageItemId=" + pageItemId);
                    // A null page id stops the share only for attendees; a presenter ignores it. A
                    // non-null id must equal dsPageId. For example, with dsPageId "A" an event for
                    // "B" is ignored, while one for "A" tears down.
                    if(pageItemId == null){
                        if(liveSessionInteractor.isPresenter()){
                            return;
                        }
                    } else if(!TextUtils.equals(dsPageId,pageItemId)){
                        Log.i(LOG_TAG,"onScreenShareStopped current pageItemId is " + dsPageId + "! just ignore it!");
                        postLogToServer("onScreenShareStopped current pageItemId is " + dsPageId + "! just ignore it!");
                        return;
                    }
                    // Same once-only notification pattern as onScreenShareConfEnded.
                    boolean confRunning = dsModel != null;
                    stopScreenShareComponent();
                    if (!confRunning && screenShareListener != null) {
                        screenShareListener.onScreenShareStopped(MxScreenShareProviderImpl.this);
                    }
                }
            });
            liveSessionEvents.subscribeEvents();
        }
    }

    public void startScreenShare(ScreenShareProvider.OnScreenShareEventListener listener,final ApiCallback<Void> result ) {
        // The listener and callback are stored even when the start is rejected. The check reads
        // the binder's desktop_share_is_in_progress property and fails with error 514 if a share
        // already exists.
        postLogToServer("startScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = result;
        if(isScreenShareInProgress()){
            if(null != startCallback){
                startCallback.onFailed(SessionErrorImp.getError(514));
                startCallback = null;
            }
            postLogToServer("Start screen share failed because another screen share already in progress!");
            Log.e(LOG_TAG,"Start screen share failed because another screen share already in progress!");
            return;
        }
        startShare();
    }

    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener,final ApiCallback<Void> result ) {
        // The mirror of startScreenShare: it fails with error 515 when the binder reports that no
        // share is in progress.
        postLogToServer("joinScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = result;
        if(!isScreenShareInProgress()){
            if(startCallback != null){
                startCallback.onFailed(SessionErrorImp.getError(515));
                startCallback = null;
            }
            Log.e(LOG_TAG,"Join screen share failed because of no screen share in progress!");
            postLogToServer("Join screen share failed because of no screen share in progress!");
            return;
        }
        joinShare();
    }

    private void startShare() {
        postLogToServer("startShare");
        joined = false;
        // Passes grabOnIdle true when asking for the presenter role. handleResponse ignores the
        // Boolean result and checks the in-progress property again. A share that began while the
        // presenter change was pending then fails with 514 instead of producing a second page.
        becomePresenter(true,new Interactor.Callback<Boolean>() {

            public void handleResponse(Boolean result) {
                if (!isScreenShareInProgress()) {
                    createAndSwitchPage();
                } else {
                    if (startCallback != null) {
                        startCallback.onFailed(SessionErrorImp.getError(514));
                        startCallback = null;
                    }
                    Log.w(LOG_TAG, "startShare, Sharing already started");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (startCallback != null) {
                    // Any presenter-change failure is reported as error 516, whatever the
                    // underlying errorCode was.
                    startCallback.onFailed(SessionErrorImp.getError(516));
                    startCallback = null;
                }
                Log.e(LOG_TAG,"startShare onError errorCode=" + errorCode + " message=" + errorMessage);
            }

            @Override
            public void onCompleted(Boolean o) {
                handleResponse(o);
            }
        });
    }

    private void createAndSwitchPage() {
        if(liveSessionInteractor == null){
            Log.w(LOG_TAG,"createAndSwitchPage return for mLiveSessionInteractor is null!");
            return ;
        }
        Log.w(LOG_TAG,"createAndSwitchPage");
        postLogToServer("createAndSwitchPage");
        // Each request carries a fresh random UUID as its id and the binder id as its object.
        JsonRequest request = new JsonRequest("CREATE_AND_START_DESKTOP_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(liveSessionInteractor.getBinderId());
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if(resp.isRequestSuccess()){
                    // The session may have been cleaned up while the request was in flight. In
                    // that case it returns without answering startCallback.
                    if (liveSessionInteractor == null || binderSdk == null) {
                        return ;
                    }
                    dsPage = new BinderPage();
                    dsPage.setObjectId(liveSessionInteractor.getBinderId());
                    // The page id comes from the response's page_id value. dsPageId is then set to
                    // match, so later stop events for this page are recognised.
                    dsPage.setId(resp.getDatas().stringValueWithKey("page_id"));
                    dsPageId = dsPage.getId();
                    checkScreenShareState();
                } else {
                    if(null != startCallback){
                        // Error 517 carries the response text so the caller can see why the server
                        // refused.
                        startCallback.onFailed(SessionErrorImp.getError(517,resp.toString()));
                        startCallback = null;
                    }
                    postLogToServer("createAndSwitchPage failed to start DesktopShare response=" + resp);
                }
            }
        });
    }

    private void joinShare() {
        Log.w(LOG_TAG,"joinShare");
        joined = true;
        // Uses whatever page the session currently shares and fails with error 513 when there is
        // none.
        if(!initAttendeeView()){
            if(startCallback != null){
                startCallback.onFailed(SessionErrorImp.getError(513,"There isn't sharing page!"));
                startCallback = null;
            }
            Log.e(LOG_TAG,"joinShare fail to init attendee View");
            return ;
        }
        checkScreenShareState();
    }

    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        Log.w(LOG_TAG,"stopShare result=" + callback);
        postLogToServer("quitShare");
        if(!componentValid){
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        stopCallback = callback;
        stopScreenShareSession();
    }

    @Override
    public void forceEndShare(ApiCallback<Void> callback) {
        Log.i(LOG_TAG,"forceEndShare mComponentValid=" + componentValid);
        postLogToServer("forceEndShare");
        if(!componentValid){
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        stopCallback = callback;
        final ApiCallback<Void> apiCallback = callback;
        becomePresenter(false,new Interactor.Callback<Boolean>() {
            public void handleResponse(Boolean response) {
                stopScreenShareSession();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(null != apiCallback){
                    apiCallback.onFailed(SessionErrorImp.getError(516));
                }
            }

            @Override
            public void onCompleted(Boolean o) {
                handleResponse(o);
            }
        });
        // Runs right after the request is issued, before the presenter callback, so dsPage is
        // already null while the stop is pending.
        dsPage = null;
    }

    @Override
    public Fragment createScreenShareFragment() {
        postLogToServer("createScreenShareFragment mComponentValid = " + componentValid);
        if(!componentValid){
            Log.e(LOG_TAG,"Component invalid return null fragment!");
            return null;
        }
        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(false);
        BinderPage page = liveSessionInteractor.getSharingPage();
        if(page != null){
            fragment.setObjectId(page.getObjectId());
            fragment.setSharingPageId(page.getId());
        } else {
            Log.e(LOG_TAG,"createScreenShareFragment sharing Page is null!");
            postLogToServer("createScreenShareFragment sharing Page is null!");
        }
        return fragment;
    }

    @Override
    public ViewGroup createScreenShareView(Context context) {
        if(!componentValid){
            return null;
        }
        MxDSPageContainerView view = new MxDSPageContainerView(context);
        setAttendeeViewContainer(view);
        return view;
    }

    @Override
    public void setIgnoreViews(List<String> views) {
        postLogToServer("setIgnoreViews views = " + views);
        ignoredViews = views;
        // Takes effect immediately on a running conference; otherwise the list waits in the field
        // for OnDSStarted.
        if(dsModel != null){
            dsModel.setIgnoredViews(views);
        }
    }

    @Override
    public void pauseShare(boolean notifyDSServer,ApiCallback<Void> callback) {
        Log.w(LOG_TAG, "pauseShare callback=" + callback);
        postLogToServer("pauseShare mComponentValid=" + componentValid);
        if(!componentValid){
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        if(!liveSessionInteractor.isPresenter()){
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
            return;
        }
        if (dsModel != null) {
            dsModel.PauseCapture(true);
            if (callback != null) {
                callback.onCompleted(null);
            }
            if(notifyDSServer){
                // Only a Started or Resumed share moves to Paused, so a repeated pause publishes
                // nothing.
                if (MxScreenShareProvider.ScreenShareStatus.Started == screenShareStatus || MxScreenShareProvider.ScreenShareStatus.Resumed == screenShareStatus) {
                    screenShareStatus = ScreenShareStatus.Paused;
                    liveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Paused, null);
                }
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    @Override
    public void resumeShare(final boolean notifyDSServer,ApiCallback<Void> callback) {
        Log.w(LOG_TAG, "resumeShare callback=" + callback);
        postLogToServer("resumeShare mComponentValid=" + componentValid);
        if(!componentValid){
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        if(!liveSessionInteractor.isPresenter()){
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
            return;
        }
        if (dsModel != null) {
            dsModel.PauseCapture(false);
            if (callback != null) {
                callback.onCompleted(null);
            }
            if(notifyDSServer){
                // Only a Paused share moves to Resumed and gets published.
                if (MxScreenShareProvider.ScreenShareStatus.Paused == screenShareStatus) {
                    screenShareStatus = ScreenShareStatus.Resumed;
                    liveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Resumed, null);
                }
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    public ScreenShareStatus getScreenShareStatus() {
        return screenShareStatus;
    }

    @Override
    public void setScreenShareEventListener(MxOnScreenShareEventListener listener) {
        mxScreenShareListener = listener;
    }

    @Override
    public void annoUndo() {
        // Undo, redo and clear send no points and zero color and weight.
        annoElement(DSAnnotationType.DS_ANNOTATIONEVENT_UNDO,0,0, new ArrayList<Point>());
    }

    @Override
    public void annoRedo() {
        annoElement(DSAnnotationType.DS_ANNOTATIONEVENT_REDO,0,0, new ArrayList<Point>());
    }

    @Override
    public void annoClear() {
        annoElement(DSAnnotationType.DS_ANNOTATIONEVENT_CLEAR,0,0, new ArrayList<Point>());
    }

    @Override
    public void annoEraser(Point pt) {
        // The eraser sends its single point with zero color and weight.
        ArrayList<Point> array = new ArrayList<>();
        array.add(pt);
        annoElement(DSAnnotationType.DS_ANNOTATIONEVENT_ERASER,0,0, array);
    }

    @Override
    public void annoIndicator(Point pt,int argb) {
        // The indicator sends one point with the caller's color and a zero weight.
        ArrayList<Point> array = new ArrayList<>();
        array.add(pt);
        annoElement(DSAnnotationType.DS_ANNOTATIONEVENT_INDICATOR, argb,0, array);
    }

    @Override
    public void annoElement(DSAnnotationType type,int argb,int weight,List<Point> points ) {
        Log.d(LOG_TAG,"annoElement: " + type + ", argb=" + Integer.toHexString(argb) + ", weight=" + weight + ", " + points);
        if (dsModel != null) {
            if (screenShareContainer != null) {
                // swap the red and blue channels: ARGB -> ABGR
                int rgba = (argb & 0xff00ff00) + ((argb & 0xff) << 16) + ((argb & 0xff0000) >> 16);
                dsModel.sendAnnotationCommand(type.getValue(), rgba, weight, points);
            }
        }
    }

    @Override
    public void setAttendeeViewContainer(ViewGroup container) {
        // The container must be an MxDSPageContainerView; any other ViewGroup throws
        // ClassCastException. Passing null clears it. With a running conference, the view is
        // rebound and sharing refreshed so it shows the current content.
        screenShareContainer = (MxDSPageContainerView) container;
        if (dsModel != null && screenShareContainer != null) {
            dsModel.SetViewContainer(screenShareContainer);
            dsModel.refreshSharing();
        }
    }

    private void stopScreenShareSession() {
        // Chooses among three paths. With no conference, it reports completion to the lifecycle
        // listener and stopCallback. A presenter with a screen-share page stops page sharing, then
        // screen sharing, then tears down. Any other case tears down only the local conference.
        Log.w(LOG_TAG, "stopScreenShareSession()");
        if (dsModel == null) {
            Log.e(LOG_TAG, "stopScreenShareSession(), mDSModel is null");
            postLogToServer("stopScreenShareSession mDSModel is already null!");
            if (lifeCycleListener != null) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }
            if (stopCallback != null) {
                stopCallback.onCompleted(null);
                stopCallback = null;
            }
            return;
        }
        if (isScreenSharePageCreated()) {
            if (liveSessionInteractor.isPresenter()) {
                if (liveSessionInteractor == null) {
                    return;
                }
                postLogToServer("stopScreenShareSession there is ScreenShare Page,need deletePage for presenter");
                // Page sharing is stopped without waiting for a result before the screen-share
                // stop request is sent.
                liveSessionInteractor.stopPageSharing(null);
                liveSessionInteractor.stopScreenSharing(new Interactor.Callback<Void>() {
                    public void handleResponse(Void response) {
                        postLogToServer("Stop screen sharing successfully");
                        dsPage = null;
                        screenShareStatus = ScreenShareStatus.Stopped;

                        stopScreenShareComponent();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        postLogToServer("stopScreenShareSession fail to stopPageSharing errorCode=" + errorCode + " message=" + errorMessage);
                        if (stopCallback != null) {
                            // A failed stop request is reported as error 1 with a fixed message.
                            // The conference is left running in that case.
                            stopCallback.onFailed(SessionErrorImp.getError(1, "Delete screen share page or broadcast screen share stopping status failed!"));
                            stopCallback = null;
                        }
                    }

                    @Override
                    public void onCompleted(Void o) {
                        handleResponse(o);
                    }
                });
            } else {
                Log.w(LOG_TAG, "stopScreenShareSession(), called by Attendee");
                postLogToServer("stopScreenShareSession for attendee, just stop ScreenShare Core");
                stopScreenShareComponent();
            }
        } else {
            postLogToServer("stopScreenShareSession no ScreenShare Page, just stop ScreenShare Core");
            if (dsModel != null) {
                Log.w(LOG_TAG, "stopScreenShareSession(), called by Presenter");
                stopScreenShareComponent();
            }
        }
    }

    public boolean isScreenSharePageCreated() {
        // True only when the session's current sharing page exists and is marked as a screen
        // share.
        if (liveSessionInteractor == null) {
            return false;
        }
        if (liveSessionInteractor.getSharingPage() == null) {
            return false;
        }
        return liveSessionInteractor.getSharingPage().isScreenShare();
    }

    protected void stopScreenShareComponent() {
        // The first call with a conference stops it, notifies screenShareListener and fires the
        // lifecycle listener once before dropping it. A call with no conference instead completes
        // any pending stopCallback. Status and dsPageId are left untouched.
        Log.i(LOG_TAG,"stopScreenShareComponent()");
        postLogToServer("stopScreenShareComponent mDSModel=" + dsModel);
        if (dsModel == null) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }
            if (stopCallback != null) {
                stopCallback.onCompleted(null);
                stopCallback = null;
            }
            return;
        }
        if(dsModel != null){
            dsModel.StopDSConference();
            dsModel = null;
        }
        if(null != screenShareListener) {
            screenShareListener.onScreenShareStopped(MxScreenShareProviderImpl.this);
        }
        if(lifeCycleListener != null){
            lifeCycleListener.onScreenShareStopped();
            lifeCycleListener = null;
        }
        dsPage = null;
    }

    private boolean isScreenShareInProgress(){
        // Reads the binder's desktop_share_is_in_progress property and gives false once the SDK or
        // interactor is gone.
        if(binderSdk != null && liveSessionInteractor != null){
            return binderSdk.getPropertyBoolValue(liveSessionInteractor.getBinderId(), "", "desktop_share_is_in_progress");
        }
        return false;
    }

    private void checkScreenShareState() {
        // Builds and starts or joins the DS conference for a desktop-share page. If dsPage is null
        // or of another type, nothing happens and startCallback stays pending.
        if(dsPage == null){
            Log.w(LOG_TAG,"checkScreenShareState failed for mDSPage is null");
            return ;
        }
        // 80 is the desktop share page type
        if(dsPage.getType() == 80){
            if (liveSessionInteractor == null) {
                Log.w(LOG_TAG,"checkScreenShareState failed for mLiveSessionInteractor is null");
                return ;
            }
            OnDSEventListener dsProviderCallback = new OnDSEventListener() {
                @Override
                public void OnDSStarted() {
                    // dsModel may already be null here if a stop ran before the conference
                    // finished starting.
                    if (dsModel != null) {
                        // A presenter confirms it still holds the role in the session. If not, it
                        // fails with error 517 and tears down. If so, it publishes Started before
                        // it captures. An attendee is marked valid and completes at once.
                        if (dsModel.IsPresenter()) {
                            Log.w(LOG_TAG, "******************** OnConnected, setDesktopShare Status Started **********************");
                            if (liveSessionInteractor == null) {
                                return ;
                            }
                            if(!liveSessionInteractor.isPresenter()){
                                Log.e(LOG_TAG,"OnConnected, presenter changed!");
                                if (startCallback != null) {
                                    startCallback.onFailed(SessionErrorImp.getError(517));
                                    startCallback = null;
                                }
                                stopScreenShareComponent();
                                return ;
                            }
                            liveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Started, new Interactor.Callback<Void>() {
                                public void handleResponse(Void response) {
                                    postLogToServer("OnConnected setDesktopShareStatus onCompleted");
                                    // Validity, capture and the caller's success are all deferred
                                    // until the Started status is published.
                                    screenShareStatus = ScreenShareStatus.Started;

                                    componentValid = true;
                                    // Without a top activity the start still completes, but no
                                    // view is captured.
                                    if(topActivity != null && dsModel != null){
                                        dsModel.StartCaptureView(topActivity.getWindow().getDecorView());
                                        dsModel.setIgnoredViews(ignoredViews);
                                    }
                                    if (startCallback != null) {
                                        startCallback.onCompleted(null);
                                        startCallback = null;
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    postLogToServer("OnConnected errorCode =" + errorCode + " message=" + errorMessage);
                                    if (startCallback != null) {
                                        startCallback.onFailed(SessionErrorImp.getError(1, "Publish screen share status failed!"));
                                        startCallback = null;
                                    }
                                }

                                @Override
                                public void onCompleted(Void o) {
                                    handleResponse(o);
                                }
                            });
                        } else {
                            componentValid = true;
                            if (startCallback != null) {
                                startCallback.onCompleted(null);
                                startCallback = null;
                            }
                        }
                    }
                }

                @Override
                public void OnDSStarting() {
                    Log.w(LOG_TAG, "******************** ds starting **********************");
                }

                @Override
                public void OnDSStopped() {
                    Log.w(LOG_TAG, "******************** ds stopped **********************");
                    // A conference that stops itself goes through the same teardown as a user
                    // stop.
                    stopScreenShareComponent();
                    Log.e(LOG_TAG,"onDSStopped");
                    postLogToServer("onDSStopped");
                }

                @Override
                public void OnDSAttendeeSize(int width, int height) {
                    Log.e(LOG_TAG, "attendee size width:" + width + " height:" + height);
                    // The attendee's page size goes to the container, which needs it to lay out
                    // the shared page.
                    if (screenShareContainer != null) {
                        screenShareContainer.OnPageSize(new Size(width,height));
                    }
                }

                @Override
                public void OnDSError(int errorCode,int type) {
                    Log.w(LOG_TAG, "******************** ds error code[" + errorCode + "] type["+type+"]**********************");
                    // Teardown happens before reporting. A pending start then fails, or for error
                    // 13 an already running share is reported to the listener as disconnected.
                    // Other codes reach only a pending start.
                    stopScreenShareComponent();
                    // 13: proxy connection failed
                    if (13 == errorCode) {
                        Log.e(LOG_TAG, "OnProxyFailed need set proxy");
                        postLogToServer("OnProxyFailed mStartSharingCallback=" + startCallback);
                        if (startCallback != null) {
                            startCallback.onFailed(SessionErrorImp.getError(3));
                            startCallback = null;
                        } else if (screenShareListener != null) {
                            screenShareListener.onScreenShareDisconnected(MxScreenShareProviderImpl.this, SessionErrorImp.getError(3));
                        }
                    } else {
                        postLogToServer("OnConnected errorCode =" + errorCode + " type=" + type);
                        if (startCallback != null) {
                            startCallback.onFailed(SessionErrorImp.getError(1, "Publish screen share status failed!"));
                            startCallback = null;
                        }
                    }
                }
            };

            try {
                // If construction throws, dsModel keeps its old value and startCallback stays
                // pending.
                dsModel = new MXDSProvider(context, dsProviderCallback);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            String serverAddr = binderSdk.getPropertyStringValue(liveSessionInteractor.getBinderId(), "", "desktop_share_conf_address");
            String serverUrl = binderSdk.getPropertyStringValue(liveSessionInteractor.getBinderId(), "", "desktop_share_conf_url");
            // The port is stored as a long property and narrowed to int here.
            int port = (int) binderSdk.getPropertyLongValue(liveSessionInteractor.getBinderId(), "", "desktop_share_conf_port");
            String confToken = binderSdk.getPropertyStringValue(liveSessionInteractor.getBinderId(), "", "desktop_share_conf_token");

            MXDSConfConfig mDsConfConfig = new MXDSConfConfig();
            mDsConfConfig.IsPresenter = liveSessionInteractor.isPresenter();
            mDsConfConfig.DsId = binderSdk.getPropertyStringValue(liveSessionInteractor.getBinderId(), "", "desktop_share_id");
            mDsConfConfig.tpConfig.meetId = binderSdk.getPropertyStringValue(liveSessionInteractor.getBinderId(), "", "desktop_share_conf_id");
            mDsConfConfig.tpConfig.rosterId = liveSessionInteractor.getMyRoster().getParticipantId();
            // The address property is only a host, which gets the wss scheme and the /ds path
            // around it.
            mDsConfConfig.tpConfig.serverAddr = String.format("wss://%s/ds", serverAddr);
            mDsConfConfig.tpConfig.serverUrl = serverUrl;
            // For example, a meet id of m1 and a conference token of t1 give the token "MDS
            // m1:t1".
            mDsConfConfig.tpConfig.token = "MDS " + mDsConfConfig.tpConfig.meetId + ":" + confToken;
            mDsConfConfig.tpConfig.tcpPort = port;

            // The current presenter's roster id is passed to both start and join.
            String presenter_roster_id = liveSessionInteractor.getPresenter().getParticipantId();
            NetworkProxy networkProxy = null;
            // Proxy settings are copied field by field only when a proxy host is set; otherwise
            // null is passed.
            if (MXProxyInfoUtil.getInstance().getProxy() != null && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
                networkProxy = new NetworkProxy();
                networkProxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
                networkProxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
                networkProxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
                networkProxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
                networkProxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
                networkProxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
                networkProxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
                networkProxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
            }
            // The role comes from the session's presenter state at this moment, not from the
            // caller's start or join request.
            if (mDsConfConfig.IsPresenter) {
                dsModel.StartDSConference(mDsConfConfig, networkProxy, presenter_roster_id);
            } else {
                dsModel.JoinDSConference(mDsConfConfig, networkProxy, presenter_roster_id);
            }
        }
    }

    @Override
    public void refreshSharingInfo() {
        postLogToServer("refreshSharingInfo mDSModel= " + dsModel);
        // Does nothing when no conference exists.
        if (dsModel != null) {
            dsModel.refreshSharing();
        }
    }

    @Override
    public Bitmap getMonitorBitmap() {
        // Returns null when no conference exists.
        if(dsModel != null){
            return dsModel.getAttendeeBitmap();
        }
        return null;
    }

    @Override
    public void setDataEventListener(OnDataEventListener dataEventListener) {
        this.dataEventListener = dataEventListener;
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }

    @Override
    public void setAnnotator(IMxScreenShareAnnotator annotator){
        this.annotator = annotator;
    }

    @Override
    public IMxScreenShareAnnotator getAnnotator(){
        return this.annotator;
    }

    /**
     * Annotations are sent only while there is both a conference and a container (see
     * annoElement).
     */
    @Override
    public boolean isSupportAnnotation() {
        return dsModel != null && screenShareContainer != null;
    }

    /**
     * This provider sends no remote-control input.
     */
    @Override
    public boolean isSupportRemoteControl() {
        return false;
    }

    private boolean initAttendeeView() {
        // Adopts the session's sharing page and updates dsPageId to match it, so later stop events
        // for that page are recognised.
        if (liveSessionInteractor == null) {
            return false;
        }
        dsPage = liveSessionInteractor.getSharingPage();
        if (dsPage == null) {
            Log.e(LOG_TAG, "initAttendeeView there isn't sharing page!");
            return false;
        }
        if (!TextUtils.equals(dsPageId, dsPage.getId())) {
            dsPageId = dsPage.getId();
        }
        return true;
    }

    private void becomePresenter(boolean grabOnIdle,Interactor.Callback<Boolean> callback) {
        // A current presenter gets onCompleted(true) on the calling thread. Otherwise the
        // interactor is asked to make this user presenter, with grabOnIdle passed through. Without
        // an interactor, the callback gets error 260.
        postLogToServer("forceToBePresenter");
        if(liveSessionInteractor == null){
            if (callback != null) {
                callback.onError(SessionErrorImp.getError(260).getErrorCode(),SessionErrorImp.getError(260).getErrorMessage());
            }
            return ;
        }
        if (!liveSessionInteractor.isPresenter()) {
            liveSessionInteractor.setPresenterToSelf(grabOnIdle,callback);
        } else {
            callback.onCompleted(true);
        }
    }

    @Override
    public void onSessionReconnecting() {
        // Reconnect events are only logged; share state is left unchanged.
        postLogToServer("onSessionReconnecting");
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected");
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout");
    }

}
