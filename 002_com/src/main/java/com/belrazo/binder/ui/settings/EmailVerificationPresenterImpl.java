/*
 * Links the email verification screen to the shared profile interactor singleton. It shows the
 * current user's email, resends the verification email, changes the address and logs out.
 * initialize must run before onViewCreate, which attaches the view and registers for profile
 * callbacks. onViewDestroy detaches the view and unregisters, and cleanup drops the interactor. Of
 * the profile callbacks only onEmailVerified acts, closing the screen, and every asynchronous
 * reply checks the view for null because it may be detached before the interactor answers.
 */
package com.belrazo.binder.ui.settings;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * The default implementation of the email verification presenter interface.
 */
public class EmailVerificationPresenterImpl implements MyProfileInteractor.OnMyProfileCallback, EmailVerificationPresenter {

    private static final String TAG = EmailVerificationPresenterImpl.class.getSimpleName();
    private MyProfileInteractor interactor;
    private EmailVerificationView view;

    @Override
    public void initialize(Void data) {
        // onViewCreate and the other actions use this field, so this must run first.
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void onViewCreate(EmailVerificationView view) {
        this.view = view;
        // The field is assigned before the check, so a null view both throws and stays stored.
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        // Registering makes onEmailVerified reach this presenter; it is undone in onViewDestroy.
        interactor.addMyProfileCallback(this);

        if (this.view != null) {
            this.view.setEmail(interactor.getCurrentUser().getEmail());
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
        interactor.removeMyProfileCallback(this);
    }

    @Override
    public void cleanup() {
        // After cleanup, resendConfirmation and logout throw and changeEmail silently does
        // nothing.
        this.interactor = null;
    }

    public void onProfileUpdated() {
    }

    public void onEmailVerified() {
        if (view != null) {
            view.onClose();
        }
    }

    public void onUserOrgUpdated() {
    }

    public void onTagUpdated(MxTag tag) {
    }

    public void onMeetRoomUpdated(BinderObject newRoom) {
    }

    public void onUserUpgrading() {
    }

    public void onUserUpgradeCompleted() {
    }

    public void onOrgUpToDate() {
    }

    @Override
    public void resendConfirmation(boolean isShowResult) {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        // With no email on record the method returns before any request, so no progress or result
        // is shown.
        String email = interactor.getCurrentUser().getEmail();
        if (StringUtils.isEmpty(email)) {
            return;
        }

        // When isShowResult is false the request is still sent, but no progress, success or
        // failure is shown.
        if (view != null && isShowResult)
            view.showProgress();
        interactor.requestEmailVerification(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null && isShowResult) {
                    view.hideProgress();
                    view.onResendEmailSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null && isShowResult) {
                    view.hideProgress();
                    view.onResendEmailFailed();
                }
            }
        });
    }

    @Override
    public void logout() {
        // While a meeting is running the logout is refused with an alert, and it returns even if
        // no view is attached.
        if (LiveMeetManager.isMeetInProgress()) {
            if (view != null) {
                view.showMeetInProgressAlert();
            }
            return;
        }

        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // show progress
        view.showProgress();

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.logout(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void ignored) {
                Log.i(TAG, "logout completed, mView = {}", view);

                // hide progress
                if (view != null) {
                    view.hideProgress();

                    view.showLoginView();
                }

                // Clean up MyProfile singleton instance after logout
                MyProfileInteractorImpl.getInstance().release();

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "logout error with errorCode = {}, message = {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void changeEmail(final String newEmail) {
        // An empty address is ignored. The shown email changes only after the update succeeds, and
        // on error it stays as it was.
        if (TextUtils.isEmpty(newEmail))
            return;
        if (interactor != null) {
            interactor.updateUserEmail(newEmail, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.setEmail(newEmail);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
