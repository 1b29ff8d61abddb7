/*
 * Dial-in presenter contract: an MvpPresenter for DialInView plus handling of a chosen phone
 * number.
 */
package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.base.MvpPresenter;

public interface DialInPresenter extends MvpPresenter<DialInView, String[]> {

    void onSelectPhoneNumber(String number);
}
