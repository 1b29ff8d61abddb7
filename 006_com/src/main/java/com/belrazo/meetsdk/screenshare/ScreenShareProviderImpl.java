/*
 * Runs one device's side of a live desktop screen share, either as presenter (asks the server for
 * a desktop-sharing page, switches to it and starts the sharing engine) or as attendee (takes the
 * current sharing page and joins the engine). joinScreenShare is the entry point: it stores the
 * caller's start callback, and whichever of checkScreenShareState, OnConnected or a failure path
 * comes first completes and clears it. The engine is obtained lazily in checkToInitDSModel, and
 * its sink feeds monitor, mouse and connection events back into this object. Stopping goes through
 * stopScreenShareSession, then stopScreenShareComponent, then OnDSEngineStopped, which completes
 * any stored stop callback.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.dsjava.DSEngineController;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SharingPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxComponentValid;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.util.List;
import java.util.UUID;

public class ScreenShareProviderImpl implements MxScreenShareProvider, MxComponentValid, DSEngineController.IDSEngineReleaseSink {
    private static final String TAG = ScreenShareProviderImpl.class.getSimpleName();
    private Context mAppContext;
    private MxBinderSdk mBinderSdk;
    private LiveSessionInteractor mLiveSessionInteractor;
    /**
     * Set to Started by OnConnected, and to Paused or Resumed only after the server accepts the
     * change; reset to null when the engine is torn down.
     */
    private ScreenShareStatus mScreenShareState;
    private ScreenShareProvider.OnScreenShareEventListener mOnScreenShareEventsListener;
    /**
     * Completed at most once, by whichever path reaches it first; each path that completes it also
     * nulls it, except the early return in startShare and OnProxyFailed.
     */
    private ApiCallback<Void> mStartSharingCallback;
    /**
     * Stored by quitShare and completed, then cleared, by the stop path that ends the teardown.
     */
    private ApiCallback<Void> mStopShareCallback;


    /**
     * The page being shared: built locally after the presenter's page is created, or taken from
     * the interactor by initAttendeeView; checkScreenShareState reads its type and needs it
     * non-null.
     */
    private BinderPage mDSPage;
    /**
     * False on the presenter path and true on the attendee path; OnConnected starts local capture
     * only when it is false.
     */
    private boolean mIsJoinShare;
    private String mScreenSharePageId;
    private DSEngineController mDSModel;
    private String mDsPageId;
    private LiveSessionEvents mSessionEvents;
    /**
     * The activity whose decor view is captured; it is refreshed by the activity monitor listener
     * registered in init.
     */
    private Activity mTopActivity;

    //for attendee render
    private OnDataEventListener mOnDataEventListener;
    private OnLifeCycleEventListener mLifeCycleEventListener;
    /**
     * Holds the attendee-side bitmap and the monitor it was sized for; getMonitorBitmap returns
     * from it.
     */
    private MonitorBitmapData mMonBmpData;

    /**
     * Ignore list kept until an engine exists; startScreenShareConference applies it once the
     * engine has started.
     */
    private List<String> mIgnoreViews;
    /**
     * Guards the public operations; callers reject or return null while it is false, and
     * OnDSEngineStopped sets it back to false.
     */
    private boolean mComponentValid = false;

    @Override
    public void setComponentValid(boolean flag) {
        this.mComponentValid = flag;
    }

    @Override
    public boolean isComponentValid() {
        return mComponentValid;
    }

    public ScreenShareProviderImpl(Context appContext, MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
        mAppContext = appContext;
        mBinderSdk = binderSdk;
        mLiveSessionInteractor = sessionInteractor;
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        // Invalidated first so that later public calls are rejected while the rest is torn down.
        mComponentValid = false;
        mLifeCycleEventListener = null;
        mOnDataEventListener = null;
        if (null != mSessionEvents) {
            mSessionEvents.cleanup();
            mSessionEvents = null;
        }
        mBinderSdk = null;
        mLiveSessionInteractor = null;
        if (null != mDSModel) {
            // The sink is detached before stopping, so engine callbacks raised by the stop no
            // longer reach this object.
            mDSModel.setSink(null);
            mDSModel.stopDesktopShare();
            // Unlike stopScreenShareComponent, no release sink is passed here, so
            // OnDSEngineStopped is not invoked from this path.
            DSEngineController.releaseDSEngineInst(null);
            mDSModel = null;
        }
        if (null != mIgnoreViews) {
            mIgnoreViews.clear();
            mIgnoreViews = null;
        }
    }

    @Override
    public void init() {
        if (MxActivityMonitor.getInstance() != null) {
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onActivityChanged(boolean isBackground, Activity topActivity) {
                    Log.w(TAG, "onActivityChanged isAppBackground=" + isBackground + " topActivity=" + topActivity);
                    // Whenever the top activity changes and an engine exists, capture moves to the
                    // new activity's decor view; with no engine the activity is only remembered,
                    // and OnConnected uses it later.
                    mTopActivity = topActivity;
                    if (mDSModel != null && mTopActivity != null) {
                        mDSModel.startCapture(mTopActivity.getWindow().getDecorView());
                    }
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity appTopAct) {

                }
            });
            // Seeds the top activity so that a capture started before any activity change still
            // has a view.
            mTopActivity = MxActivityMonitor.getInstance().getTopActivity();
        }
        mIsJoinShare = false;
        // The session event subscription is created only once; repeated init calls just reset the
        // join flag.
        if (null == mSessionEvents) {
            mSessionEvents = new LiveSessionEvents(mBinderSdk, mLiveSessionInteractor.getBinderId());
            mSessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
                @Override
                public void onScreenShareConfStarted() {

                }

                @Override
                public void onScreenShareConfUpdated() {

                }

                @Override
                public void onScreenShareConfEnded() {

                }

                @Override
                public void onScreenShareStarted(String pageItemId) {

                }

                @Override
                public void onScreenSharePaused() {

                }

                @Override
                public void onScreenShareResumed() {

                }

                @Override
                public void onScreenShareStopped(String pageItemId) {
                    // The share ended from the session side, so the local engine is torn down
                    // before the app listener is told.
                    stopScreenShareComponent();
                    if (null != mOnScreenShareEventsListener) {
                        mOnScreenShareEventsListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }
                }
            });
            mSessionEvents.subscribeEvents();
        }
    }

    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener eventListener, ApiCallback<Void> callback) {
        mOnScreenShareEventsListener = eventListener;
        mStartSharingCallback = callback;
        // The server-side in-progress flag picks the role: no share running means this device
        // starts one as presenter, while a running share is joined as attendee.
        if (!isShareInProgress()) {
            startShare(callback);
        } else {
            joinShare(callback);
        }
    }

    private  void startShare(final ApiCallback<Void> callback){
        mIsJoinShare = false;
        // Presenter role is secured first. The in-progress flag is checked again inside the
        // callback because the role change is asynchronous and another share may have started
        // meanwhile.
        forceToBePresenter(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean response) {
                if (!isShareInProgress()) {
                    createDesktopSharePage();
                } else {
                    // This completes the caller directly and leaves mStartSharingCallback set.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                    Log.w(TAG, "startShare, Sharing already started");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                } else {
                    Log.e(TAG, "startShare onError errorCode=" + errorCode + " message=" + message);
                }
            }
        });
    }

    public void joinShare(ApiCallback<Void> callback) {
        Log.w(TAG, "joinShare callback=" + callback);
        mIsJoinShare = true;
        boolean ret = initAttendeeView();
        // With no sharing page, the call fails the callback and returns.
        if (!ret) {
            Log.e(TAG, "joinShare fail to init attendee View");
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(0, "No sharing page"));
            }
            return;
        }
        // Compared by identity: when the call comes from joinScreenShare, checkScreenShareState
        // already completes and clears the start callback, so this check stops it from completing
        // twice. A caller that invokes joinShare directly with a different callback is completed
        // here instead.
        boolean isStartCallback = callback == mStartSharingCallback;
        checkScreenShareState();
        if (null != callback && !isStartCallback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        Log.w(TAG, "stopShare result=" + callback);
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            return;
        }
        // Teardown completes asynchronously, so the callback is stored for the stop path to
        // complete.
        mStopShareCallback = callback;
        stopScreenShareSession();

    }

    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            return;
        }
        // The server is asked to end the share. The local engine is torn down on both success and
        // error, so the device never keeps capturing after this call.
        mLiveSessionInteractor.stopScreenSharing(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                stopScreenShareComponent();
                if (null != callback) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                stopScreenShareComponent();
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                }
            }
        });
        // Cleared right after the request is issued, before the server has answered.
        mDSPage = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment createScreenShareFragment() {
        if (!mComponentValid) {
            return null;
        }
        SharingPageFragment shareView = new SharingPageFragment();
        shareView.setIsFileShare(false);
        // The fragment is built from the interactor's current sharing page. If there is none, it
        // is still returned, just without object and page ids.
        BinderPage page = mLiveSessionInteractor.getSharingPage();
        if (null != page) {
            shareView.setObjectId(page.getObjectId());
            shareView.setSharingPageId(page.getId());
        } else {
            Log.e(TAG, "createScreenShareFragment sharing Page is null!");
        }
        return shareView;
    }

    @Override
    public ViewGroup createScreenShareView(Context dataContext) {
        if(!mComponentValid){
            return null;
        }
        ScreenShareContainerView shareView = new ScreenShareContainerView(dataContext);
        // The view is registered as the data listener before it restores itself, so engine monitor
        // and mouse events are routed to it.
        setDataEventListener(shareView);
        shareView.restoreScreenShareView();
        return shareView;
    }

    @Override
    public void setIgnoreViews(List<String> views) {
        // Applied at once when an engine exists and the buffer is dropped; otherwise kept so
        // startScreenShareConference can apply it after StartDS.
        if (mDSModel != null) {
            mDSModel.setIgnoredViews(views);
            mIgnoreViews = null;
        } else {
            mIgnoreViews = views;
        }
    }

    public void pauseShare(final ApiCallback<Void> callback) {
        Log.w(TAG, "pauseShare callback=" + callback);
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            return;
        }
        // Pausing is allowed only from Started or Resumed; any other state, null included, fails
        // the callback.
        if (ScreenShareStatus.Started != mScreenShareState && ScreenShareStatus.Resumed != mScreenShareState) {
            if (null != callback) {
              callback.onFailed(SessionErrorImp.getError(261));
            }
            postSeverLog(TAG, SessionErrorImp.getError(261).toString());
            return;
        }
        if (null != mDSModel) {
            // Local capture is paused before the server is told. mScreenShareState becomes Paused
            // only in the success callback.
            mDSModel.pauseCapture();
            mLiveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Paused, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    mScreenShareState = ScreenShareStatus.Paused;
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (null != callback) {
                        callback.onFailed(SessionErrorImp.getError(4, message));
                    }
                }
            });
        } else {
            postSeverLog(TAG, SessionErrorImp.getError(260).toString());
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
        }
    }

    public void resumeShare(final ApiCallback<Void> callback) {
        Log.w(TAG, "resumeShare callback=" + callback);
        if (!mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            return;
        }
        // Anything other than Paused returns without calling the callback.
        if (ScreenShareStatus.Paused != mScreenShareState) {
           return;
        }

        if (null != mDSModel) {
            // Mirrors pauseShare: capture resumes locally first, and the state turns Resumed only
            // once the server accepts.
            mDSModel.resumeCapture();
            mLiveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Resumed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    mScreenShareState = ScreenShareStatus.Resumed;
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (null != callback) {
                        callback.onFailed(SessionErrorImp.getError(4, message));
                    }
                }
            });
        } else {
            postSeverLog(TAG, SessionErrorImp.getError(260).toString());
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
        }
    }

    public ScreenShareStatus getScreenShareStatus() {
        return mScreenShareState;
    }

    public void setScreenShareEventListener(ScreenShareProvider.OnScreenShareEventListener listener) {
        mOnScreenShareEventsListener = listener;
    }

    @Override
    public void setDataEventListener(MxScreenShareProvider.OnDataEventListener eventListener){
        mOnDataEventListener = eventListener;
        if(null != mDSModel){
            // After the listener is swapped, the engine is asked to refresh its sharing info;
            // nothing happens if no engine exists yet.
            mDSModel.refreshSharingInfo();
        }
    }

    private void createDesktopSharePage() {
        Log.w(TAG, "createDesktopSharePage");
        // A fresh random request id and the binder id identify the page-creation request.
        JsonRequest request = new JsonRequest("START_DESKTOP_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mLiveSessionInteractor.getBinderId());

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String jsRequestId) {
                // On failure the start callback is failed and cleared so it fires only once, and
                // the response is logged to the server.
                if (response.isRequestSuccess()) {
                    onScreenSharePageCreated(response);
                } else {
                    if (null != mStartSharingCallback) {
                        mStartSharingCallback.onFailed(SessionErrorImp.getError(4, response.toString()));
                        mStartSharingCallback = null;
                    }
                    postSeverLog(TAG, "createDesktopSharePage failed to create DesktopShare Page response=" + response);
                }
            }
        });
    }

    private void onScreenSharePageCreated(JsonResponse response) {
        // The server's page id becomes both the local page record's id and the page the session
        // switches to.
        mScreenSharePageId = response.getDatas().stringValueWithKey("page_id");
        mDSPage = new BinderPage();
        mDSPage.setObjectId(mLiveSessionInteractor.getBinderId());
        mDSPage.setId(mScreenSharePageId);
        postSeverLog(TAG, "createDesktopSharePage success to create DesktopShare Page mDSPage=" + mDSPage);
        // Only once the session has switched to the new page does checkScreenShareState start the
        // engine. If the switch fails, any partial session is stopped and the start callback is
        // failed.
        mLiveSessionInteractor.switchToPage(mScreenSharePageId, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                checkScreenShareState();
                postSeverLog(TAG, "onScreenSharePageCreated switchToPage successfully");
            }

            @Override
            public void onError(int errorCode, String message) {
                stopScreenShareSession();
                if (null != mStartSharingCallback) {
                    mStartSharingCallback.onFailed(SessionErrorImp.getError(0, "Switch page failed"));
                    mStartSharingCallback = null;
                }
                postSeverLog(TAG, "onScreenSharePageCreated switchToPage failed code=" + errorCode + " message=" + message);
            }
        });
    }

    /**
     * Picks how much to tear down. With no engine it only completes the stop callback. A presenter
     * on a screen-share page also ends the share on the server first. Every other case just stops
     * the local engine.
     */
    private void stopScreenShareSession() {
        Log.w(TAG, "stopScreenShareSession()");
        if (null == mDSModel) {
            Log.e(TAG, "stopScreenShareSession(), mDSModel is null");
            postSeverLog(TAG, "stopScreenShareSession mDSModel is already null!");
            if (null != mStopShareCallback) {
                mStopShareCallback.onCompleted(null);
                mStopShareCallback = null;
            }
            return;
        }
        if (isScreenSharePageCreated()) {
            if (mLiveSessionInteractor.isPresenter()) {//if sharing desktop page, only presenter can stop it
                postSeverLog(TAG, "stopScreenShareSession there is ScreenShare Page,need deletePage for presenter");
                // The engine is torn down whether or not the server stop succeeds.
                mLiveSessionInteractor.stopScreenSharing(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        postSeverLog(TAG, "Stop screen sharing successfully");
                        stopScreenShareComponent();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        postSeverLog(TAG, "stopScreenShareSession fail to stopPageSharing errorCode=" + errorCode + " message=" + message);
                        stopScreenShareComponent();
                    }
                });
                mDSPage = null;
            } else {
                //just stop the ScreenShare Engine for attendee
                Log.w(TAG, "stopScreenShareSession(), called by Attendee");
                postSeverLog(TAG, "stopScreenShareSession for attendee, just stop ScreenShare Core");
                stopScreenShareComponent();
            }
        } else {
            postSeverLog(TAG, "stopScreenShareSession no ScreenShare Page, just stop ScreenShare Core");
            if (null != mDSModel) {
                Log.w(TAG, "stopScreenShareSession(), called by Presenter");
                stopScreenShareComponent();
            }
        }
    }

    /**
     * True only when the interactor has a current sharing page and that page reports itself as a
     * screen share.
     */
    public boolean isScreenSharePageCreated() {
        if (mLiveSessionInteractor.getSharingPage() == null)
            return false;
        return mLiveSessionInteractor.getSharingPage().isScreenShare();
    }
    /**
     * stop the ScreenShare Engine. and report the stop status to server.
     */
    protected void stopScreenShareComponent() {
        Log.d(TAG, "stopScreenShareComponent()");
        postSeverLog(TAG, "stopScreenShareComponent mDSModel=" + mDSModel);
        if (null == mDSModel) {
            if (null != mStopShareCallback) {
                mStopShareCallback.onCompleted(null);
                mStopShareCallback = null;
            }
            return;
        }

        // The engine release is given this object as its release sink. When the call returns true,
        // OnDSEngineStopped runs right away, completing the stop callback and notifying the
        // lifecycle listener. When it returns false, neither happens here.
        boolean isCallSuper = DSEngineController.releaseDSEngineInst(this);
        if (!isCallSuper) {
            Log.w(TAG, "stopScreenShareComponent(), failed to release DS engine");
            postSeverLog(TAG, "stopScreenShareComponent failed to release ScreenShare Engine");
        } else {
            OnDSEngineStopped();
        }
        Log.w(TAG, "stopScreenShareComponent() end");
        // Cleared only after OnDSEngineStopped, because tryReleaseSSAttendeeBitmap inside it
        // returns early when mDSModel is null.
        mDSModel = null;
        mDSPage = null;
        mScreenShareState = null;
    }

    private boolean isShareInProgress() {
        // Read from the SDK's binder properties, so it reflects session state rather than anything
        // this object tracks.
        return mBinderSdk.getPropertyBoolValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_is_in_progress");
    }

    private void checkScreenShareState() {
        // 80 is the desktop sharing page type
        if (mDSPage.getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
            // A presenter always starts the conference. An attendee joins only while the
            // in-progress flag is set.
            if (mLiveSessionInteractor.isPresenter()) {
                startScreenShareConference();
            } else {
                if (isShareInProgress()) {
                    joinScreenShareConference();
                }
            }
        }
        // The start callback completes here whether or not the engine was started, for example
        // when the page is not a desktop-share page. Because it is cleared here, OnConnected finds
        // it null unless a new one is stored in between.
        if (null != mStartSharingCallback) {
            mStartSharingCallback.onCompleted(null);
            mStartSharingCallback = null;
        }
    }

    private void startScreenShareConference() {
        // Runs only on a freshly obtained, uninitialized engine, so StartDS is never repeated on
        // an engine already running. The buffered ignore list is applied after the start.
        if (checkToInitDSModel()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = getScreenShareConfInfo(null);
            mDSModel.StartDS(dsConfInfo, null);
            if(mIgnoreViews != null){
                setIgnoreViews(mIgnoreViews);
            }
        }
    }

    private void joinScreenShareConference() {
        // The same guard as the presenter path, but JoinDS connects as a viewer.
        if (checkToInitDSModel()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = getScreenShareConfInfo(null);
            mDSModel.JoinDS(dsConfInfo, null);
        }
    }

    /**
     * Builds the engine config from binder properties the server publishes. The long port is
     * narrowed to int and reused in the server address. For conf id c1 and token t1 the Token is
     * "MDS c1:t1", and participant p7 gives RosterId "sessionid=p7".
     */
    private DSDefines.MX_DESKTOPSHARINGCONFIG getScreenShareConfInfo(SharingPage filePage) {

        final String KEY_SESSION_ID = "sessionid=";
        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = new DSDefines.MX_DESKTOPSHARINGCONFIG();

        String confToken = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_token");
        String serverIp = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_ip");
        String dsConfId = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_id");
        dsConfInfo.Port = (int) mBinderSdk.getPropertyLongValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_port");
        dsConfInfo.DSId = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_id");
        dsConfInfo.ServerAddr = String.format("wss://%s:%d/ds", serverIp, dsConfInfo.Port);
        dsConfInfo.IsPresenter = mLiveSessionInteractor.isPresenter();
        dsConfInfo.Token = "MDS " + dsConfId + ":" + confToken;
        dsConfInfo.RosterId = KEY_SESSION_ID + mLiveSessionInteractor.getMyRoster().getParticipantId();
        // The DS id is kept in mDsPageId as a side effect of building the config.
        mDsPageId = dsConfInfo.DSId;
        return dsConfInfo;
    }

    /**
     * Gets the shared engine instance lazily and installs the sink only when it is first obtained.
     * Returns true only when an engine exists and is not yet initialized; an already-initialized
     * engine returns false, so callers skip StartDS or JoinDS.
     */
    private boolean checkToInitDSModel() {
        if (null == mDSModel) {
            mDSModel = DSEngineController.getDSEngineInst();
            if (null != mDSModel) {
                mDSModel.setSink(new DSEngineController.IDSProviderSink() {
                    @Override
                    public void OnMointorShared(DSDefines.MX_MONITOR monitor, int[] pMonitorBuf) {
                        // The attendee bitmap is sized to the shared monitor before the listener
                        // sees the first frame.
                        initSSAttendeeBitmap(monitor);
                        if (null != mOnDataEventListener) {
                            mOnDataEventListener.onMonitorShared(toMonitor(monitor), pMonitorBuf);
                        }
                    }

                    @Override
                    public void OnMonitorUnshared(DSDefines.MX_MONITOR monitor) {
                        if (null != mOnDataEventListener) {
                            mOnDataEventListener.onMonitorUnShared(toMonitor(monitor));
                        }
                    }

                    @Override
                    public void OnMointorUpdatedWithBuf(DSDefines.MX_MONITOR monitor, Rect rcUpdated, int[] pMonitorBuf) {
                        // If an update arrives before any shared event has created the bitmap
                        // holder, the holder and bitmap are set up from this update's monitor.
                        if (null == mMonBmpData) {
                            initSSAttendeeBitmap(monitor);
                        }
                        if (null != mOnDataEventListener) {
                            mOnDataEventListener.onMonitorUpdated(toMonitor(monitor), rcUpdated, pMonitorBuf);
                        }
                    }

                    @Override
                    public void OnMouseUpdate(DSDefines.MX_MOUSEINFO info) {
                        // Mouse updates with no info are dropped instead of being converted.
                        if (null != mOnDataEventListener && info != null) {
                            mOnDataEventListener.onMouseUpdate(toMouseInfo(info));
                        }
                    }

                    // Converts the engine's mouse record field by field into the provider's type,
                    // including its cursor shape.
                    private MouseInfo toMouseInfo(DSDefines.MX_MOUSEINFO info){
                        MouseInfo mInfo = new MouseInfo();
                        mInfo.mousePos = info.mousePoint;
                        mInfo.monitorId = info.monitorId;
                        mInfo.cursor = toCourseInfo(info.cursorInfo);
                        return mInfo;
                    }

                    private CursorInfo toCourseInfo(DSDefines.MX_CURSORINFO cur){
                        CursorInfo cursorInfo = new CursorInfo();
                        cursorInfo.arrDataBits = cur.pDataBits;
                        cursorInfo.cx = cur.szSize.cx;
                        cursorInfo.cy = cur.szSize.cy;
                        cursorInfo.nDataSize = cur.nDataSize;
                        cursorInfo.nDataType = cur.nDataType;
                        cursorInfo.ptHotspot = cur.ptHotSpot;
                        return cursorInfo;
                    }


                    @Override
                    public void OnDisconnected() {
                        Log.w(TAG , "OnDisconnected mLiveSessionInteractor="+mLiveSessionInteractor);
                        // While the session and engine still exist, a disconnect ends the share; a
                        // presenter first releases any bitmap, since the later release in
                        // OnDSEngineStopped runs only for attendees. Once either is gone, such as
                        // after cleanup, the app is told the reconnect timed out instead.
                        if (null != mLiveSessionInteractor && null != mDSModel) {
                            if (mLiveSessionInteractor.isPresenter()) {
                                tryReleaseSSAttendeeBitmap();
                            }
                            stopScreenShareSession();
                        } else {
                            if (null != mOnScreenShareEventsListener) {
                                mOnScreenShareEventsListener.onScreenShareReconnectTimeout(ScreenShareProviderImpl.this);
                            }
                        }
                    }

                    @Override
                    public void OnConnected() {
                        // Only the presenter path starts capturing and reports Started, locally
                        // and to the server with no callback; an attendee only completes a pending
                        // start callback.
                        if (!mIsJoinShare) {
                            Log.d(TAG, "OnConnected, setDesktopShare Status Started");
                            if (mTopActivity != null) {
                                mDSModel.startCapture(mTopActivity.getWindow().getDecorView());
                            }

                            mScreenShareState = ScreenShareStatus.Started;
                            mLiveSessionInteractor.setDesktopShareStatus(ScreenShareStatus.Started, null);
                        }
                        if (null != mStartSharingCallback) {
                            mStartSharingCallback.onCompleted(null);
                            mStartSharingCallback = null;
                        }
                    }

                    @Override
                    public void OnProxyFailed() {
                        Log.e(TAG, "OnProxyFailed need set proxy");
                        if (null != mStartSharingCallback) {
                            // The start callback is failed but not cleared, so a later path can
                            // still complete it.
                            mStartSharingCallback.onFailed(SessionErrorImp.getError(5));
                        }
                    }
                });
            }
        }

        if (null != mDSModel && !mDSModel.isInited()) {
            return true;
        }
        Log.w(TAG, "checkToInitDSModel");
        return false;
    }

    @Override
    public void OnDSEngineStopped() {
        Log.w(TAG, "OnDSEngineStopped() mLiveSessionInteractor=" + mLiveSessionInteractor);
        postSeverLog(TAG, "stopScreenShareComponent on ScreenShare Core Stopped");
        // The component is invalid from here on, so public calls are rejected until
        // setComponentValid(true).
        mComponentValid = false;
        // A presenter also stops page sharing on the server without a callback. An attendee
        // instead frees its rendered monitor bitmap.
        if (mLiveSessionInteractor.isPresenter()) {
            Log.d(TAG, "OnDSEngineStopped(), it is presenter");
            mLiveSessionInteractor.stopPageSharing(null);
        }
        else {
            tryReleaseSSAttendeeBitmap();
        }
        if(null != mLifeCycleEventListener){
            mLifeCycleEventListener.onScreenShareStopped();
        }
        if (null != mStopShareCallback) {
            mStopShareCallback.onCompleted(null);
            mStopShareCallback = null;
        }
        Log.w(TAG, "OnDSEngineStopped() end");
    }

    @Override
    public void refreshSharingInfo() {
        if (null == mDSModel) {
            return;
        }
        // A refresh is sent only to an initialized engine; before that the call does nothing.
        if (mDSModel.isInited()) {
            mDSModel.refreshSharingInfo();
        }
    }

    @Override
    public Bitmap getMonitorBitmap() {
        // Null until a monitor has been shared, and the bitmap inside may still be null if
        // allocation was skipped or failed.
        if (null == mMonBmpData) {
            Log.e(TAG, "getMonitorBitmap mMonBmpData is null!");
            return null;
        }
        return mMonBmpData.bmp;
    }


    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        mLifeCycleEventListener = listener;
    }

    /**
     * True only when an engine exists and reports itself initialized.
     */
    private boolean isScreenShareInitialized(){
        if(null != mDSModel && mDSModel.isInited()){
            return true;
        }
        return false;
    }

    /**
     * Copies the engine's monitor fields one by one into the provider's Monitor type.
     */
    private MxScreenShareProvider.Monitor toMonitor(DSDefines.MX_MONITOR mx_monitor) {
        MxScreenShareProvider.Monitor oMonitor = new MxScreenShareProvider.Monitor();
        oMonitor.id = mx_monitor.MonitorId;

        oMonitor.name = mx_monitor.MonitorName;
        oMonitor.rcMonitor = mx_monitor.rcMonitor;
        oMonitor.bitPixel = mx_monitor.bitsPixel;
        oMonitor.deviceId = mx_monitor.DeviceId;
        oMonitor.deviceName = mx_monitor.DeviceName;
        return oMonitor;
    }

    /**
     * Init for attendee: takes the current sharing page.
     */
    private boolean initAttendeeView() {
        // The assignment runs even when no page exists, so a failed call leaves mDSPage null.
        if (null != (mDSPage = mLiveSessionInteractor.getSharingPage())) {
            return true;
        }
        Log.e(TAG, "initAttendeeView there isn't sharing page!");
        return false;
    }

    /**
     * Keeps one ARGB_8888 bitmap matching the shared monitor's size. A recycled bitmap is only
     * dropped, and a later call allocates the new one. A same-size bitmap is kept, while a size
     * change recycles it and allocates anew. For example, going from 1280x720 to 1920x1080
     * recycles the old bitmap and allocates 1920x1080x4 = 8,294,400 bytes.
     */
    private void initSSAttendeeBitmap(DSDefines.MX_MONITOR mon) {
        final Monitor newMon = toMonitor(mon);
        if (null == mMonBmpData) {
            mMonBmpData = new MonitorBitmapData();
        }
        // isSameSize treats a missing monitor as different, so the first call always counts as a
        // size change.
        boolean isSizeChanged = !isSameSize(mMonBmpData.mon, newMon);
        if (null != mMonBmpData.bmp) {
            if (mMonBmpData.bmp.isRecycled()) {
                mMonBmpData.bmp = null;
                System.gc();
                return;
            }
            // recycle the old bitmap when the size changed, then create a new one
            if (isSizeChanged) {
                mMonBmpData.bmp.recycle();
                System.gc();
                if (!mMonBmpData.bmp.isRecycled()) return;
            } else {
                return;
            }
        }

        final Rect rcMon = mon.rcMonitor;
        // A missing or zero-width or zero-height monitor rectangle allocates nothing, and
        // mMonBmpData.mon is left unchanged.
        if (null == rcMon || rcMon.width() == 0 || rcMon.height() == 0) {
            return;
        }

        // The monitor is recorded only when a bitmap is actually being allocated, so the next size
        // comparison uses the size of the bitmap that exists.
        mMonBmpData.mon = toMonitor(mon);
        try {
            mMonBmpData.bmp = Bitmap.createBitmap(rcMon.width(), rcMon.height(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            System.gc();
            return;
        }
    }

    private void tryReleaseSSAttendeeBitmap() {
        // Does nothing once the engine reference is gone, which is why stopScreenShareComponent
        // clears mDSModel only after OnDSEngineStopped.
        if (null == mMonBmpData || null == mDSModel) {
            return;
        }

        if (null == mMonBmpData.bmp) {
            mMonBmpData.mon = null;
            return;
        }
        if (mMonBmpData.bmp.isRecycled()) {
            mMonBmpData.bmp = null;
            return;
        }
        mMonBmpData.bmp.recycle();
        mMonBmpData.bmp = null;
        mMonBmpData.mon = null;
        System.gc();
    }

    /**
     * Compares only the width and height of the two monitor rectangles; position and other fields
     * are ignored.
     */
    private boolean isSameSize(Monitor mon1, Monitor mon2) {
        if (null == mon1 || null == mon2) {
            return false;
        }
        if (mon1.rcMonitor.width() != mon2.rcMonitor.width()) return false;
        if (mon1.rcMonitor.height() != mon2.rcMonitor.height()) return false;
        return true;
    }


    private void forceToBePresenter(final Interactor.Callback<Boolean> callback) {
        // An existing presenter completes the callback synchronously with true; otherwise
        // completion waits for the interactor's presenter change.
        if (!mLiveSessionInteractor.isPresenter()) {
            mLiveSessionInteractor.setPresenterToSelf(callback);
        } else {
            callback.onCompleted(true);
        }
    }

    private void postSeverLog(String tag, String message) {
        // After cleanup has nulled the interactor, messages go to the local log instead of the
        // server.
        if(null != mLiveSessionInteractor){
            mLiveSessionInteractor.postServerLog(tag, message);
        } else {
            Log.w(tag, message);
        }
    }

}
