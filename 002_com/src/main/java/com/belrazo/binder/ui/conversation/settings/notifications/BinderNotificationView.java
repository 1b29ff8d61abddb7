/*
 * View side of the binder notification setting; sync says whether a shown level is also sent on to
 * the presenter.
 */
package com.belrazo.binder.ui.conversation.settings.notifications;

import com.belrazo.binder.ui.base.MvpView;

public interface BinderNotificationView extends MvpView {
    void setNotificationLevel(int level, boolean sync);
}
