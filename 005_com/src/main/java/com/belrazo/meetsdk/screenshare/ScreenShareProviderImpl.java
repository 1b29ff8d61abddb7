/*
 * Runs one screen share on top of a live session, either as presenter or as attendee. The
 * presenter path makes sure this user is presenter, asks the server to create a desktop-share
 * page, then starts a conference on the shared desktop-share engine; the attendee path takes the
 * session's current sharing page and joins that conference. Engine sink callbacks pass monitor
 * frames, mouse updates and connection state to the data listener, and finish the pending start
 * callback. Server events, quit calls and engine release all end in stopScreenShareComponent,
 * which completes the pending quit callback. init must run before start or join, componentValid is
 * set only once the engine connects, and cleanup resets all state.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxActivityMonitor;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxtp.MXNetworkProxy;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides the provider API, acts as the release sink passed to
 * DSEngineController.releaseDSEngineInst, so OnDSEngineStopped is where engine shutdown is
 * finished.
 */
public class ScreenShareProviderImpl
    implements DSEngineController.IDSEngineReleaseSink, MxComponent, MxScreenShareProvider {
    private static final String logTag = ScreenShareProviderImpl.class.getSimpleName();

    private LiveSessionInteractor sessionInteractor;
    private LiveSessionEvents liveSessionEvents;
    /**
     * Set from the server's page_id on the presenter path, or taken from the session interactor on
     * the attendee path; cleared whenever the engine is torn down.
     */
    private BinderPage sharingPage;
    /**
     * Kept apart from sharingPage because the stop event compares against this id, and sharingPage
     * may already be null by then.
     */
    private String sharingPageId;
    private ScreenShareProvider.OnScreenShareEventListener screenShareListener;
    private MxScreenShareProvider.MxOnScreenShareEventListener mxScreenShareListener = null;
    /**
     * Moves Started to Paused to Resumed only through pauseShare and resumeShare with
     * sendStateToServer set, and back to Stopped after the server accepts a stop.
     */
    private ScreenShareStatus screenShareStatus = ScreenShareStatus.Stopped;
    /**
     * Holds one pending start or join request; every path that fires it nulls it, so it completes
     * at most once, and a new start or join replaces an older one.
     */
    private ApiCallback<Void> startCallback;
    /**
     * Completed by whichever teardown path runs last: stopScreenShareComponent with no engine,
     * OnDSEngineStopped, or a failed server stop in stopScreenShareSession.
     */
    private ApiCallback<Void> quitCallback;
    private DSEngineController dsEngine;
    /**
     * Attendee-side frame buffer sized to the shared monitor, built lazily by initMonitorBitmap.
     */
    private MonitorBitmapData monitorBitmapData;
    private OnDataEventListener dataEventListener;
    /**
     * Read in OnConnected to choose between the attendee branch (complete at once) and the
     * presenter branch (publish Started to the server first).
     */
    private boolean isJoinShare;
    private boolean componentValid = false;
    /**
     * Buffer for ignore-view names given before an engine exists; startScreenShareConference
     * applies it after StartDS.
     */
    private List<String> ignoredViews;
    private OnLifeCycleEventListener lifeCycleListener;
    private MxBinderSdk binderSdk = null;
    /**
     * Kept current by the activity monitor; its decor view is what the engine captures.
     */
    private Activity topActivity;

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    public ScreenShareProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
        this.binderSdk = binderSdk;
        sessionInteractor = interactor;
    }

    /**
     * Tears down in a fixed order: the log goes out first, while sessionInteractor still exists;
     * the event subscription is dropped; then the engine sink is cleared before the engine is
     * stopped, so engine callbacks no longer reach this object; sessionInteractor and binderSdk
     * are nulled last.
     */
    @Override
    public void cleanup() {
        Log.i(logTag, "cleanup");
        postLogToServer("cleanup");
        componentValid = false;
        dataEventListener = null;
        sharingPage = null;
        sharingPageId = null;
        topActivity = null;
        isJoinShare = false;
        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }

        if (dsEngine != null) {
            dsEngine.setSink(null);
            dsEngine.stopDesktopShare();
            // Passes null rather than this as the release sink, unlike stopScreenShareComponent.
            DSEngineController.releaseDSEngineInst(null);
            dsEngine = null;
        }
        ignoredViews = null;
        sessionInteractor = null;
        binderSdk = null;
    }

    /**
     * After cleanup nulls the interactor, messages go only to the local log as warnings.
     */
    @Override
    public void postLogToServer(String log) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("ScreenShareProviderImpl", log);
        } else {
            Log.w("ScreenShareProviderImpl", log);
        }
    }

    @Override
    public void init() {
        // register the activity change listener
        if (MxActivityMonitor.getInstance() != null) {
            // Every time the foreground activity changes, the running engine is pointed at the new
            // window's decor view, so capture follows the visible screen.
            MxActivityMonitor.getInstance().setOnActivityChangeListener(new MxActivityMonitor.OnActivityChangeListener() {
                @Override
                public void onActivityChanged(boolean background, Activity activity) {
                    Log.w(logTag, "onActivityChanged isAppBackground=" + background + " topActivity=" + activity);
                    postLogToServer("onActivityChanged isAppBackground=" + background + " topActivity=" + activity);

                    // topActivity is updated even to null; only the engine switch needs a non-null
                    // activity.
                    topActivity = activity;
                    if (dsEngine != null && topActivity != null) {
                        dsEngine.onViewChanged(topActivity.getWindow().getDecorView());
                    }
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity activity) {

                }
            });
            // Seeds topActivity so a share started before any activity change still has a window
            // to capture.
            topActivity = MxActivityMonitor.getInstance().getTopActivity();
        }

        isJoinShare = false;
        // Guarded so that calling init more than once builds and subscribes the event source only
        // once; it needs a non-null sessionInteractor, so init must not run after cleanup.
        if (liveSessionEvents == null) {
            liveSessionEvents = new LiveSessionEvents(binderSdk, sessionInteractor.getBinderId());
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
                    // The server ended the whole conference, so the engine is stopped for both
                    // roles without checking any page id.
                    postLogToServer("onScreenShareConfEnded");
                    stopScreenShareComponent();
                    if (null != screenShareListener) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareStarted(String pageItemId) {
                    postLogToServer("onScreenShareStarted pageItemId= " + pageItemId);
                }

                @Override
                public void onScreenSharePaused() {
                    postLogToServer("onScreenSharePaused");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenSharePaused(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onScreenShareResumed() {
                    postLogToServer("onScreenShareResumed");
                    if (null != mxScreenShareListener) {
                        mxScreenShareListener.onScreenShareResumed(ScreenShareProviderImpl.this);
                    }
                }

                // Filters stop events by role and page. A null id is ignored by the presenter but
                // ends the share for an attendee; a non-null id must match sharingPageId. Example:
                // sharingPageId "A" and event id "B" means the event is ignored, while event id
                // "A" stops the engine and notifies the listener.
                @Override
                public void onScreenShareStopped(String pageItemId) {
                    Log.i(logTag, "onScreenShareStopped pageItemId=" + pageItemId);
                    postLogToServer("onScreenShareStopped pageItemId=" + pageItemId);
                    if (pageItemId == null) {
                        if (sessionInteractor.isPresenter()) {
                            return;
                        }
                    } else if (!TextUtils.equals(sharingPageId, pageItemId)) {
                        Log.i(logTag, "onScreenShareStopped current pageItemId is " + sharingPageId + "! just ignore it!");
                        postLogToServer("onScreenShareStopped current pageItemId is " + sharingPageId + "! just ignore it!");
                        return;
                    }
                    stopScreenShareComponent();
                    if (screenShareListener != null) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }
                }
            });
            liveSessionEvents.subscribeEvents();
        }
    }

    /**
     * Fails at once with error 514 when the binder property says a share is already running;
     * otherwise hands off to startShare. The listener is stored even when the start fails.
     */
    public void startScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<Void> result) {
        postLogToServer("startScreenShare listener=" + listener);
        this.screenShareListener = listener;
        this.startCallback = result;
        if (isShareInProgress()) {
            if (null != startCallback) {
                startCallback.onFailed(SessionErrorImp.getError(514));
                startCallback = null;
            }
            postLogToServer("Start screen share failed because another screen share already in progress!");
            Log.e(logTag, "Start screen share failed because another screen share already in progress!");
            return;
        }

        startShare();
    }

    /**
     * The mirror of startScreenShare: joining needs a share already in progress, otherwise it
     * fails with error 515.
     */
    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<Void> result) {
        postLogToServer("joinScreenShare listener=" + listener);
        this.screenShareListener = listener;
        this.startCallback = result;
        if (!isShareInProgress()) {
            if (startCallback != null) {
                startCallback.onFailed(SessionErrorImp.getError(515));
                startCallback = null;
            }
            Log.e(logTag, "Join screen share failed because of no screen share in progress!");
            postLogToServer("Join screen share failed because of no screen share in progress!");
            return;
        }

        joinShare();
    }

    /**
     * <p>
     * to check steps to be taken for screen share!
     * </p>
     */
    private void startShare() {
        postLogToServer("startShare");
        isJoinShare = false;
        // Requests presenter role with the grab flag set, then checks again whether a share is in
        // progress, because that can change while the role request is pending.
        ensurePresenter(true, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if (!isShareInProgress()) {
                    createAndSwitchPage();
                } else {
                    if (startCallback != null) {
                        startCallback.onFailed(SessionErrorImp.getError(514));
                        startCallback = null;
                    }
                    Log.w(logTag, "startShare, Sharing already started");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (startCallback != null) {
                    // Any failure to become presenter reaches the caller as error 516; the
                    // original error code and message only go to the local log.
                    startCallback.onFailed(SessionErrorImp.getError(516));
                    startCallback = null;
                }
                Log.e(logTag, "startShare onError errorCode=" + errorCode + " message=" + errorMessage);
            }
        });
    }

    /**
     * Sends CREATE_AND_START_DESKTOP_SHARING for this binder under a fresh random request id. On
     * success it builds a local page from the returned page_id and passes control to
     * checkScreenShareState; on failure the start callback gets error 517 along with the response
     * text.
     */
    private void createAndSwitchPage() {
        if (sessionInteractor == null) {
            Log.w(logTag, "createAndSwitchPage return for mLiveSessionInteractor is null!");
            return;
        }

        Log.w(logTag, "createAndSwitchPage");
        postLogToServer("createAndSwitchPage");
        JsonRequest request = new JsonRequest("CREATE_AND_START_DESKTOP_SHARING");
        String reqUUID = UUID.randomUUID().toString();
        request.setRequestId(reqUUID);
        request.setObjectId(sessionInteractor.getBinderId());
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {

                if (response.isRequestSuccess()) {
                    // cleanup may have run while the request was in flight; in that case the
                    // response is dropped.
                    if (sessionInteractor == null || binderSdk == null) {
                        return;
                    }
                    sharingPage = new BinderPage();
                    sharingPage.setObjectId(sessionInteractor.getBinderId());
                    String pageId = response.getDatas().stringValueWithKey("page_id");
                    sharingPage.setId(pageId);
                    sharingPageId = sharingPage.getId();

                    checkScreenShareState();
                } else {
                    if (null != startCallback) {
                        startCallback.onFailed(SessionErrorImp.getError(517,
                            response.toString()));
                        startCallback = null;
                    }
                    postLogToServer("createAndSwitchPage failed to start DesktopShare response=" + response);
                }
            }
        });
    }

    /**
     * isJoinShare is set before anything else so that the later OnConnected takes the attendee
     * branch.
     */
    private void joinShare() {
        Log.w(logTag, "joinShare");
        isJoinShare = true;
        if (!initAttendeeView()) {
            if (startCallback != null) {
                startCallback.onFailed(
                    SessionErrorImp.getError(513, "There isn't sharing page!"));
                startCallback = null;
            }
            Log.e(logTag, "joinShare fail to init attendee View");
            return;
        }
        checkScreenShareState();
    }

    /**
     * Only allowed once the engine has connected (componentValid); otherwise it fails with error
     * 260. The callback is stored and completed by whichever teardown path runs.
     */
    @Override
    public void quitShare(ApiCallback<Void> result) {
        Log.w(logTag, "stopShare result=" + result);
        postLogToServer("quitShare");
        if (!componentValid) {
            if (result != null) {
                result.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        quitCallback = result;
        stopScreenShareSession();
    }

    /**
     * Makes this user presenter without the grab flag, then stops the session as presenter so the
     * server-side sharing stops as well. sharingPage is cleared as soon as the role request is
     * issued, before the request completes.
     */
    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        Log.i(logTag, "forceEndShare mComponentValid=" + componentValid);
        postLogToServer("forceEndShare");

        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }

        quitCallback = callback;

        ensurePresenter(false, new Interactor.Callback<Boolean>() {

            @Override
            public void onCompleted(Boolean result) {
                stopScreenShareSession();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (null != callback) {
                    callback.onFailed(SessionErrorImp.getError(516));
                }
            }

        });
        sharingPage = null;
    }

    /**
     * Builds the view from the interactor's current sharing page, not from the local sharingPage.
     * When there is none, the fragment is still returned, with no object or page id set.
     */
    @Override
    public Fragment createScreenShareFragment() {
        postLogToServer("createScreenShareFragment mComponentValid = " + componentValid);
        if (!componentValid) {
            Log.e(logTag, "Component invalid return null fragment!");
            return null;
        }

        SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(false);
        BinderPage page = sessionInteractor.getSharingPage();
        if (page != null) {
            fragment.setObjectId(page.getObjectId());
            fragment.setSharingPageId(page.getId());
        } else {
            Log.e(logTag, "createScreenShareFragment sharing Page is null!");
            postLogToServer("createScreenShareFragment sharing Page is null!");
        }

        return fragment;
    }

    /**
     * Registering the container as data listener makes a live engine refresh its sharing info, so
     * the new view can get the current monitor state without waiting for the next change.
     */
    @Override
    public ViewGroup createScreenShareView(Context context) {
        if (!componentValid) {
            return null;
        }

        ScreenShareContainerView containerView = new ScreenShareContainerView(context);
        setDataEventListener(containerView);
        containerView.restoreScreenShareView();
        return containerView;
    }

    /**
     * With an engine, the list is applied at once and the buffer cleared; without one, the list is
     * kept until startScreenShareConference reapplies it. The join path never reapplies the
     * buffer.
     */
    @Override
    public void setIgnoreViews(List<String> ignoreViewList) {
        postLogToServer("setIgnoreViews views = " + ignoreViewList);
        if (dsEngine != null) {
            dsEngine.setIgnoredViews(ignoreViewList);
            ignoredViews = null;
        } else {
            ignoredViews = ignoreViewList;
        }
    }

    /**
     * Presenter-only. The callback completes as soon as local capture pauses, before any server
     * update. The server is told only on a Started or Resumed to Paused change; for example,
     * pausing while already Paused pauses capture again but sends nothing.
     */
    @Override
    public void pauseShare(boolean sendStateToServer, ApiCallback<Void> callback) {
        Log.w(logTag, "pauseShare callback=" + callback);
        postLogToServer("pauseShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }

        if (!sessionInteractor.isPresenter()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
            return;
        }

        if (dsEngine != null) {
            dsEngine.pauseCapture();
            if (callback != null) {
                callback.onCompleted(null);
            }

            if (sendStateToServer) {
                if (ScreenShareStatus.Started == screenShareStatus ||
                    ScreenShareStatus.Resumed == screenShareStatus) {
                    screenShareStatus = ScreenShareStatus.Paused;
                    sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Paused, null);
                }
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    /**
     * Same rules as pauseShare, but the server is told only on a Paused to Resumed change, so
     * resuming a share that was never paused sends nothing.
     */
    @Override
    public void resumeShare(boolean sendStateToServer, ApiCallback<Void> callback) {
        Log.w(logTag, "resumeShare callback=" + callback);
        postLogToServer("resumeShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }

        if (!sessionInteractor.isPresenter()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(516));
            }
            return;
        }

        if (dsEngine != null) {
            dsEngine.resumeCapture();
            if (callback != null) {
                callback.onCompleted(null);
            }

            if (sendStateToServer) {
                if (ScreenShareStatus.Paused == screenShareStatus) {
                    screenShareStatus = ScreenShareStatus.Resumed;
                    sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Resumed, null);
                }
            }
        } else {
            postLogToServer(SessionErrorImp.getError(261).toString());
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
        }
    }

    public ScreenShareStatus getScreenShareStatus() {
        return screenShareStatus;
    }

    @Override
    public void setScreenShareEventListener(MxScreenShareProvider.MxOnScreenShareEventListener listener) {
        mxScreenShareListener = listener;
    }

    @Override
    public void setDataEventListener(OnDataEventListener listener) {
        dataEventListener = listener;
        if (dsEngine != null) {
            dsEngine.refreshSharingInfo();
        }
    }

    /**
     * Three outcomes. With no engine, the lifecycle listener and quit callback fire at once. With
     * a screen-share page and this user as presenter, the server stop must succeed before the
     * local engine is torn down, and a failure ends the quit callback with error 1. An attendee,
     * or a share with no page, only stops the local engine.
     */
    private void stopScreenShareSession() {
        Log.w(logTag, "stopScreenShareSession()");

        if (dsEngine == null) {
            Log.e(logTag, "stopScreenShareSession(), mDSModel is null");
            postLogToServer("stopScreenShareSession mDSModel is already null!");
            if (lifeCycleListener != null) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }

            if (quitCallback != null) {
                quitCallback.onCompleted(null);
                quitCallback = null;
            }
            return;
        }

        // Uses the interactor's view of the session page, so a page created by another presenter
        // also counts.
        if (isScreenSharePageCreated()) {
            if (sessionInteractor.isPresenter()) {
                if (sessionInteractor == null) {
                    return;
                }

                /**
                 * The screen share page is already created, so the presenter stops sharing it.
                 */
                postLogToServer("stopScreenShareSession there is ScreenShare Page,need deletePage for presenter");
                sessionInteractor.stopScreenSharing(new Interactor.Callback<Void>() {

                    @Override
                    public void onCompleted(Void result) {
                        postLogToServer("Stop screen sharing successfully");
                        sharingPage = null;
                        screenShareStatus = ScreenShareStatus.Stopped;
                        stopScreenShareComponent();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        postLogToServer("stopScreenShareSession fail to stopPageSharing errorCode=" + errorCode + " message=" + errorMessage);
                        if (quitCallback != null) {
                            String errMsg = "Delete screen share page or broadcast screen share stopping status failed!";
                            quitCallback.onFailed(SessionErrorImp.getError(1, errMsg));
                            quitCallback = null;
                        }
                    }
                });
            } else {
                Log.w(logTag, "stopScreenShareSession(), called by Attendee");
                postLogToServer("stopScreenShareSession for attendee, just stop ScreenShare Core");
                stopScreenShareComponent();
            }
        } else {
            postLogToServer("stopScreenShareSession no ScreenShare Page, just stop ScreenShare Core");
            if (dsEngine != null) {
                Log.w(logTag, "stopScreenShareSession(), called by Presenter");
                stopScreenShareComponent();
            }
        }
    }

    /**
     * <p>
     * judge whether screen share page already created
     * </p>
     *
     * @return true: if sharing page has been created/false: if not has not
     * been created
     */
    public boolean isScreenSharePageCreated() {
        if (sessionInteractor == null) {
            return false;
        }
        // Looks the page up twice rather than caching it; both calls read the interactor's current
        // page.
        if (sessionInteractor.getSharingPage() == null) {
            return false;
        }
        return sessionInteractor.getSharingPage().isScreenShare();
    }

    /**
     * Releases the shared engine with this as the sink. On success OnDSEngineStopped is called
     * directly, while dsEngine is still set, because releaseAttendeeBitmap only frees the bitmap
     * when dsEngine is non-null. dsEngine and sharingPage are cleared whether or not the release
     * succeeded.
     */
    protected void stopScreenShareComponent() {
        Log.i(logTag, "stopScreenShareComponent()");
        postLogToServer("stopScreenShareComponent mDSModel=" + dsEngine);
        if (dsEngine == null) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onScreenShareStopped();
                lifeCycleListener = null;
            }
            if (quitCallback != null) {
                quitCallback.onCompleted(null);
                quitCallback = null;
            }
            return;
        }

        boolean iSRelease = DSEngineController.releaseDSEngineInst(this);
        if (!iSRelease) {
            Log.w(logTag, "stopScreenShareComponent(), failed to release DS engine");
            postLogToServer("stopScreenShareComponent failed to release ScreenShare Engine");
        } else {
            OnDSEngineStopped();
        }
        Log.w(logTag, "stopScreenShareComponent() end");
        dsEngine = null;
        sharingPage = null;
    }

    /**
     * Reads the binder's desktop_share_is_in_progress property; it is false once cleanup has
     * cleared the SDK or interactor.
     */
    private boolean isShareInProgress() {
        boolean res = false;

        if (binderSdk != null && sessionInteractor != null) {
            res = binderSdk.getPropertyBoolValue(sessionInteractor.getBinderId(), "", "desktop_share_is_in_progress");
        }
        return res;
    }

    /**
     * Routes a desktop-share page by role: a presenter starts a new conference, and an attendee
     * joins only while the property says a share is running. Any other page type is left alone.
     */
    private void checkScreenShareState() {
        if (sharingPage == null) {
            Log.w(logTag, "checkScreenShareState failed for mDSPage is null");
            return;
        }
        // 80 is the page type of a screen share page
        if (sharingPage.getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
            if (sessionInteractor == null) {
                Log.w(logTag, "checkScreenShareState failed for mLiveSessionInteractor is null");
                return;
            }

            if (sessionInteractor.isPresenter()) {
                startScreenShareConference();
            } else if (isShareInProgress()) {
                joinScreenShareConference();
            }
        }
    }

    /**
     * initDsEngine returns true only for an engine that is not yet initialized, so calling this
     * again while a conference runs does nothing. The proxy is copied field by field from the
     * shared proxy settings only when a proxy host is set; otherwise null is passed.
     */
    private void startScreenShareConference() {
        postLogToServer("startScreenShareConference");
        if (initDsEngine()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = buildDsConfig((SharingPage) null);
            MXNetworkProxy proxy = null;
            if (MXProxyInfoUtil.getInstance().getProxy() != null
                    && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
                proxy = new MXNetworkProxy();
                proxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
                proxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
                proxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
                proxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
                proxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
                proxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
                proxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
                proxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
            }
            dsEngine.StartDS(dsConfInfo, proxy);
            // The buffered list can be applied only now that dsEngine exists; the setIgnoreViews
            // call also clears the buffer.
            if (ignoredViews != null) {
                setIgnoreViews(ignoredViews);
            }
        }
    }

    /**
     * Same setup as startScreenShareConference, but the engine joins an existing conference and no
     * ignore-view list is applied.
     */
    private void joinScreenShareConference() {
        postLogToServer("joinScreenShareConference");
        if (initDsEngine()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = buildDsConfig((SharingPage) null);
            MXNetworkProxy proxy = null;
            if (MXProxyInfoUtil.getInstance().getProxy() != null
                    && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
                proxy = new MXNetworkProxy();
                proxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
                proxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
                proxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
                proxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
                proxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
                proxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
                proxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
                proxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
            }
            dsEngine.JoinDS(dsConfInfo, proxy);
        }
    }

    private DSDefines.MX_DESKTOPSHARINGCONFIG buildDsConfig(SharingPage dsPage) {
        if (binderSdk == null || sessionInteractor == null) {
            return new DSDefines.MX_DESKTOPSHARINGCONFIG();
        }

        final String KEY_SESSION_ID = "sessionid=";
        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = new DSDefines.MX_DESKTOPSHARINGCONFIG();

        String binderId = sessionInteractor.getBinderId();
        String token = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_token");
        String ip = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_ip");
        String domain = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "desktop_share_conf_address");
        String confId = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_id");
        // The port property is read as a long and narrowed to int.
        dsConfInfo.Port = (int) binderSdk.getPropertyLongValue(binderId, "", "desktop_share_conf_port");
        dsConfInfo.DSId = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_id");

        final String url = binderSdk.getPropertyStringValue(binderId, "", "desktop_share_conf_url");

        postLogToServer("DS server url: " + url);

        if (!StringUtils.isEmpty(url)) {
            dsConfInfo.ServerAddr = url;
        } else {
            dsConfInfo.ServerAddr = String.format("wss://%s:%d/ds", TextUtils.isEmpty(domain) ? ip : domain, dsConfInfo.Port);
        }
        dsConfInfo.IsPresenter = sessionInteractor.isPresenter();
        // The token joins the conference id and the conference token after an "MDS " prefix, for
        // example confId "c" and token "t" give "MDS c:t".
        dsConfInfo.Token = "MDS " + confId + ":" + token;
        dsConfInfo.RosterId = KEY_SESSION_ID + sessionInteractor.getMyRoster().getParticipantId();

        return dsConfInfo;
    }

    /**
     * Gets the shared engine instance lazily and installs the sink only when it first obtains it.
     * The return value means "engine present and not yet initialized", which is what tells the
     * caller to start or join.
     */
    private boolean initDsEngine() {
        if (dsEngine == null) {
            dsEngine = DSEngineController.getDSEngineInst();
            if (dsEngine != null) {
                dsEngine.setSink(new DSEngineController.IDSProviderSink() {

                    @Override
                    public void OnMointorShared(DSDefines.MX_MONITOR monitor, int[] initBmpBuf) {
                        postLogToServer("OnMointorShared monitor= " + monitor);
                        initMonitorBitmap(monitor);
                        if (dataEventListener != null) {
                            dataEventListener.onMonitorShared(toMonitor(monitor), initBmpBuf);
                        }
                    }

                    @Override
                    public void OnMonitorUnshared(DSDefines.MX_MONITOR monitor) {
                        postLogToServer("OnMonitorUnshared monitor= " + monitor);
                        if (dataEventListener != null) {
                            dataEventListener.onMonitorUnShared(toMonitor(monitor));
                        }
                    }

                    @Override
                    public void OnMointorUpdatedWithBuf(DSDefines.MX_MONITOR dataDefine, Rect updateRect, int[] pBmpBuf) {
                        // An update can come before any monitor-shared event, for example after a
                        // late join, so the bitmap is allocated here if needed.
                        if (monitorBitmapData == null) {
                            postLogToServer("OnMointorUpdatedWithBuf mMonBmpData= " + monitorBitmapData + "rcUpdated=" + updateRect);
                            initMonitorBitmap(dataDefine);
                        }
                        if (null != dataEventListener) {
                            dataEventListener.onMonitorUpdated(toMonitor(dataDefine), updateRect, pBmpBuf);
                        }
                    }

                    @Override
                    public void OnMouseUpdate(DSDefines.MX_MOUSEINFO mouseInfo) {
                        if (null != dataEventListener && mouseInfo != null) {
                            dataEventListener.onMouseUpdate(toMouseInfo(mouseInfo));
                        }
                    }

                    // Maps engine mouse and cursor structs into the provider's public types,
                    // including the cursor size, hotspot and raw data bits.
                    private MouseInfo toMouseInfo(DSDefines.MX_MOUSEINFO mouseInfo) {
                        MouseInfo mInfo = new MouseInfo();
                        mInfo.mousePos = mouseInfo.mousePoint;
                        mInfo.monitorId = mouseInfo.monitorId;
                        mInfo.cursor = toCursorInfo(mouseInfo.cursorInfo);
                        return mInfo;
                    }

                    private MxScreenShareProvider.CursorInfo toCursorInfo(DSDefines.MX_CURSORINFO cur) {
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
                        Log.w(logTag, "OnDisconnected mLiveSessionInteractor=" + sessionInteractor);
                        postLogToServer("OnDisconnected mLiveSessionInteractor=" + sessionInteractor);
                    }

                    @Override
                    public void OnConnected() {
                        postLogToServer("OnConnected mIsJoinShare=" + isJoinShare + " mTopActivity=" + topActivity);
                        if (!isJoinShare) {
                            Log.i(logTag, "OnConnected, setDesktopShare Status Started");
                            if (sessionInteractor == null) {
                                return;
                            }
                            // Presenter role can move to someone else between the start request
                            // and this connect, so the start fails with error 517 and nothing is
                            // published.
                            if (!sessionInteractor.isPresenter()) {
                                // something wrong, the presenter changed from myself to other one
                                Log.e(logTag, "OnConnected, presenter changed!");
                                if (startCallback != null) {
                                    startCallback.onFailed(SessionErrorImp.getError(517));
                                    startCallback = null;
                                }
                                return;
                            }
                            sessionInteractor.setDesktopShareStatus(ScreenShareStatus.Started, new Interactor.Callback<Void>() {
                                @Override
                                public void onCompleted(Void result) {
                                    postLogToServer("OnConnected setDesktopShareStatus onCompleted");
                                    screenShareStatus = ScreenShareStatus.Started;
                                    componentValid = true;
                                    if (topActivity != null && dsEngine != null) {
                                        dsEngine.startCapture(topActivity.getWindow().getDecorView());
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
                                        startCallback.onFailed(SessionErrorImp.getError(1,
                                            "Publish screen share status failed!"));
                                        startCallback = null;
                                    }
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

                    @Override
                    public void OnProxyFailed() {
                        Log.e(logTag, "OnProxyFailed need set proxy");
                        postLogToServer("OnProxyFailed mStartSharingCallback=" + startCallback);
                        if (startCallback != null) {
                            startCallback.onFailed(SessionErrorImp.getError(3));
                            startCallback = null;
                        } else {
                            stopScreenShareSession();
                            if (screenShareListener != null) {
                                screenShareListener.onScreenShareDisconnected(
                                    ScreenShareProviderImpl.this,
                                    SessionErrorImp.getError(3));
                            }
                        }
                    }

                    @Override
                    public void onDSStopped() {
                        Log.e(logTag, "onDSStopped");
                        postLogToServer("onDSStopped");
                    }
                });
            }
        }

        if (dsEngine != null && !dsEngine.isInited()) {
            return true;
        } else {
            Log.w(logTag, "checkToInitDSModel");
            return false;
        }
    }

    /**
     * Called from stopScreenShareComponent after a successful release. A presenter stops page
     * sharing on the server without waiting for the result, and an attendee frees its frame
     * bitmap; then the lifecycle listener and quit callback each fire once and are cleared.
     */
    @Override
    public void OnDSEngineStopped() {
        Log.w(logTag, "OnDSEngineStopped() mLiveSessionInteractor=" + sessionInteractor);
        postLogToServer("OnDSEngineStopped on ScreenShare Core Stopped mComponentValid=" + componentValid);
        componentValid = false;

        if (null == sessionInteractor) {
            return;
        }

        if (sessionInteractor.isPresenter()) {
            Log.i(logTag, "OnDSEngineStopped(), it is presenter");
            sessionInteractor.stopPageSharing(null);
        } else {
            releaseAttendeeBitmap();
        }
        if (lifeCycleListener != null) {
            lifeCycleListener.onScreenShareStopped();
            lifeCycleListener = null;
        }

        if (quitCallback != null) {
            quitCallback.onCompleted(null);
            quitCallback = null;
        }
        Log.w(logTag, "OnDSEngineStopped() end");
    }

    /**
     * Does nothing until the engine is initialized, since before that there is no sharing info to
     * refresh.
     */
    @Override
    public void refreshSharingInfo() {
        postLogToServer("refreshSharingInfo mDSModel= " + dsEngine);
        if (dsEngine == null) {
            return;
        }
        if (dsEngine.isInited()) {
            dsEngine.refreshSharingInfo();
        }
    }

    /**
     * Returns the same bitmap instance that initMonitorBitmap may recycle when the monitor size
     * changes, so callers should check isRecycled before drawing.
     */
    @Override
    public Bitmap getMonitorBitmap() {
        if (monitorBitmapData == null) {
            Log.e(logTag, "getMonitorBitmap mMonBmpData is null!");
            return null;
        }

        return monitorBitmapData.bmp;
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }

    /**
     * Copies the monitor fields one by one; the rectangle object is shared, not cloned.
     */
    private Monitor toMonitor(DSDefines.MX_MONITOR mx_monitor) {
        Monitor oMonitor = new Monitor();
        oMonitor.id = mx_monitor.MonitorId;
        oMonitor.name = mx_monitor.MonitorName;
        oMonitor.rcMonitor = mx_monitor.rcMonitor;
        oMonitor.bitPixel = mx_monitor.bitsPixel;
        oMonitor.deviceId = mx_monitor.DeviceId;
        oMonitor.deviceName = mx_monitor.DeviceName;
        return oMonitor;
    }

    /**
     * Uses the session's current sharing page as the local page and takes its id, so later stop
     * events match this page.
     */
    private boolean initAttendeeView() {
        if (sessionInteractor == null) {
            return false;
        }
        sharingPage = sessionInteractor.getSharingPage();
        if (sharingPage == null) {
            Log.e(logTag, "initAttendeeView there isn't sharing page!");
            return false;
        }
        if (!TextUtils.equals(sharingPageId, sharingPage.getId())) {
            sharingPageId = sharingPage.getId();
        }
        return true;
    }

    /**
     * Keeps one ARGB_8888 bitmap the size of the shared monitor. If the size is unchanged the
     * bitmap is kept; if it changed, the bitmap is recycled and rebuilt. If it was already
     * recycled, it is dropped and only rebuilt on the next call. Example: a 1920x1080 monitor
     * needs 1920*1080*4 = 8,294,400 bytes.
     */
    private void initMonitorBitmap(DSDefines.MX_MONITOR mon) {
        Monitor newMon = toMonitor(mon);
        if (monitorBitmapData == null) {
            monitorBitmapData = new MonitorBitmapData();
        }
        // On the first call there is no stored monitor, so isSameMonitorSize returns false and the
        // size counts as changed.
        boolean isMonSizeChanged = !isSameMonitorSize(monitorBitmapData.mon, newMon);

        if (monitorBitmapData.bmp != null) {
            if (monitorBitmapData.bmp.isRecycled()) {
                monitorBitmapData.bmp = null;
                System.gc();
                return;
            } else if (isMonSizeChanged) {
                monitorBitmapData.bmp.recycle();
                System.gc();
                // Reallocation goes ahead only if the old bitmap really ended up recycled.
                if (!monitorBitmapData.bmp.isRecycled()) {
                    return;
                }
            } else {
                return;
            }
        }

        Rect rcMontor = mon.rcMonitor;
        if (rcMontor == null) {
            return;
        }

        // A null or zero-sized rectangle leaves no bitmap; so does a failed allocation, which is
        // caught and logged, leaving bmp null for getMonitorBitmap to report.
        if (rcMontor.width() != 0 && rcMontor.height() != 0) {
            monitorBitmapData.mon = toMonitor(mon);
            try {
                monitorBitmapData.bmp = Bitmap
                    .createBitmap(rcMontor.width(), rcMontor.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                postLogToServer("initSSAttendeeBitmap createBitmap out of memory");
            }
        }
    }

    /**
     * Needs dsEngine to be non-null, which is why OnDSEngineStopped runs before
     * stopScreenShareComponent clears the engine.
     */
    private void releaseAttendeeBitmap() {
        postLogToServer("tryReleaseSSAttendeeBitmap");
        if (monitorBitmapData != null && dsEngine != null) {
            if (monitorBitmapData.bmp == null) {
                monitorBitmapData.mon = null;
                return;
            }
            if (monitorBitmapData.bmp.isRecycled()) {
                monitorBitmapData.bmp = null;
                return;
            }
            monitorBitmapData.bmp.recycle();
            monitorBitmapData.bmp = null;
            monitorBitmapData.mon = null;
            System.gc();
        }
    }

    /**
     * Compares width and height only, so moving a monitor is not a size change; for example
     * (0,0,1920,1080) and (1920,0,3840,1080) match. A null monitor on either side counts as
     * different.
     */
    private boolean isSameMonitorSize(Monitor mon1, Monitor mon2) {
        if (mon1 == null || mon2 == null) {
            return false;
        }
        if (mon1.rcMonitor.width() != mon2.rcMonitor.width()) {
            return false;
        }
        if (mon1.rcMonitor.height() != mon2.rcMonitor.height()) {
            return false;
        }

        return true;
    }

    /**
     * If already presenter, the callback completes synchronously with true; otherwise the
     * interactor is asked to make this user presenter, with the grab flag passed through. With no
     * interactor, the callback gets the code and message of error 260.
     */
    private void ensurePresenter(boolean triggerGrabPresenter, Interactor.Callback<Boolean> callback) {
        String functionName = "forceToBePresenter";
        postLogToServer(functionName);
        if (sessionInteractor == null) {
            if (callback != null) {
                callback.onError(
                        SessionErrorImp.getError(260).getErrorCode(),
                        SessionErrorImp.getError(260).getErrorMessage());
            }
            return;
        }
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setPresenterToSelf(triggerGrabPresenter, callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * The reconnect hooks only log; reconnecting does not change the engine or any pending
     * callback.
     */
    @Override
    public void onSessionReconnecting() {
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
