/*
 * Declares the profile screen's view calls, which show the user, the units text and an
 * organization, and a presenter with no methods of its own.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

public interface MyProfileContract
{
    interface View extends MvpView
    {
        void showUserInfo(Me user);
        void showUnits(String units);
        void setOrgName(UserObject org);
    }

    interface Presenter extends MvpPresenter<MyProfileContract.View, Void>
    {
    }
}
