/*
 * Callbacks the presenter drives on the preview screen: plain alerts, mapped join-error dialogs,
 * and navigation into a joined meet or audio call.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk.meet.model.Meet;

public interface VideoPreviewContract$View extends MvpView {

    void showAlert(String msg);

    void openAudioCall(Meet meet, Bundle bundle);

    void navigateToMeet(String meetId);

    void showJoinError(int code, String message);
}
