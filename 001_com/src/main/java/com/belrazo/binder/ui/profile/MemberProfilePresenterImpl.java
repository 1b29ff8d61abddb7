/*
 * Presenter for a member profile screen. It holds the member's UserObject and an interactor, both
 * set in initialize, plus a view that is attached in onViewCreate and cleared in onViewDestroy.
 * initialize must run before onViewCreate, because the account-type check and the shared-binder
 * load throw if the interactor is null. Asynchronous callbacks check the view for null because it
 * may already be detached when they return. Chats and meets invite the member by email, or by user
 * id when the email is empty.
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
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MemberProfilePresenterImpl implements MemberProfilePresenter {
    private static final String TAG = MemberProfilePresenterImpl.class.getSimpleName();

    /**
     * Set only by initialize, and read by every action and callback afterwards.
     */
    private UserObject userObject;
    private MemberProfileView view;
    /**
     * Stays null before initialize and after cleanup; methods that need it throw
     * IllegalStateException in that state.
     */
    private MemberProfileInteractor interactor;

    @Override
    public void initialize(UserObject data) {
        this.userObject = data;

        this.interactor = new MemberProfileInteractorImpl();
        // Binds the interactor to the SDK and to this member, so later calls such as removeContact
        // act on this user.
        interactor.init(SdkFactory.getBinderSdk(), userObject);
    }

    @Override
    public void onViewCreate(MemberProfileView v) {
        this.view = v;
        // The profile is shown synchronously first; the three calls after it fill in parts of the
        // screen, two of them through asynchronous callbacks.
        view.showMemberProfile(userObject);
        checkAccountType2();
        loadSharedBinders();
        displayUnits();
    }

    @Override
    public void onViewDestroy() {
        // After this, pending callbacks still run but skip every UI update.
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            // Nulling the interactor makes a later startChat or removeContact throw instead of
            // using a released interactor.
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

        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<>();
        String email = userObject.getEmail();
        // For example, email "a@x" with user id "u1" sets only emails; an empty email with "u1"
        // sets only userIds; if both are empty, neither list is set.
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
        // userObject is null only if initialize has not run, because initialize is its only
        // setter.
        if (userObject == null) {
            Log.w(TAG, "startMeet: mUserObject is null!");
            return;
        }
        // An audio call passes the member to the view and starts nothing here. A video call first
        // starts a meet, then invites the member.
        if (isAudioCall) {
            if (view != null) {
                view.navigateToMeet(userObject);
            }
        } else {
            if (view != null) {
                view.showProgress();
            }
            // The meet topic is the _Meet string resource formatted with the current user's name.
            String meetTopic = ApplicationDelegate.getString(R.string._Meet,
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

            LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetID) {
                    InviteesVO invitees = new InviteesVO();
                    List<String> emails = new ArrayList<>();
                    String email = userObject.getEmail();
                    if (!StringUtils.isEmpty(email)) {
                        emails.add(email);
                        invitees.setEmails(emails);
                    }

                    // Fall back to the user id when the member has no email
                    if (emails.isEmpty()) {
                        List<String> userIds = new ArrayList<>();
                        userIds.add(userObject.getUserId());
                        invitees.setUserIds(userIds);
                    }

                    // Invitations are sent before navigating. navigateToMeet gets null because the
                    // meet has already been started by the manager.
                    LiveMeetManager.getInst().invite(invitees, null, null);
                    if (view != null) {
                        view.navigateToMeet(null);
                        view.hideProgress();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    // On failure the progress is hidden, but there is no navigation and the error
                    // is not passed to the view.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void removeContact() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (view != null) {
            view.showProgress();
        }

        interactor.removeContact(new Interactor.Callback<UserObject>() {
            @Override
            public void onCompleted(UserObject response) {
                Log.i(TAG, "onCompleted()");

                if (view != null) {
                    view.hideProgress();
                    // Progress is hidden before success is reported, so the view can leave the
                    // screen without a spinner still showing.
                    view.onRemoveSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                if (view != null) {
                    // Errors only hide progress; the view is not told that removal failed.
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Asks the interactor for the member's email status. The view receives true exactly when the
     * status equals 300, and it receives the error code on failure.
     */
    private void checkAccountType2() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        Log.i(TAG, "checkAccountType()");

        interactor.lookupEmailStatus(new Interactor.Callback<Integer>() {
            @Override
            public void onCompleted(Integer status) {
                if (view != null) {
                    view.onLookupEmailSuccess(status == 300);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                if (view != null) {
                    view.onLookupEmailFailed(errorCode);
                }
            }
        });
    }

    /**
     * Fetches the binders shared with this member. On error, the view receives null instead of a
     * list.
     */
    private void loadSharedBinders() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.retrieveSharedBinders(new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                Log.i(TAG, "onCompleted()");

                if (view != null) {
                    view.showSharedBinders(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                if (view != null) {
                    view.showSharedBinders(null);
                }
            }
        });
    }

    private void displayUnits() {
        if (userObject != null && view != null) {
            // Joins the units with a comma and a space, so ["A", "B"] becomes "A, B". The
            // commons-lang join returns null for null input.
            view.showUnits(org.apache.commons.lang3.StringUtils.join(userObject.getUnits(), ", "));
        }
    }

}
