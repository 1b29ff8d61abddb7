/*
 * Screen operations the call-logs presenter drives: empty, blank, retry and missing-configuration
 * states, full list display or incremental add, update and remove, the voicemail entry and count,
 * failure alerts and navigation to a PBX call by contact or number.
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

    void showVoiceMail(boolean show);
    
    void showCallLogs(List<Call> callLogs);

    void showWarningMessage();

    void showNoUCConfiguration();

    void showNoSoftPhone();

    void notifyItemsAdded(List<Call> calls);

    void notifyItemsUpdated(List<Call> calls);

    void notifyItemsRemoved(List<Call> calls);

    void navigateToPBXCall(User contact);

    void navigateToPBXCall(String number);

    void setVoiceMailCount(int count);

    void showCallFailedAlert();
}
