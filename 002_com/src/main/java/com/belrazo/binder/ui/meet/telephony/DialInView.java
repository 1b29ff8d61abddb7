package com.belrazo.binder.ui.meet.telephony;

import android.content.Context;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.meetsdk.ApiCallback;

/**
 * Screen driven by DialInPresenterImpl. setLocationNumber is skipped when no call-in numbers
 * exist; setParticipantNumber is skipped when my roster is null.
 */
public interface DialInView extends MvpView {
    /**
     * set meet id
     * @param meetId
     */
    void setMeetId(String meetId);

    /**
     * set participant number
     * @param partNum
     */
    void setParticipantNumber(String partNum);

    /**
     * call method
     * @param dest
     */
    void dial(String dest);

    /**
     * get the context
     * @return
     */
    Context getContext();

    /**
     * request permission for call
     * @param permissionCallback
     */
    @Deprecated
    void requestCallPermission(ApiCallback<Void> permissionCallback);

    /**
     * set location number
     * @param location
     * @param number
     */
    void setLocationNumber(String location,String number);
}
