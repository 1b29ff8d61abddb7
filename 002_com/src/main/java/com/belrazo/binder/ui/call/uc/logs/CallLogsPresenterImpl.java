/*
 * Shows the current user's completed call logs in a CallLogsView and starts PBX calls from them.
 * initialize builds a call-log interactor for the current user and registers for profile callbacks
 * and the event bus. retry re-reads SIP registration and, through refreshView, shows a
 * configuration or retry state or loads the logs. Logs arrive either as a whole list through
 * loadCallLogs' callback or as created, updated and deleted batches. All of them are merged into
 * callsById by call id, so one Call object per id is reused across batches. Every view call is
 * guarded, because the view is null between onViewDestroy and onViewCreate; cleanup undoes
 * initialize's registrations.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractorImpl;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.call.uc.SipConfig;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallPeerHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CallLogsPresenterImpl implements MyProfileInteractor.OnMyProfileCallback, UserCallLogsInteractor.OnUserCallLogCallback, CallLogsPresenter {
    private final static String TAG = CallLogsPresenterImpl.class.getSimpleName();

    /**
     * Cache of shown calls keyed by call id, and also the lock that serializes the batch
     * callbacks, full-list handling and removal, so the view always receives the same Call
     * instance for a given id.
     */
    private Map<String, Call> callsById = new HashMap<>();

    private CallLogsView view;

    private UserCallLogsInteractor callLogsInteractor;

    /**
     * Set once subscribeCallLogs has been issued, so later loads only retrieve the list instead of
     * subscribing again; cleanup resets it.
     */
    private boolean isSubscribed;

    /**
     * Snapshot of SIP registration taken in initialize and retry; processNoCallLogs uses it to
     * choose between the blank and the no-call-logs state.
     */
    private boolean pbxConnected;

    @Override
    public void onProfileUpdated() {
        if (view != null) {
            view.showVoiceMail(hasVoiceMail());
            if (hasVoiceMail()) {
                view.setVoiceMailCount(MyProfileInteractorImpl.getInstance().getUnreadVoiceMailCount());
            }
        }
    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onUserOrgUpdated() {

    }

    public void onTagUpdated(MxTag tag) {

    }

    @Override
    public void onMeetRoomUpdated(BinderObject binder) {

    }

    @Override
    public void onUserUpgrading() {

    }

    @Override
    public void onUserUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {

    }

    @Override
    public void initialize(Void arg) {
        // With no current user no interactor is created, so later loads go straight to
        // processNoCallLogs; the registrations below must be undone by cleanup.
        UserObject user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (user != null) {
            callLogsInteractor = new UserCallLogsInteractorImpl();
            callLogsInteractor.init(user, this);
        }
        pbxConnected = MyProfileInteractorImpl.getInstance().isSipRegistered();
        MyProfileInteractorImpl.getInstance().addMyProfileCallback(this);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onUserCallLogsCreated(List<UserCallLog> callLogs) {
        synchronized (callsById) {
            // Keeps only completed logs that are not peer-user logs, reusing a cached Call when
            // the id is known; the view is told about this batch only, not the whole cache.
            if (view == null || callLogs == null) {
                return;
            }
            List<Call> calls = new ArrayList<>();
            for (UserCallLog log : callLogs) {
                if (log.isCallCompleted() && !isPeerUserLog(log)) {
                    Call call = callsById.get(log.getCallId());
                    if (call == null) {
                        call = new Call(log);
                        callsById.put(log.getCallId(), call);
                    }
                    calls.add(call);
                }
            }
            view.notifyItemsAdded(calls);
        }
    }

    @Override
    public void onUserCallLogsUpdated(List<UserCallLog> callLogs) {
        synchronized (callsById) {
            // Same filter as creation; an update for an id that is not cached yet is also added to
            // the cache here.
            if (view == null || callLogs == null) {
                return;
            }
            List<Call> calls = new ArrayList<>();
            for (UserCallLog log : callLogs) {
                if (log.isCallCompleted() && !isPeerUserLog(log)) {
                    Call call = callsById.get(log.getCallId());
                    if (call == null) {
                        call = new Call(log);
                        callsById.put(log.getCallId(), call);
                    }
                    calls.add(call);
                }
            }
            view.notifyItemsUpdated(calls);
        }
    }

    @Override
    public void onUserCallLogsDeleted(List<UserCallLog> callLogs) {
        synchronized (callsById) {
            // Removal goes by call id alone, without the completion filter, and ids not in the
            // cache are skipped; when the last cached call goes, the empty state is shown.
            if (view == null || callLogs == null) {
                return;
            }
            List<Call> calls = new ArrayList<>();
            for (UserCallLog log : callLogs) {
                Call call = callsById.remove(log.getCallId());
                if (call != null) {
                    calls.add(call);
                }
            }
            view.notifyItemsRemoved(calls);
            if (callsById.isEmpty()) {
                processNoCallLogs();
            }
        }
    }

    private void loadCallLogs() {
        Log.i(TAG, "loadCallLogs: mIsSubscribed={}", isSubscribed);
        // The cache is cleared first so the incoming full list replaces what was shown. Both
        // callback paths route onCompleted through onResponse to handleCallLogsResponse, and
        // errors are only logged, leaving the view unchanged.
        callsById.clear();
        if (callLogsInteractor == null) {
            processNoCallLogs();
            return;
        }
        if (!isSubscribed) {
            callLogsInteractor.subscribeCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                public void onResponse(List<UserCallLog> response) {
                    CallLogsPresenterImpl.this.handleCallLogsResponse(response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeCallLogs: errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onCompleted(List<UserCallLog> response) {
                    onResponse(response);
                }
            });
            isSubscribed = true;
        } else {
            callLogsInteractor.retrieveCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                public void onResponse(List<UserCallLog> response) {
                    CallLogsPresenterImpl.this.handleCallLogsResponse(response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveCallLogs: errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onCompleted(List<UserCallLog> response) {
                    onResponse(response);
                }
            });
        }
    }

    private void handleCallLogsResponse(List<UserCallLog> response) {
        Log.i(TAG, "handleCallLogsResponse");
        // The whole cache is shown, not just the response. If every log is filtered out, for
        // example all incomplete, the empty state appears even though the response was not empty.
        if (response == null || response.isEmpty()) {
            processNoCallLogs();
        } else {
            synchronized (callsById) {
                for (UserCallLog log : response) {
                    if (log.isCallCompleted() && !isPeerUserLog(log)) {
                        Call call = callsById.get(log.getCallId());
                        if (call == null) {
                            call = new Call(log);
                            callsById.put(log.getCallId(), call);
                        }
                    }
                }
                if (callsById.isEmpty()) {
                    processNoCallLogs();
                } else {
                    if (view != null) {
                        view.showCallLogs(new ArrayList<>(callsById.values()));
                    }
                }
            }
        }
    }

    private void processNoCallLogs() {
        // When the PBX is registered the list area is left blank; otherwise the no-call-logs
        // message is shown. Voicemail visibility is refreshed in both cases.
        if (pbxConnected) {
            if (view != null) {
                view.showBlank();
            }
        } else {
            if (view != null) {
                view.showNoCallLogs();
            }
        }
        Log.i(TAG, "processNoCallLogs: mIsVoiceMailConfigured={}", hasVoiceMail());
        if (view != null) {
            view.showVoiceMail(hasVoiceMail());
        }
    }

    @Override
    public void cleanup() {
        // Resetting isSubscribed makes the next load after a fresh initialize subscribe again
        // rather than retrieve.
        BusProvider.getInstance().unregister(this);
        MyProfileInteractorImpl.getInstance().removeMyProfileCallback(this);
        if (callLogsInteractor != null) {
            callLogsInteractor.cleanup();
            callLogsInteractor = null;
        }
        isSubscribed = false;
    }

    @Override
    public void onViewCreate(CallLogsView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void removeCallLog(Call call) {
        // Asks the interactor to delete the given call, then again for each cached call that
        // isSameCall matches. The cache itself is not touched here; entries leave it through
        // onUserCallLogsDeleted.
        if (callLogsInteractor != null) {
            callLogsInteractor.deleteCallLog(CallPeerHelper.toUserCallLog(call), null);
        }
        synchronized (callsById) {
            Set<String> ids = callsById.keySet();
            for (String id : ids) {
                Call c = callsById.get(id);
                if (c != null && c.isSameCall(call)) {
                    if (callLogsInteractor != null) {
                        callLogsInteractor.deleteCallLog(CallPeerHelper.toUserCallLog(c), null);
                    }
                }
            }
        }
    }

    @Override
    public void removeAllCallLogs() {
        // The local cache is cleared before the interactor's logs, and the empty state is shown
        // right away without waiting for deletion callbacks.
        synchronized (callsById) {
            callsById.clear();
        }
        if (callLogsInteractor != null) {
            callLogsInteractor.clearLogs();
        }

        /**
         * 清空后立即更新UI状态
         */
        processNoCallLogs();
    }

    @Override
    public void makeCall(Call call) {
        if (call == null) {
            Log.w(TAG, "makeCall: no call object");
            return;
        }

        final String peerUserId = call.getPeerUserId();
        final String number = call.getSipUserName();

        Log.i(TAG, "makeCall: peerUserId={}", peerUserId);
        Log.i(TAG, "makeCall: number={}", number);

        final User contact;
        if (!StringUtils.isEmpty(peerUserId)) {
            contact = CallManager.getInstance().getUserByUserId(peerUserId);
        } else {
            contact = CallManager.getInstance().getUserByPhoneNum(number);
        }

        Log.i(TAG, "makeCall: contact={}", contact);

        if (!StringUtils.isEmpty(peerUserId) && TextUtils.isEmpty(number)) {
            if (view != null) {
                view.showProgress();
            }
            // On success the session is handed to PBXCallManager before navigating. The progress
            // shown above is hidden on both success and error, and onCompleted is routed through
            // onResponse.
            LiveMeetManager.getInst().startPBXCall(contact, null, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession result) {
                    onResponse(result);
                }

                public void onResponse(CallSession result) {
                    PBXCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        view.navigateToPBXCall(contact);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showCallFailedAlert();
                        view.hideProgress();
                    }
                }
            });
        } else if (!StringUtils.isEmpty(number)) {
            if (view != null) {
                view.showProgress();
            }
            LiveMeetManager.getInst().startPBXCall(null, number, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession result) {
                    onResponse(result);
                }

                public void onResponse(CallSession result) {
                    PBXCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        view.navigateToPBXCall(number);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showCallFailedAlert();
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.w(TAG, "makeCall: call failed!");
        }
    }

    @Override
    public void leaveVoiceMessage() {
        if (view != null) {
            SipConfig config = SipConfig.build(MyProfileInteractorImpl.getInstance().getSIPConfiguration());
            Log.i(TAG, "leaveVoiceMessage: config={}", config);
            if (config != null && !StringUtils.isEmpty(config.getSipVoiceMail())) {
                view.navigateToPBXCall(config.getSipVoiceMail());
            }
        }
    }

    @Override
    public void retry() {
        // The log shows the previous registration state, before it is re-read below.
        Log.i(TAG, "retry: mIsPBXConnected={}", pbxConnected);
        pbxConnected = MyProfileInteractorImpl.getInstance().isSipRegistered();
        refreshView();
    }

    private void refreshView() {
        // The checks run in order: a missing SIP configuration shows the no-UC screen, an
        // unregistered PBX shows retry, and only otherwise are voicemail and call logs loaded.
        if (view == null) {
            return;
        }
        if (!MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            Log.w(TAG, "refreshView: no sip configuration!");
            view.showNoUCConfiguration();
        } else if (!pbxConnected) {
            Log.w(TAG, "refreshView: failed to connect PBX!");
            view.showRetry();
        } else {
            Log.i(TAG, "refreshView: show call logs");
            view.showVoiceMail(hasVoiceMail());
            if (hasVoiceMail()) {
                view.setVoiceMailCount(MyProfileInteractorImpl.getInstance().getUnreadVoiceMailCount());
            }
            loadCallLogs();
        }
    }

    private boolean isPeerUserLog(UserCallLog log) {
        // A peer user id with no peer SIP address marks a log to exclude; for example, id "u1"
        // with an empty address is excluded, while id "u1" with an address is kept.
        return !StringUtils.isEmpty(log.getPeerUserId()) && StringUtils.isEmpty(log.getPeerSipAddress());
    }

    private boolean hasVoiceMail() {
        // Both conditions are required, so configured voicemail with no unread messages hides the
        // voicemail entry.
        return MyProfileInteractorImpl.getInstance().isSIPVoiceMailConfigured() && MyProfileInteractorImpl.getInstance().hasUnreadVoiceMail();
    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
