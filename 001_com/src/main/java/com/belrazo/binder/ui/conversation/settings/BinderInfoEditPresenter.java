/*
 * Operations the edit screen asks of its presenter: sending description, name and cover changes,
 * and reading the current description.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface BinderInfoEditPresenter extends MvpPresenter<BinderInfoEditView, UserBinder> {

    void updateDescription(String newDescription);

    void updateBinderName(String newName);

    void updateBinderCover(String coverPath);

    String getDescription();
}
