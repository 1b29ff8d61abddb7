/*
 * Presenter contract for the signer list: it takes the binder as data and posts the picked user.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpPresenter;

public interface ChooseSignerPresenter extends MvpPresenter<ChooseSignerView, BinderObject> {

    void postData(UserObject userObject);
}
