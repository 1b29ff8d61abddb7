/*
 * Pairs the shared-binders view, which receives a list of binders to show, with a presenter
 * initialized from a UserObject.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface SharedBindersContract {
    interface View extends MvpView {
        void showSharedBinders(List<UserBinder> binders);
    }

    interface Presenter extends MvpPresenter<View, UserObject> {
    }
}
