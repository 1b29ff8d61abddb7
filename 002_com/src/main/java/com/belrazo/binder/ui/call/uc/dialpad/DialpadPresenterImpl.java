/*
 * Turns a dialed number into a PBX call. It looks the number up among contacts, asks
 * LiveMeetManager to start the call, stores the resulting session in PBXCallManager, and then
 * tells the attached view to open the call screen or show a failure. The view is set by
 * onViewCreate and cleared by onViewDestroy, so each asynchronous callback checks it before use.
 * Contact search goes straight to ContactsSearchApi.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.ui.call.ContactsSearchApi;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.List;

public class DialpadPresenterImpl implements DialpadPresenter {
    private static final String logTag = DialpadPresenterImpl.class.getSimpleName();
    /**
     * Attached view; null before onViewCreate and after onViewDestroy.
     */
    private DialpadMvpView view;

    @Override
    public void initialize(Void data) {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onViewCreate(DialpadMvpView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void search(String keyword, final Interactor.Callback<List<UserContactSearchItem>> callback) {
        ContactsSearchApi.getInstance().search(keyword, callback);
    }

    @Override
    public void makeCall(final String phoneNumber, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "makeCall(), number={}", phoneNumber);
        // With no attached view the method returns before showing progress or dialing anything.
        if(view == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Looks the number up among contacts; the result may be null when no contact has it.
        final UserObject callee = ContactsSearchApi.getInstance().getContactByPhoneNum(phoneNumber);
        // When CallManager.isSamePhoneNumber holds for this number and lookup result, the call
        // starts with no peer and the call screen opens with a null callee.
        if (CallManager.getInstance().isSamePhoneNumber(phoneNumber, callee)) {
            LiveMeetManager.getInst().startPBXCall(null, phoneNumber, new ApiCallback<CallSession>() {
                // Stores the session in PBXCallManager, then navigates only if a view is still
                // attached when the call starts.
                public void onSessionReady(CallSession result) {
                    PBXCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        view.navigateToCall(null, phoneNumber);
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

                @Override
                public void onCompleted(CallSession callSession) {
                    // Completion is handled the same way as a ready session.
                    onSessionReady(callSession);
                }
            });
        } else {
            // A peer User is built only when the lookup found a contact; otherwise the call starts
            // with a null peer.
            User peer = null;
            if (callee != null) {
                peer = new UserImpl(callee);
            }
            LiveMeetManager.getInst().startPBXCall(peer, phoneNumber, new ApiCallback<CallSession>() {
                public void onSessionReady(CallSession result) {
                    PBXCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        // Here the found contact, possibly null, is passed on to the call screen.
                        view.navigateToCall(callee, phoneNumber);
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

                @Override
                public void onCompleted(CallSession callSession) {
                    onSessionReady(callSession);
                }
            });
        }
    }
}
