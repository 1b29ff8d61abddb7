/*
 * Waits on the main looper for two events, a user cap fetch and a separate data load, and runs
 * handlerAction once data has loaded and the fetch has either finished or timed out. startFetch
 * starts the fetch, arms the timeout and can mark the data as already loaded. Otherwise callers
 * report the load through sendDataLoadResultMsg.
 */
package com.belrazo.binder.ui.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;

public abstract class UserCapFetchHandler extends Handler {
    public static final int DATA_LOAD_DONE = 1;
    public static final int USER_CAP_LOAD_DONE = 2;
    public static final int FETCH_USER_CAP_TIMEOUT = 3;

    public boolean data_load_done_flag = false;
    public boolean user_cap_load_done_flag = false;
    public boolean fetch_user_cap_timeout_flag = false;

    public static final long FETCH_USER_CAP_TIME = 1000;
    private long timeoutValue = FETCH_USER_CAP_TIME;

    public UserCapFetchHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Each message only sets its flag, so the check below works whatever order the messages
        // arrive in.
        switch (msg.what) {
            case DATA_LOAD_DONE:
                data_load_done_flag = true;
                break;
            case USER_CAP_LOAD_DONE:
                user_cap_load_done_flag = true;
                break;
            case FETCH_USER_CAP_TIMEOUT:
                fetch_user_cap_timeout_flag = true;
                break;
            default:
                break;
        }

        // For example, if the timeout fires before data loads, nothing runs; the later
        // DATA_LOAD_DONE then satisfies the check.
        if ((user_cap_load_done_flag || fetch_user_cap_timeout_flag) && data_load_done_flag) {
            // Clearing pending messages and flags first stops a late fetch or timeout message from
            // running the action again.
            cancelAllMsg();
            handlerAction();
        }
    }

    public abstract void handlerAction();

    public void startFetch(boolean needLoadData, long time) {
        UserCapInteractorImpl.getInstance().fetchUserCap(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                sendEmptyMessage(USER_CAP_LOAD_DONE);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // An error also counts as done, so the action need not wait for the timeout.
                sendEmptyMessage(USER_CAP_LOAD_DONE);
            }
        });

        // Zero keeps the current timeout, which starts at 1000 ms.
        if (time != 0) {
            setTimeoutValue(time);
        }

        //if no data needs loading, mark data load as done here
        if (!needLoadData) {
            sendDataLoadResultMsg(true);
        }

        sendEmptyMessageDelayed(FETCH_USER_CAP_TIMEOUT, timeoutValue);
    }

    public void sendDataLoadResultMsg(boolean loaded) {
        if (loaded) {
            sendEmptyMessage(DATA_LOAD_DONE);
        } else {
            // False resets the flag directly instead of posting a message.
            data_load_done_flag = false;
        }
    }

    public void setTimeoutValue(long timeoutValue) {
        this.timeoutValue = timeoutValue;
    }

    public void cancelAllMsg() {
        removeMessages(DATA_LOAD_DONE);
        removeMessages(USER_CAP_LOAD_DONE);
        removeMessages(FETCH_USER_CAP_TIMEOUT);

        data_load_done_flag = false;
        user_cap_load_done_flag = false;
        fetch_user_cap_timeout_flag = false;
    }
}
