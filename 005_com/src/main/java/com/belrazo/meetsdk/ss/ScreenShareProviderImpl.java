/*
 * Runs screen sharing for a live session on top of a shared desktop-sharing engine. A presenter's
 * startShare asks the server for a sharing page, switches the session to it, then, for a
 * desktop-share page, obtains the engine and calls StartDS; the engine's OnConnected starts
 * capturing the given view, publishes Started and completes the start callback. joinShare takes
 * the page from the session and calls JoinDS instead. stopShare publishes Stopped and deletes the
 * page for a presenter or host, then releases the engine, which completes the stop callback. The
 * engine, the page and the pending callbacks live in fields shared by these asynchronous steps.
 */
package com.belrazo.meetsdk.ss;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.dsjava.DSEngineController;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SharingPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.util.List;
import java.util.UUID;

/**
 * @exclude
 */
public class ScreenShareProviderImpl implements MxScreenShareProvider, DSEngineController.IDSEngineReleaseSink{
    private static final String TAG = ScreenShareProviderImpl.class.getSimpleName();
    private MxBinderSdk mBinderSdk;
    private LiveSessionInteractor mLiveSessionInteractor;
    /**
     * Page id taken from the START_DESKTOP_SHARING response and used to switch the session to that
     * page.
     */
    private String mScreenSharePageId;
    /**
     * Page the share is bound to: built locally by the presenter after page creation, or taken
     * from the session on join, and set to null on stop. checkScreenShareState and
     * setDesktopShareStatus dereference it, so it must be set before they run.
     */
    private BinderPage mDSPage;

    private OnScreenShareEventListener mEventListener;
    private OnDataEventListener mOnDataEventListener;

    /**
     * Completed in OnConnected, failed in OnDisconnected or OnProxyFailed, or completed in checkScreenShareState when no conference is started, and cleared once completed.
     */
    private ApiCallback<Void> mStartSharingCallback;

    /**
     * Set by stopShare, then answered either with a failure when no engine exists or by
     * OnDSEngineStopped after a successful release, and cleared in both cases.
     */
    private ApiCallback<Void> mStopSharingCallback;

    // Share controller
    private DSEngineController mDSModel;
    /**
     * Copy of the DSId put into the last config built by getScreenShareConfInfo.
     */
    private String mDsPageId;
    /**
     * Last state published through setDesktopShareStatus; null until the first publish and
     * returned as is by getScreenShareState.
     */
    private ScreenShareState mScreenShareState;
    private Context mAppContext;
    protected View mSharedView; // Shared view container

    /**
     * Only stores the dependencies; no engine is obtained and no request is sent until startShare
     * or joinShare.
     */
    public ScreenShareProviderImpl(Context context, MxBinderSdk sdk, LiveSessionInteractor liveSessionInteractor){
        this.mAppContext = context;
        mBinderSdk = sdk;
        mLiveSessionInteractor = liveSessionInteractor;
    }

    @Override
    public void init(){

    }


    // Will create Desktop Sharing page before startSharing
    @Override
    public void startShare(View androidView, ApiCallback<Void> result){
        // A caller that is not presenter, or passes no view, gets an error log and result is not
        // called.
        if(!mLiveSessionInteractor.isPresenter() || null == androidView) {
            Log.e(TAG, "startShare, Not presenter or targetView=null failed to start share");
            return;
        }
        // Kept for OnConnected, which hands this view to startCapture once the engine connects.
        mSharedView = androidView;
        // Stored in a field because page creation, the page switch and the engine connection all
        // answer it later from their own callbacks.
        mStartSharingCallback = result;
        // Has started shareing
        if(!isShareInProgress()){
            // The rest of the start continues in the response listener of this request.
            createDesktopSharePage();
        }else{
            // The server property says a share is already running, so the start is reported as
            // done without creating a page.
            result.onCompleted(null);
            Log.w(TAG, "startShare, Sharing already started");
        }

    }

    @Override
    public void joinShare(ApiCallback<Void> result) {
        // An engine that already reports itself initialized means this side has joined, so nothing
        // more is done.
        if(isSSInitied()){
            result.onCompleted(null);
            return;
        }

        // The page comes from the session rather than from a new page request.
        mDSPage = mLiveSessionInteractor.getSharingPage();
        if(null == mDSPage || !isShareInProgress()){
            result.onFailed(SessionErrorImp.getError(0, "No screen share in progress"));
            return;
        }
        // result completes right after checkScreenShareState returns, before any connection; later
        // engine events reach the listeners instead.
        checkScreenShareState();
        result.onCompleted(null);
    }

    @Override
    public void updateTargetView(View newTargetView) {
        // Before an engine exists the new view is not passed anywhere.
        if(null != mDSModel){
            mDSModel.onViewChanged(newTargetView);
        }
    }

