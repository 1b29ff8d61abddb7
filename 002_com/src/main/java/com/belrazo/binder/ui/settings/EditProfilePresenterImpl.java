package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.UserProfileVO;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the current user's profile: names, position and phone number in one update, the email in
 * another when it changed, and the avatar. The view is closed once the profile is saved.
 */
public class EditProfilePresenterImpl implements EditProfilePresenter {
    private static final String TAG = EditProfilePresenterImpl.class.getSimpleName();

    private MyProfileInteractor interactor;
    private EditProfileView view;
    private final MyProfileInteractor.OnMyProfileCallback profileCallback = new MyProfileInteractor.MyProfileCallbackAdapter() {
        @Override
        public void onProfileUpdated() {
            if (view != null) {
                view.updateAvatarView(interactor.getCurrentUser());
            }
        }
    };

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
        interactor.addMyProfileCallback(profileCallback);
    }

    @Override
    public void onViewCreate(EditProfileView view) {
        this.view = view;
        view.showCurrentUserInfo(interactor.getCurrentUser());
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void cleanup() {
        interactor.removeMyProfileCallback(profileCallback);
    }

    @Override
    public boolean isOrgMember() {
        return interactor.isOrgMember();
    }

    @Override
    public void removeUserAvatar() {
        interactor.clearUserProfilePicture(null);
        if (view != null) {
            view.updateAvatarView(interactor.getCurrentUser());
        }
    }

    @Override
    public void updateUserAvatar(String avatar1x, String avatar2x, String avatar4x) {
        interactor.updateUserProfilePicture(avatar1x, avatar2x, avatar4x, null);
        if (view != null) {
            view.updateAvatarView(interactor.getCurrentUser());
        }
    }

    @Override
    public void save(final UserProfileVO profile) {
        if (view != null) {
            view.showProgress();
        }
        interactor.updateUserInfo(profile.getFirstName(), profile.getLastName(), profile.getPosition(),
                profile.getPhoneNum(), null, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Me me = interactor.getCurrentUser();
                        String email = profile.getEmail();
                        if (!StringUtils.isEmpty(email) && me != null && !StringUtils.equals(email, me.getEmail())) {
                            saveEmail(email);
                        } else {
                            onSaved();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        onSaveFailed(errorCode, message);
                    }
                });
    }

    private void saveEmail(String email) {
        interactor.updateUserEmail(email, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                onSaved();
            }

            @Override
            public void onError(int errorCode, String message) {
                onSaveFailed(errorCode, message);
            }
        });
    }

    private void onSaved() {
        if (view != null) {
            view.hideProgress();
            view.onClose();
        }
    }

    private void onSaveFailed(int errorCode, String message) {
        Log.e(TAG, "save profile: errorCode={}, message={}", errorCode, message);
        if (view != null) {
            view.hideProgress();
            view.showError(message);
        }
    }
}
