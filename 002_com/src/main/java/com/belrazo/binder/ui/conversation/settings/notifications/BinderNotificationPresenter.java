/*
 * Presenter contract for a binder's notification setting, initialized with the UserBinder and told
 * of each chosen level.
 */
package com.belrazo.binder.ui.conversation.settings.notifications;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface BinderNotificationPresenter extends MvpPresenter<BinderNotificationView, UserBinder> {

    void updateNotificationLevel(int level);
}
