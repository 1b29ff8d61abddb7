/*
 * Actions the call-logs view hands to its presenter: removing one or all logs, calling, voice mail
 * and reloading.
 */
package com.belrazo.binder.ui.call.uc.logs;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.sdk2.meet.model.Call;

public interface CallLogsPresenter extends MvpPresenter<CallLogsView, Void> {

    void removeCallLog(Call log);

    void removeAllCallLogs();

    void makeCall(Call c);

    void leaveVoiceMessage();

    /**
     * Called from onFragmentStartLazy after the adapter is cleared, to reload the logs.
     */
    void retry();
}
