/*
 * Drives a member profile screen by pairing a MemberProfileView with a MemberProfileInteractor
 * built for one UserObject. initialize must run first, since it creates the interactor that
 * onViewCreate and the chat and remove actions need; otherwise they throw IllegalStateException.
 * onViewCreate shows the user, then starts an email-status lookup and a shared-binder fetch whose
 * results come back through callbacks, and shows the units. Chat, audio call, meet and PBX call
 * requests build invitees or sessions and report back to the view. Every view call is guarded,
 * because onViewDestroy clears the view while async callbacks may still arrive.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation for the {@link MemberProfilePresenter}.
 */
public class MemberProfilePresenterImpl implements MemberProfilePresenter {
    private static final String logTag = MemberProfilePresenterImpl.class.getSimpleName();
    /**
     * Set in onViewCreate and cleared in onViewDestroy, so it is null whenever no screen is
     * attached.
     */
    private MemberProfileView view;
    /**
     * The profile being shown; it feeds the interactor, the invitee lists and every navigate call.
     */
    private UserObject userObject;
    /**
     * Null before initialize and after cleanup; the methods that need it throw instead of
     * proceeding.
     */
    private MemberProfileInteractor interactor;

    /**
     * Stores the user and builds a fresh interactor bound to the SDK and that user; calling it
     * again replaces the previous interactor without cleaning it up.
     */
    @Override
    public void initialize(UserObject data) {
        userObject = data;
        interactor = new MemberProfileInteractorImpl();
        interactor.init(SdkFactory.getBinderSdk(), userObject);
    }

    @Override
    public void onViewCreate(MemberProfileView view) {
        // The view is stored before the lookups below start, so their callbacks have a target to
        // report to.
        this.view = view;
        this.view.showMemberProfile(userObject);
        // The two lookups run asynchronously; their results may reach the view in either order.
        checkAccountType();
        loadSharedBinders();
        displayUnits();
    }

    @Override
    public void onViewDestroy() {
        // Later callbacks see null and skip their UI updates.
        view = null;
    }

    @Override
    public void cleanup() {
        // Releases the interactor once; repeated calls do nothing.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void startChat() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (view != null) {
            view.showProgress();
        }
        // Emails take priority; the user id is added only when the email is empty. For example,
        // email "" and user id "u1" give userIds ["u1"] and no emails.
        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<>();
        String email = userObject.getEmail();
        if (!StringUtils.isEmpty(email)) {
            emails.add(email);
            invitees.setEmails(emails);
        }
        String userId = userObject.getUserId();
        if (emails.isEmpty() && !StringUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            invitees.setUserIds(userIds);
        }
        if (view != null) {
            view.navigateToChat(invitees, userObject);
        }
    }

    @Override
    public void startMeet(boolean isAudioCall) {
        if (userObject == null) {
            Log.w(logTag, "startMeet: mUserObject is null!");
            return;
        }

        // A voice call is placed only when both the request and the VOIP feature allow it; with
        // isAudioCall true but no VOIP, the request falls through to a meet.
        if (isAudioCall && MXUIFeatureConfig.hasVOIP()) {
            if (view != null) {
                view.showAudioCallProgress();
            }

            LiveMeetManager.getInst().startAudioCall(null, new UserImpl(userObject), null, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession result) {
                    // The session is stored in the audio call manager before the view is sent to
                    // the call screen.
                    MXAudioCallManager.getInstance().setCallSession(result);
                    if (view != null) {
                        view.navigateToCall(userObject);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        // Failure shows an alert before the progress indicator is hidden.
                        view.showCallFailedAlert();
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (view != null) {
                view.showStartMeetProgress();
            }

            // The meet topic comes from a string resource formatted with the signed-in user's
            // name, not the profile's.
            String meetTopic = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    // Invitees are built only after the meet exists, so the invite goes to a live
                    // meet id.
                    InviteesVO invitees = new InviteesVO();
                    List<String> emails = new ArrayList<>();
                    String email = userObject.getEmail();
                    if (!StringUtils.isEmpty(email)) {
                        emails.add(email);
                    }
                    // Emails are always set, even when empty; the user id is added as a fallback
                    // without checking whether it is empty.
                    invitees.setEmails(emails);
                    if (emails.isEmpty()) {
                        List<String> userIds = new ArrayList<>();
                        userIds.add(userObject.getUserId());
                        invitees.setUserIds(userIds);
                    }
                    LiveMeetManager.getInst().invite(invitees, null, null);
                    if (view != null) {
                        view.navigateToMeet();
                        view.hideProgress();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    // No alert is shown here; the progress indicator is simply hidden.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void startPBXCall(UserObject peer, final String phoneNumber) {
        if (view != null) {
            view.showProgress();
        }

        // The call is placed to the given peer and number.
        LiveMeetManager.getInst().startPBXCall(new UserImpl(peer), phoneNumber, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                // The session is stored in the PBX manager before the view moves to the PBX call
                // screen.
                PBXCallManager.getInstance().setCallSession(result);
                if (view != null) {
                    // The screen receives this presenter's userObject, not the peer argument, with
                    // the dialed number.
                    view.navigateToPBXCall(userObject, phoneNumber);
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
    }

    @Override
    public void removeContact() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (view != null) {
            view.showProgress();
        }
        // Success hides progress and then reports removal; an error only hides progress and logs.
        interactor.removeContact(new Interactor.Callback<UserObject>() {
            @Override
            public void onCompleted(UserObject response) {
                Log.i(logTag, "onCompleted()");
                if (view != null) {
                    view.hideProgress();
                    view.onRemoveSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    private void checkAccountType() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        Log.i(logTag, "checkAccountType()");
        interactor.lookupEmailStatus(new Interactor.Callback<Integer>() {
            @Override
            public void onCompleted(Integer verified) {
                if (view != null) {
                    // The view gets true only when the returned status equals 300; any other value
                    // gives false.
                    view.onLookupEmailSuccess(verified == 300);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    // The raw error code is passed on for the view to handle.
                    view.onLookupEmailFailed(errorCode);
                }
            }
        });
    }

    private void loadSharedBinders() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.fetchSharedBinders(new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                Log.i(logTag, "onCompleted()");
                if (view != null) {
                    // The fetched list is passed through unchanged.
                    view.showSharedBinders(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(logTag, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    // A null list, rather than an empty one, tells the view the fetch failed.
                    view.showSharedBinders(null);
                }
            }
        });
    }

    private void displayUnits() {
        // Skipped when there is no user or no view.
        if (userObject != null && view != null) {
            // Units are joined with comma and space, so units Sales and East become "Sales, East";
            // an empty collection gives an empty string.
            view.showUnits(org.apache.commons.lang3.StringUtils.join(userObject.getUnits(), ", "));
        }
    }
}
