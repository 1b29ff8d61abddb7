/*
 * Keeps a profile avatar view in step with the current user held by the shared profile interactor.
 * initialize registers for profile callbacks, and only cleanup removes them, not onViewDestroy.
 * Callbacks can therefore arrive while no view is attached, and onProfileUpdated checks for that.
 * resetPhoto and updateUserAvatar send their request with a null callback and redraw the view at
 * once from getCurrentUser.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

/**
 * The default implementation of user profile avatar presenter interface.
 */
public class ProfileAvatarPresenterImpl implements MyProfileInteractor.OnMyProfileCallback, ProfileAvatarPresenter {

    private MyProfileInteractor interactor;
    private ProfileAvatarView view;

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
        // Registration lives from initialize to cleanup, so profile updates are received across
        // view detach and reattach.
        interactor.addMyProfileCallback(this);
    }

    @Override
    public void onViewCreate(ProfileAvatarView view) {
        this.view = view;
        if (this.view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        // First render uses whatever user the interactor holds at attach time.
        this.view.updateAvatarView(interactor.getCurrentUser());
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        interactor.removeMyProfileCallback(this);
    }

    public void onProfileUpdated() {
        if (view != null) {
            view.updateAvatarView(interactor.getCurrentUser());
        }
    }

    public void onEmailVerified() {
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
    public void resetPhoto() {
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        // No completion callback is passed, so the view is redrawn right away; if the interactor
        // later reports a profile update, onProfileUpdated redraws it again.
        interactor.clearUserProfilePicture(null);
        view.clearAvatarView(interactor.getCurrentUser());
    }

    @Override
    public void updateUserAvatar(String path1x, String path2x, String path4x) {
        // Unlike resetPhoto, a missing view is allowed here: the upload is still requested and
        // only the redraw is skipped.
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.updateUserProfilePicture(path1x, path2x, path4x, null);
        if (view != null) {
            view.updateAvatarView(interactor.getCurrentUser());
        }
    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
