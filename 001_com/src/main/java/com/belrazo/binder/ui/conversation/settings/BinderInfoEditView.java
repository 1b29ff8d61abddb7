/*
 * Callback the presenter uses to redraw the edit screen from a binder.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

public interface BinderInfoEditView extends MvpView {
    void updateViews(UserBinder binder);
}
