package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;

/**
 * Presenter of the user's avatar: resets it or replaces it with new pictures.
 */
public interface ProfileAvatarPresenter extends MvpPresenter<ProfileAvatarView, Void> {

    void resetPhoto();

    void updateUserAvatar(String path1x, String path2x, String path4x);
}