    @Override
    public ViewGroup getRemoteScreenView() {
        return null;
    }

    @Override
    public void stopShare(final ApiCallback<Void> result){
        // Stored first because stopScreenShareSession answers it either directly or through
        // OnDSEngineStopped.
        mStopSharingCallback = result;
        stopScreenShareSession();
    }

    @Override
    public void setIgnoreViews(List<String> viewTagList){
        // The ignore list only reaches an engine that already exists.
        if(null != mDSModel){
            mDSModel.setIgnoredViews(viewTagList);
        }
    }

    @Override
    public void pauseShare(ApiCallback<Void> result) {
    }

    @Override
    public void resumeShare(ApiCallback<Void> result) {

    }

    @Override
    public ScreenShareState getScreenShareState() {
        return mScreenShareState;
    }

    @Override
    public void setScreenShareEventListener(OnScreenShareEventListener listener){
        mEventListener = listener;
    }

    /**
     * Set Data Share event listener
     *
     * @param listener
     */
    @Override
    public void setDataEventListener(OnDataEventListener listener){
        // The listener is set before refreshSharingInfo is called, so any sink callback raised
        // during the refresh forwards to the new listener.
        mOnDataEventListener = listener;
        if(mDSModel != null) {
            mDSModel.refreshSharingInfo();
        }
    }

