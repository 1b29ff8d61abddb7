/*
 * Contract the presenter uses to redraw the binder's fields and to report cover upload errors.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

public interface BinderInfoEditView extends MvpView {

    void updateViews(UserBinder binder);
    void showUploadCoverErrorDialog(int errorCode, String errorMsg);
}
