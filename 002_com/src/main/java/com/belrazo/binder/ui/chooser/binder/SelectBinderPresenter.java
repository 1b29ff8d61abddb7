package com.belrazo.binder.ui.chooser.binder;

import com.belrazo.binder.ui.base.MvpPresenter;
import android.os.Bundle;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * What SelectBinderFragment ask of SelectBinderPresenterImpl.
 */
public interface SelectBinderPresenter extends MvpPresenter<SelectBinderView, Void> {

    void loadBinders();

    void createBinder(String name);

    void onBoardSelected(UserBinder binder, Bundle options);
}
