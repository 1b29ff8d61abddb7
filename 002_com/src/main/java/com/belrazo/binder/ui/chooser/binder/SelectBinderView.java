/*
 * Callbacks the binder chooser presenter uses to fill its list and report how creating a new
 * binder ended.
 */
package com.belrazo.binder.ui.chooser.binder;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.Collection;

public interface SelectBinderView extends MvpView {

    void setListItems(Collection<UserBinder> binders);

    void onNewBinderCreateSuccess(UserBinder binder);

    void onNewBinderCreateFailed(int errorCode, String message);
}