    /**
     * Sends START_DESKTOP_SHARING for the session's binder with a random request id; on failure
     * the server's code and text go to both the event listener and the pending start callback.
     */
    private void createDesktopSharePage() {
        JsonRequest request = new JsonRequest("START_DESKTOP_SHARING");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    onScreenSharePageCreated(response);
                } else {
                    if(null != mEventListener){
                        mEventListener.onScreenShareFailed(response.getErrorCode(), response.getErrorDescription());
                    }

                    if(null != mStartSharingCallback){
                        mStartSharingCallback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    }
                }

            }
        });
    }

    /**
     * Builds the page locally from the page_id in the response data, then switches the session to
     * it; the share only moves on once the switch succeeds.
     */
    private void onScreenSharePageCreated(JsonResponse response) {
        this.mScreenSharePageId = response.getDatas().stringValueWithKey("page_id");
        mDSPage = new BinderPage();
        mDSPage.setObjectId(mLiveSessionInteractor.getBinderId());
        mDSPage.setId(mScreenSharePageId);
        mLiveSessionInteractor.switchToPage(this.mScreenSharePageId, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                ScreenShareProviderImpl.this.onSwitchToScreenSharePage();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Run before the failure reports; if no engine exists yet it only answers a
                // pending stop callback and returns.
                ScreenShareProviderImpl.this.stopScreenShareSession();

                if(null != mEventListener){
                    mEventListener.onScreenShareFailed(0, "Switch page failed");
                }

                if(null != mStartSharingCallback){
                    mStartSharingCallback.onFailed(SessionErrorImp.getError(0, "Switch page failed"));
                }
            }
        });
    }

    /**
     * Reached only after the session shows the new page, so the engine is started against the page
     * it will share.
     */
    private void onSwitchToScreenSharePage() {
        checkScreenShareState();
    }

    private void stopScreenShareSession(){
        Log.d(TAG, "stopScreenShareSession()");
        // Without an engine there is nothing to release; a pending stop callback gets "Screen
        // share not started" and is cleared.
        if(mDSModel == null){
            Log.e(TAG, "stopScreenShareSession(), mDSModel is null");
            if(null != mStopSharingCallback){
                mStopSharingCallback.onFailed(SessionErrorImp.getError(0, "Screen share not started"));
                mStopSharingCallback = null;
            }
            return;
        }

        // A presenter checks its own mDSPage, anyone else asks the session whether a sharing page
        // exists.
        if (isScreenSharePageCreated()) {
            // The presenter or host publishes Stopped, deletes the page and releases the engine.
            if (mLiveSessionInteractor.isPresenter() || mLiveSessionInteractor.isHost()) {
                // Order matters: setDesktopShareStatus reads mDSPage.getId(), so Stopped is
                // published before mDSPage is cleared.
                setDesktopShareStatus(ScreenShareState.Stopped);
                // Passed a null callback, so the outcome of the delete is not observed here.
                mLiveSessionInteractor.deletePage(mDSPage, null);
                mDSPage = null;
                stopScreenShareComponent();
            }else{
                Log.d(TAG, "stopScreenShareSession(), called by Attendee");
                stopScreenShareComponent();
            }
        } else if(mDSModel != null){
            // Reached when no page is seen but an engine exists; the engine is still released.
            Log.d(TAG, "stopScreenShareSession(), called by Presenter");
            stopScreenShareComponent();
        }
    }


    /**
     * Decides whether a sharing page exists, with the source depending on the caller's role.
     */
    public boolean isScreenSharePageCreated() {
        if (mLiveSessionInteractor.isPresenter()) {
            return mDSPage != null;
        } else {
            return mLiveSessionInteractor.hasDSPage();
        }
    }


    /**
     * Releases the shared engine for this sink; on success OnDSEngineStopped is called right here.
     * When the release fails, that call is skipped and mStopSharingCallback stays set.
     */
    protected void stopScreenShareComponent() {
        Log.d(TAG, "stopScreenShareComponent()");
        if(mDSModel == null) {
            return;
        }
        if (!DSEngineController.releaseDSEngineInst(this)) {
            Log.d(TAG, "stopScreenShareComponent(), failed to release DS engine");
        } else {
            OnDSEngineStopped();
        }
        Log.d(TAG, "stopScreenShareComponent() end");

        // Cleared whether or not the release succeeded, so a later start obtains the engine again.
        mDSModel = null;
        mDSPage = null;
    }

    /**
     * Reads the server-side flag of the session's binder; startShare and joinShare both rely on
     * it.
     */
    private boolean isShareInProgress() {
        return mBinderSdk.getPropertyBoolValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_is_in_progress");
    }

    private int getShareStatus() {
        return mBinderSdk.getPropertyIntValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_status");
    }

    /**
     * mDSPage must be set here: joinShare checks it for null and onScreenSharePageCreated builds
     * it before switching pages.
     */
    private void checkScreenShareState(){
        // Only a page of type 80 starts or joins a conference. The presenter starts. Others join
        // only while the server reports sharing in progress. The start callback completes here only
        // when no conference is started.
        boolean confStarted = false;
        if(mDSPage.getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) {
            if(mLiveSessionInteractor.isPresenter()) {
                confStarted = startScreenShareConference();
            } else if(isShareInProgress()) {
                confStarted = joinScreenShareConference();
            }
        }

        // When confStarted is true the start callback is left for OnConnected or OnDisconnected to
        // answer.
        if(!confStarted && mStartSharingCallback != null){
            mStartSharingCallback.onCompleted(null);
            mStartSharingCallback = null;
        }
    }

    /**
     * True when checkToInitDSModel yields an engine that is not yet initialized and StartDS has
     * been called with the config read from binder properties; false means no engine call was
     * made.
     */
    private boolean startScreenShareConference() {
        if(checkToInitDSModel()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = getScreenShareConfInfo(null);
            mDSModel.StartDS(dsConfInfo,null);
            return true;
        }
        return false;
    }

    /**
     * Same as startScreenShareConference but calls JoinDS, used for a participant who is not the
     * presenter.
     */
    private boolean joinScreenShareConference() {
        if(checkToInitDSModel()) {
            DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = getScreenShareConfInfo(null);
            mDSModel.JoinDS(dsConfInfo, null);
            return true;
        }
        return false;
    }

    /**
     * Builds the engine config from properties of the session's binder plus the caller's role and
     * roster id.
     */
    private DSDefines.MX_DESKTOPSHARINGCONFIG getScreenShareConfInfo(SharingPage page){
        final String KEY_SESSION_ID = "sessionid=";
        DSDefines.MX_DESKTOPSHARINGCONFIG dsConfInfo = new DSDefines.MX_DESKTOPSHARINGCONFIG();
        String confToken = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_token");
        String serverIp = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_ip");
        String dsConfId = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_id");
        // The long property is cast to int, keeping its low 32 bits.
        dsConfInfo.Port = (int) mBinderSdk.getPropertyLongValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_conf_port");
        dsConfInfo.DSId = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "desktop_share_id");
        dsConfInfo.ServerAddr = String.format("wss://%s:%d/ds", serverIp, dsConfInfo.Port);
        dsConfInfo.IsPresenter = mLiveSessionInteractor.isPresenter();
        // With conf id "c1" and token "t9" this yields "MDS c1:t9".
        dsConfInfo.Token = "MDS " + dsConfId + ":" + confToken;
        // With participant id "u42" this yields "sessionid=u42".
        dsConfInfo.RosterId = KEY_SESSION_ID + mLiveSessionInteractor.getMyRoster().getParticipantId();
        mDsPageId = dsConfInfo.DSId;
        return dsConfInfo;
    }

    /**
     * Obtains the engine instance once and installs the sink that turns engine events into
     * listener and callback calls. Returns true only when an engine exists and is not yet
     * initialized; no engine, or one already initialized, gives false.
     */
    private boolean checkToInitDSModel(){
        if(mDSModel == null) {
            // May be null, in which case no sink is set and the method returns false.
            mDSModel = DSEngineController.getDSEngineInst();
            if (mDSModel != null) {
                mDSModel.setSink(new DSEngineController.IDSProviderSink() {
                    @Override
                    public void OnMointorShared(DSDefines.MX_MONITOR mx_monitor, int[] pMonitorBuf) {
                        if(null != mOnDataEventListener){
                            mOnDataEventListener.onMonitorShared(toMointor(mx_monitor), pMonitorBuf);
                        }
                    }

                    @Override
                    public void OnMonitorUnshared(DSDefines.MX_MONITOR mx_monitor) {
                        if(null != mOnDataEventListener){
                            mOnDataEventListener.onMonitorUnShared(toMointor(mx_monitor));
                        }
                    }

                    @Override
                    public void OnMointorUpdatedWithBuf(DSDefines.MX_MONITOR mx_monitor, Rect rcUpdated, int[] pMonitorBuf) {
                        if(null != mOnDataEventListener){
                            mOnDataEventListener.onMonitorUpdated(toMointor(mx_monitor), rcUpdated, pMonitorBuf);
                        }
                    }

                    @Override
                    public void OnMouseUpdate(DSDefines.MX_MOUSEINFO mx_mouseinfo) {
                        if(null != mOnDataEventListener){
                            mOnDataEventListener.onMouseUpdate(new MouseInfo());
                        }
                    }

                    @Override
                    public void OnDisconnected() {
                        // A start that never connects is answered here, as OnConnected answers one that does.
                        if(mStartSharingCallback != null){
                            mStartSharingCallback.onFailed(SessionErrorImp.getError(0, "Screen share connect failed"));
                            mStartSharingCallback = null;
                        }
                    }

                    @Override
                    public void OnProxyFailed() {
                        // A proxy failure is handled the same as a disconnect.
                        OnDisconnected();
                    }

                    @Override
                    public void OnConnected() {
                        // Only the presenter captures and publishes Started; any other participant
                        // just completes the callback and notifies the listener.
                        boolean isPresenter = mLiveSessionInteractor.isPresenter();
                        if(isPresenter){
                            Log.d(TAG, "OnConnected, setDesktopShare Status Started");
                            // Uses the view saved by startShare; the following status publish
                            // reads mDSPage.
                            mDSModel.startCapture(mSharedView);
                            setDesktopShareStatus(ScreenShareProvider.ScreenShareState.Started);
                        }
                        if(mStartSharingCallback != null){
                            mStartSharingCallback.onCompleted(null);
                            mStartSharingCallback = null;
                        }

                        if(null != mEventListener){
                            mEventListener.onScreenShareStarted(ScreenShareProviderImpl.this);
                        }
                    }
                });
            }
        }

        if(mDSModel != null && !mDSModel.isInited()){
            return true;
        }
        Log.w(TAG, "checkToInitDSModel");
        return false;
    }

    /**
     * mScreenShareState is updated before SET_DESKTOP_SHARING_STATE is sent and regardless of the
     * response.
     */
    private void setDesktopShareStatus(ScreenShareState state) {
        mScreenShareState = state;
        JsonRequest request = new JsonRequest("SET_DESKTOP_SHARING_STATE");
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        // Needs mDSPage non-null; both callers publish while the page is still held.
        request.addDataItem("page_id", mDSPage.getId());
        request.addDataItem("state", mScreenShareState.getValue());
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                }
            }
        });
    }


    // IDSEngineReleaseSink ------------------------------
    @Override
    public void OnDSEngineStopped() {
        // Called by stopScreenShareComponent after a successful release and declared by
        // IDSEngineReleaseSink; completes and clears any pending stop callback.
        Log.d(TAG, "OnDSEngineStopped()");
        if (mLiveSessionInteractor.isPresenter()) {
            Log.d(TAG, "OnDSEngineStopped(), it is presenter");
        }
        if (null != mStopSharingCallback) {
            mStopSharingCallback.onCompleted(null);
            mStopSharingCallback = null;
        }
        Log.d(TAG, "OnDSEngineStopped() end");
    }

    /**
     * @hide
     */
    @Override
    public void showPage(BinderPage page) {

    }

    /**
     * True only for an existing engine that reports itself initialized; joinShare uses it to skip
     * a second join, while checkToInitDSModel needs the opposite.
     */
    private boolean isSSInitied(){
        if(null != mDSModel && mDSModel.isInited()){
            return true;
        }
        return false;
    }
    /**
     * Copies the engine's monitor fields into the Monitor type given to the data listener;
     * rcMonitor is the same Rect object, not a copy.
     */
    private Monitor toMointor(DSDefines.MX_MONITOR mx_monitor){
        Monitor oMonitor = new Monitor();
        oMonitor.id = mx_monitor.MonitorId;
        oMonitor.name = mx_monitor.MonitorName;
        oMonitor.rcMonitor = mx_monitor.rcMonitor;
        oMonitor.bitPixel = mx_monitor.bitsPixel;
        oMonitor.deviceId = mx_monitor.DeviceId;
        oMonitor.deviceName = mx_monitor.DeviceName;
        return oMonitor;
    }
}
