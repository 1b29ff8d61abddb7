/*
 * Drives the settings screen: it reads the current user, org type, personal meet URL, units and
 * the auto-join-audio preference from the profile interactor and pushes them into the attached
 * view, then keeps the view current by listening for profile callbacks. Calls must run as
 * initialize, then onViewCreate, then onViewDestroy, then cleanup, because onViewCreate uses the
 * interactor set by initialize and registers this presenter as a listener that onViewDestroy
 * removes. User actions (resending confirmation, changing email, creating a personal room,
 * renaming the alias, logging out) go through asynchronous interactor callbacks, and those that
 * touch the view first check mView again because the view may be detached before the reply
 * arrives.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class SettingsPresenterImpl implements MyProfileInteractor.OnMyProfileCallback,
        SettingsPresenter {
    private static final String TAG = SettingsPresenterImpl.class.getSimpleName();
    /**
     * Null whenever no view is attached; it is set in onViewCreate and cleared in onViewDestroy,
     * so every callback must test it before use.
     */
    private SettingsView mView;
    /**
     * Obtained in initialize and nulled in cleanup; action methods either skip their work or throw
     * when it is null.
     */
    private MyProfileInteractor mInteractor;

    @Override
    public void initialize(Void data) {
        mInteractor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void onViewCreate(SettingsView _view) {
        mView = _view;

        // The check runs after the assignment, so a null argument still overwrites the previous
        // view before the exception is thrown.
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        UserObject userObj = mInteractor.getCurrentUser();

        mView.showUserInfo(userObj);
        mView.setAccountType(MyProfileInteractorImpl.getInstance().getOrgType());

        // A missing key falls back to false, so auto-join stays off until the preference has been
        // written.
        boolean autoJoinAudio = GlobalSettings.read("join_audio_auto", false);
        mView.setAutoJoinAudioEnabled(autoJoinAudio);

        // Registered after the first render so later profile, email and org events refresh the
        // view; onViewDestroy removes it again.
        mInteractor.addMyProfileCallback(this);

        mView.showPersonalMeetURL(MyProfileInteractorImpl.getInstance().getPersonalUrl());
        // Runs after mView is assigned because refreshUnits renders nothing without a view.
        refreshUnits();
    }

    @Override
    public void onViewDestroy() {
        // Clearing the view first makes callbacks still in flight see null and skip their UI
        // updates.
        mView = null;
        mInteractor.removeMyProfileCallback(this);
    }

    public void onProfileUpdated() {
        if (mView != null) {
            UserObject userObj = mInteractor.getCurrentUser();
            mView.showUserInfo(userObj);
        }
    }

    /**
     * Tag, meet-room and upgrade events do not change anything on this screen, so these handlers
     * are empty.
     */
    public void onTagUpdated(MxTag tag) {
    }

    public void onMeetRoomUpdated(BinderObject objMeet) {
    }

    public void onEmailVerified() {
        if (mView != null) {
            mView.removeEmailVerifyLayout();
        }
    }

    public void onUserUpgrading() {
    }

    public void onUserUpgradeCompleted() {
    }

    /**
     * Both org events rebuild the account type and org name.
     */
    public void onUserOrgUpdated() {
        refreshOrgInfo();
    }

    public void onOrgUpToDate() {
        refreshOrgInfo();
    }

    @Override
    public void cleanup() {
        mInteractor = null;
    }

    @Override
    public void resendConfirmation() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        if (mInteractor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        // Only the email already on file is verified; an empty one prompts the user instead of
        // sending a request.
        String email = mInteractor.getCurrentUser().getEmail();
        if (StringUtils.isEmpty(email)) {
            mView.promptEmailEmpty();
            return;
        }

        mInteractor.requestEmailVerification(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // The callback entry point forwards to the local onSuccess helper, a pattern
                // repeated in every callback in this class.
                onSuccess(aVoid);
            }

            public void onSuccess(Void result) {
                if (mView != null) {
                    mView.onResendEmailSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    @Override
    public void updateUserEmailAndResendConfirmation(String email) {
        // A missing interactor or an empty email makes the call a silent no-op.
        if (mInteractor == null || TextUtils.isEmpty(email)) {
            return;
        }

        mInteractor.updateUserEmail(email, new Interactor.Callback<Void>() {
            public void onSuccess(Void result) {
                if (mView != null) {
                    // resendConfirmation re-reads the updated user's email; it is only called
                    // while a view is attached because it throws otherwise.
                    resendConfirmation();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
            @Override
            public void onCompleted(Void aVoid) {
                onSuccess(aVoid);
            }
        });

    }

    @Override
    public void createPersonalRoom(String meetTopic) {
        if (mView != null) {
            // The error path always hides this progress; the success path hides it only when a
            // non-empty session key comes back.
            mView.showProgress();
        }
        if (mInteractor != null) {
            mInteractor.createPersonalRoom(new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    onSuccess(sessionKey);
                }

                public void onSuccess(String sessionKey) {
                    Log.i(TAG, "createPersonalRoom: sessionKey={}", sessionKey);
                    // The URL shown is read back from the interactor rather than built from the
                    // session key.
                    if (mView != null && !StringUtils.isEmpty(sessionKey)) {
                        mView.showPersonalMeetURL(MyProfileInteractorImpl.getInstance()
                                .getPersonalUrl());
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                    Log.e(TAG, "createPersonalRoom: errorCode={}, message={}", errorCode, message);
                }
            }, meetTopic);
        }
    }

    @Override
    public void updateUserAlias(String newAlias) {
        if (mView != null) {
            mView.showProgress();
        }

        // Example: a current alias of "team" and a newAlias of "team" skip the request and only
        // hide the progress; StringUtils.equals also treats two nulls as equal.
        if (mInteractor != null && !StringUtils.equals(newAlias, mInteractor.getOrgUserAlias())) {
            mInteractor.setOrgUserAlias(newAlias, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void result) {
                    Log.i(TAG, "updateUserAlias() success");
                    if (mView != null) {
                        // The URL is read again after the alias change so the view shows what the
                        // interactor now reports.
                        mView.showPersonalMeetURL(mInteractor.getPersonalUrl());
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                    Log.e(TAG, "updateUserAlias: errorCode={}, message={}", errorCode, message);
                }
            });
        } else if (mView != null) {
            mView.hideProgress();
        }
    }

    @Override
    public void logout() {
        // A running meeting blocks logout entirely: the user sees an alert, and no progress
        // indicator or request is started.
        if (LiveMeetManager.isMeetInProgress()) {
            if (mView != null) {
                mView.showMeetInProgressAlert();
            }
            return;
        }

        // Past the meeting check, a detached view throws, whereas the alert path above just skips
        // the view.
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }
        mView.showProgress();

        if (mInteractor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        mInteractor.logout(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                onSuccess(aVoid);
            }

            public void onSuccess(Void result) {
                Log.i(TAG, "logout completed, mView = {}", mView);
                if (mView != null) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "logout error with errorCode = {}, message = {}", errorCode, message);
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    /**
     * Units are joined with a comma and space, so [Sales, East] becomes "Sales, East"; a null
     * current user leaves the field untouched.
     */
    private void refreshUnits() {
        UserObject me = mInteractor.getCurrentUser();
        if (me != null && mView != null) {
            mView.showUnits(StringUtils.join(me.getUnits(), ", "));
        }
    }

    /**
     * Account type and org name are read through MyProfileInteractorImpl.getInstance() rather than
     * mInteractor.
     */
    private void refreshOrgInfo() {
        if (mView != null) {
            mView.setAccountType(MyProfileInteractorImpl.getInstance().getOrgType());
            mView.setOrgName(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    /**
     * User loading events need no UI change here.
     */
    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
