/*
 * Shows the signed-in user's call history by taking call-log records from an interactor, keeping
 * one Call per call id in a shared map, and sending either full lists or add, update and remove
 * batches to the attached view. initialize must run first, since it creates the interactor and
 * reads the SIP registration flag. retry then re-reads that flag and, when SIP is configured and
 * registered, loads the logs: the first load subscribes and later loads plainly retrieve. Only
 * completed calls are kept, and a log with a peer user id but an empty SIP address is dropped.
 * When nothing is left, the empty state shown depends on whether SIP is registered.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractorImpl;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call2.CallManager;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CallLogsPresenterImpl implements UserCallLogsInteractor.OnUserCallLogCallback,
        CallLogsPresenter {
    private static final String logTag = CallLogsPresenterImpl.class.getSimpleName();

    private CallLogsView view;

    /**
     * Keyed by call id, so repeated callbacks for one call reuse the same Call object and the view
     * can match items across batches. Every callback path locks on this map.
     */
    private Map<String, Call> callsById = new HashMap<>();

    /**
     * Set once the subscribe request has been sent and reset in cleanup, so a load after cleanup
     * subscribes again.
     */
    private boolean subscribed;
    /**
     * Snapshot taken in initialize and retry. It decides both whether logs are loaded at all and
     * which empty state is shown.
     */
    private boolean sipRegistered;

    private UserCallLogsInteractor callLogsInteractor;

    /**
     * The interactor is created only when a current user exists. Registering on the bus pairs with
     * the unregister in cleanup.
     */
    @Override
    public void initialize(Void arg) {
        final UserObject user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (user != null) {
            callLogsInteractor = new UserCallLogsInteractorImpl();
            callLogsInteractor.init(user, this);
        }
        sipRegistered = MyProfileInteractorImpl.getInstance().isSipRegistered();
        BusProvider.getInstance().register(this);
    }

    /**
     * Cached Call objects are reused and sent again as added items. With no view attached, the
     * whole batch is dropped and the cache stays unchanged.
     */
    @Override
    public void onUserCallLogsCreated(List<UserCallLog> logs) {
        synchronized (callsById) {
            if (view != null && logs != null) {
                List<Call> newItems = new ArrayList<>();
                for (UserCallLog log : logs) {
                    // skip incomplete calls and calls with a peer user but no SIP address
                    if (log.isCallCompleted() && !isSipAddressMissing(log)) {
                        Call call = callsById.get(log.getCallId());
                        if (call == null) {
                            call = new Call(log);
                            callsById.put(log.getCallId(), call);
                        }
                        newItems.add(call);
                    }
                }
                view.notifyItemsAdded(newItems);
            }
        }
    }

    /**
     * Uses the same filter as the created batch. A log for an id not yet cached is inserted and
     * reported as an update, not as an add.
     */
    @Override
    public void onUserCallLogsUpdated(List<UserCallLog> logs) {
        synchronized (callsById) {
            if (view != null && logs != null) {
                List<Call> updateItems = new ArrayList<>();
                for (UserCallLog log : logs) {
                    // skip incomplete calls and calls with a peer user but no SIP address
                    if (log.isCallCompleted() && !isSipAddressMissing(log)) {
                        Call call = callsById.get(log.getCallId());
                        if (call == null) {
                            call = new Call(log);
                            callsById.put(log.getCallId(), call);
                        }
                        updateItems.add(call);
                    }
                }
                view.notifyItemsUpdated(updateItems);
            }
        }
    }

    /**
     * Deletions skip the completion filter, and ids missing from the cache are ignored. Example:
     * deleting ids A and Z with only A cached reports just A. If the cache is then empty, the
     * empty state is shown after the removal notice.
     */
    @Override
    public void onUserCallLogsDeleted(List<UserCallLog> logs) {
        synchronized (callsById) {
            if (view != null && logs != null) {
                List<Call> deleteItems = new ArrayList<>();
                for (UserCallLog log : logs) {
                    Call call = callsById.remove(log.getCallId());
                    if (call != null) {
                        deleteItems.add(call);
                    }
                }
                view.notifyItemsRemoved(deleteItems);
                if (callsById.isEmpty()) {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * The cache is cleared first so the response rebuilds it from scratch instead of adding to
     * earlier entries.
     */
    private void loadCallLogs() {
        Log.i(logTag, "loadCallLogs: mIsSubscribed={}", subscribed);
        callsById.clear();
        if (!subscribed) {
            callLogsInteractor.subscribeCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "subscribeCallLogs: errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onCompleted(List<UserCallLog> logs) {
                    handleCallLogsResponse(logs);
                }
            });
            // The flag is set when the request is sent, not when it completes, so every later load
            // goes through retrieveCallLogs.
            subscribed = true;
        } else {
            callLogsInteractor.retrieveCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "retrieveCallLogs: errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onCompleted(List<UserCallLog> logs) {
                    handleCallLogsResponse(logs);
                }
            });
        }
    }

    /**
     * Merges the response into the cache with the same filter, then hands the view a new list of
     * the cached values. Because the map is a HashMap, no sort order is applied here.
     */
    private void handleCallLogsResponse(List<UserCallLog> logs) {
        Log.i(logTag, "handleCallLogsResponse");
        if (logs != null && !logs.isEmpty()) {
            synchronized (callsById) {
                // filter call logs without complete state
                for (UserCallLog log : logs) {
                    if (log.isCallCompleted() && !isSipAddressMissing(log)) {
                        Call call = callsById.get(log.getCallId());
                        if (call == null) {
                            call = new Call(log);
                            callsById.put(log.getCallId(), call);
                        }
                    }
                }
                // This branch covers a non-empty response in which every log was filtered out.
                if (callsById.isEmpty()) {
                    showEmptyState();
                } else {
                    if (view != null) {
                        view.showCallLogs(new ArrayList<>(callsById.values()));
                    }
                }
            }
        } else {
            showEmptyState();
        }
    }

    /**
     * If SIP is registered the view shows a blank state; otherwise it shows the no-call-logs
     * state. Both do nothing when no view is attached.
     */
    private void showEmptyState() {
        if (sipRegistered) {
            if (view != null) {
                view.showBlank();
            }
        } else {
            if (view != null) {
                view.showNoCallLogs();
            }
        }
    }

    /**
     * Drops the interactor and resets subscribed, so a new interactor subscribes afresh. The view
     * reference is left alone; onViewDestroy clears it.
     */
    @Override
    public void cleanup() {
        BusProvider.getInstance().unregister(this);
        if (callLogsInteractor != null) {
            callLogsInteractor.cleanup();
            callLogsInteractor = null;
        }
        subscribed = false;
    }

    @Override
    public void onViewCreate(CallLogsView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    /**
     * First asks the interactor to delete the given call's log, then also deletes the log of every
     * cached entry for which isSameCall is true. The cache itself is not changed here; entries
     * leave it through onUserCallLogsDeleted.
     */
    @Override
    public void removeCallLog(Call call) {
        if (callLogsInteractor != null) {
            UserCallLog log = CallUtils.getCallLog(call);
            callLogsInteractor.deleteCallLog(log, null);
        }

        synchronized (callsById) {
            Set<String> set = callsById.keySet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String callId = it.next();
                Call callItem = callsById.get(callId);
                if (callItem != null && callItem.isSameCall(call)) {
                    if (callLogsInteractor != null) {
                        UserCallLog log = CallUtils.getCallLog(callItem);
                        callLogsInteractor.deleteCallLog(log, null);
                    }
                }
            }
        }
    }

    /**
     * Clears the cache before asking the interactor to clear, then shows the empty state at once
     * without waiting for any callback.
     */
    @Override
    public void removeAllCallLogs() {
        synchronized (callsById) {
            callsById.clear();
        }
        if (callLogsInteractor != null) {
            callLogsInteractor.clearLogs();
        }
        showEmptyState();
    }

    /**
     * Chooses the route from the two fields. Peer id "u1" with an empty number goes to an audio
     * call with the looked-up contact. Peer id "u1" with number "100" goes to a PBX call to "100".
     * If both are empty, only a warning is logged.
     */
    @Override
    public void makeCall(Call call) {
        if (call == null) {
            Log.w(logTag, "makeCall: no call object");
            return;
        }
        final String peerUserId = call.getPeerUserId();
        final String number = call.getSipUserName();
        Log.i(logTag, "makeCall: peerUserId={}", peerUserId);
        Log.i(logTag, "makeCall: number={}", number);
        User contact;
        // Look the contact up by peer user id when there is one, otherwise by number.
        if(!StringUtils.isEmpty(peerUserId)) {
            contact = CallManager.getInstance().getUserById(peerUserId);
        } else {
            contact = CallManager.getInstance().getUserByPhoneNum(number);
        }
        Log.i(logTag, "makeCall: contact={}", contact);
        if(!StringUtils.isEmpty(peerUserId) && TextUtils.isEmpty(number)) {
            view.navigateToAudioCall(contact);
        } else if(!StringUtils.isEmpty(number)) {
            view.navigateToPBXCall(number);
        } else {
            Log.w(logTag, "makeCall: call failed!");
        }
    }

    /**
     * Logs the previous flag value, then re-reads it before refreshing.
     */
    @Override
    public void retry() {
        Log.i(logTag, "retry: mIsPBXConnected={}", sipRegistered);
        sipRegistered = MyProfileInteractorImpl.getInstance().isSipRegistered();
        refreshView();
    }

    /**
     * Checks run in this order: no view, then SIP not configured (no-UC screen), then not
     * registered (retry screen). Only after all three pass are the logs loaded.
     */
    private void refreshView() {
        if (view == null) {
            return;
        }
        final boolean isSIPConfigured = MyProfileInteractorImpl.getInstance().isSIPConfigured();
        if (!isSIPConfigured) {
            Log.w(logTag, "refreshView: no sip configuration!");
            view.showNoUCConfiguration();
            return;
        }
        if (!sipRegistered) {
            Log.w(logTag, "refreshView: failed to connect PBX!");
            view.showRetry();
            return;
        }
        Log.i(logTag, "refreshView: show call logs");
        loadCallLogs();
    }

    /**
     * True only when a peer user id is present and the SIP address is empty. A log with no peer
     * user id always passes, whatever its address.
     */
    private boolean isSipAddressMissing(UserCallLog log) {
        return !StringUtils.isEmpty(log.getPeerUserId())
                && StringUtils.isEmpty(log.getPeerSipAddress());
    }
}
