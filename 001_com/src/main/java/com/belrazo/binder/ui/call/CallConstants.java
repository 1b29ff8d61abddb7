package com.belrazo.binder.ui.call;

/**
 * Define shared constants
 *
 */
public interface CallConstants {
    /**
     * Message codes 1000 to 1010 are kept apart from MSG_FINISH_CALL_SCREEN, which is 2.
     */
    int VOIP_CALL_UPDATE_CONTROL = 1000;
    int VOIP_CALL_COMPLETION = 1001;
    int VOIP_CALL_UPDATE_STATE = 1002;
    int VOIP_CALL_SYNC_STATE = 1003;
    int VOIP_CALL_UPDATE_DURATION = 1004;
    int VOIP_CALL_UPDATE_AUDIO = 1005;
    int VOIP_CALL_CONSISTENCY_CHECK = 1006;

    int VOIP_CALL_LOCK_SCREEN = 1007;
    int VOIP_CALL_UNLOCK_SCREEN = 1008;
    int VOIP_CALL_NO_ANSWER = 1009;
    int VOIP_CALL_DECLINED = 1010;

    // close the call screen after this duration
    long SCREEN_CLOSE_DELAY_OK_USER_ENDED = 2000;
    long SCREEN_CLOSE_DELAY_OK = 2000;
    long SCREEN_CLOSE_DELAY_ERROR = 2000;
    //after delay, close the call screen
    int MSG_FINISH_CALL_SCREEN = 2;

    //route (audio path)
    int ROUTE_INTERNAL = 0;
    int ROUTE_SPEAKER = 1;
    int ROUTE_BLUETOOTH = 2;
    int ROUTE_BLUETOOTH_INTERNAL = 3;

    //ring out result
    int RINGOUT_RESULT_OK = 0;
    int RINGOUT_RESULT_FAIL = 1;
}
