package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.UserProfileVO;

/**
 * Presenter of the profile editor: what ProfileEditorFragment asks of it.
 */
public interface EditProfilePresenter extends MvpPresenter<EditProfileView, Void> {

    boolean isOrgMember();

    void removeUserAvatar();

    void updateUserAvatar(String avatar1x, String avatar2x, String avatar4x);

    void save(UserProfileVO profile);
}
