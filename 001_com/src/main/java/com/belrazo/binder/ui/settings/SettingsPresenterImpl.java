/*
 * Connects the settings screen to the current user's profile. After initialize fetches the profile
 * interactor singleton, onViewCreate fills the view with user info, account type and units, and
 * registers this object for profile callbacks. Those callbacks push later changes to the view
 * until onViewDestroy detaches it. Screen actions (resending the confirmation email, changing the
 * email and then resending, logging out) call the interactor asynchronously and report back
 * through the view. The expected order is initialize, onViewCreate, onViewDestroy, then cleanup,
 * and every asynchronous result checks the view field because it may arrive after detachment.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class SettingsPresenterImpl implements MyProfileInteractor.OnMyProfileCallback,
        SettingsPresenter {

    private static final String TAG = SettingsPresenterImpl.class.getSimpleName();

    /**
     * Set in onViewCreate and cleared in onViewDestroy; null means no screen is attached, so
     * callbacks skip their UI work.
     */
    private SettingsView view;

    /**
     * Assigned in initialize and cleared in cleanup; onViewCreate dereferences it without a check,
     * so initialize must come first.
     */
    private MyProfileInteractor interactor;

    public SettingsPresenterImpl() {
    }

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void onViewCreate(SettingsView view) {
        // The field is assigned before the null check, so a null argument leaves the field null
        // and then throws.
        this.view = view;
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        this.view.showUserInfo(interactor.getCurrentUser());
        this.view.setAccountType(MyProfileInteractorImpl.getInstance().getOrgType());
        interactor.addMyProfileCallback(this);
        updateUnits();
    }

    @Override
    public void onViewDestroy() {
        view = null;
        interactor.removeMyProfileCallback(this);
    }

    @Override
    public void onProfileUpdated() {
        if (view != null) {
            view.showUserInfo(interactor.getCurrentUser());
        }
    }

    @Override
    public void onTagUpdated(MxTag mxTag) {

    }

    @Override
    public void onEmailVerified() {
        if (view != null) {
            view.removeEmailVerifyLayout();
        }
    }

    @Override
    public void onUserOrgUpdated() {
        if (view != null) {
            // Uses the singleton directly rather than the interactor field, as onViewCreate also
            // does for the account type.
            view.setAccountType(MyProfileInteractorImpl.getInstance().getOrgType());
        }
    }

    @Override
    public void cleanup() {
        interactor = null;
    }

    @Override
    public void resendConfirmation() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        String emailStr = interactor.getCurrentUser().getEmail();
        // A null or empty address stops here with a prompt, before any request is sent.
        if (StringUtils.isEmpty(emailStr)) {
            view.promptEmailEmpty();
            return;
        }
        interactor.resendEmailConfirmation(new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.onResendEmailSuccess();
                }
            }
        });
    }

    @Override
    public void updateUserEmailAndResendConfirmation(String email) {
        // Unlike resendConfirmation, this returns silently when cleanup has already run or the new
        // address is empty.
        if (interactor == null || TextUtils.isEmpty(email)) {
            return;
        }
        interactor.updateUserEmail(email, new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onCompleted(Void aVoid) {
                // Skipped if the view is gone; otherwise goes through the same checks as a direct
                // call, so the interactor must still be present when the update completes.
                if (view != null) {
                    SettingsPresenterImpl.this.resendConfirmation();
                }
            }
        });
    }

    @Override
    public void logout() {

        // An ongoing meet blocks logout; this check comes first, so with a null view it just
        // returns instead of throwing.
        if (LiveMeetManager.isMeetInProgress()) {
            if (view != null) {
                view.showMeetInProgressAlert();
            }
            return;
        }

        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        view.showProgress();

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.logout(new Interactor.Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "logout error with errorCode = {}, message = {}"
                        , errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "logout completed, mView = {}", view);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    private void updateUnits() {
        UserObject me = interactor.getCurrentUser();
        // Units are joined with a comma and space, e.g. ["Sales", "East"] becomes "Sales, East";
        // they are set only at view creation, since onProfileUpdated refreshes user info but not
        // units.
        if (me != null && view != null) {
            view.showUnits(StringUtils.join(me.getUnits(), ", "));
        }
    }

}
