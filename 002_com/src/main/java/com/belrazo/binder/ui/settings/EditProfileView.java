package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the profile editor: what its presenter asks of it.
 */
public interface EditProfileView extends MvpView {

    void showCurrentUserInfo(UserObject user);

    void updateAvatarView(UserObject user);

    void onClose();
}
