/*
 * Callbacks the dialpad presenter uses to open the call screen for a callee and number, or to
 * report a failed call.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

public interface DialpadMvpView extends MvpView {

    void navigateToCall(UserObject callee, String number);

    void showCallFailedAlert();
}
