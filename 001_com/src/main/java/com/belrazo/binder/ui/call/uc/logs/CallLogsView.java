/*
 * Contract the call-log presenter drives: full-screen states (blank, no logs, retry, missing
 * configuration), whole-list and incremental list updates, and navigation to either an audio call
 * for a contact or a PBX call for a number.
 */
package com.belrazo.binder.ui.call.uc.logs;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

public interface CallLogsView extends MvpView {
    void showNoCallLogs();

    void showRetry();

    void showBlank();

    void showCallLogs(List<Call> callList);

    void showWarningMessage();

    void showNoUCConfiguration();

    void showNoSoftPhone();

    void notifyItemsAdded(List<Call> callList);

    void notifyItemsUpdated(List<Call> callList);

    void notifyItemsRemoved(List<Call> callList);

    void navigateToAudioCall(User contact);

    void navigateToPBXCall(String number);
}
