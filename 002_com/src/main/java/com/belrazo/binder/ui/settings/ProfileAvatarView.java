package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

/**
 * View of the user's avatar: what its presenter asks of it.
 */
public interface ProfileAvatarView extends MvpView {

    void updateAvatarView(UserObject user);

    void clearAvatarView(UserObject user);
}
