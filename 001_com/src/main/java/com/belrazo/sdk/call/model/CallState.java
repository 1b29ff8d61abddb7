/*
 * Gives each call state an integer code, with live states from 100 to 130 and finished states from
 * 200 to 240. valueOf turns a code back into a state, and isFinished tests for the finished group.
 */
package com.belrazo.sdk.call.model;

public enum CallState {
    INVALID(0),
    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),
    CANCELED(200),
    NO_ANSWER(210),
    DECLINED(220),
    ENDED(230),
    FAILED(240);

    private int code;

    CallState(int code){
        this.code = code;
    }

    /**
     * Only the five codes 200 to 240 count as finished, so INVALID and the live states return
     * false.
     */
    public boolean isFinished(){
        switch (code){
            case 200:
            case 210:
            case 220:
            case 230:
            case 240:
                return true;
        }
        return false;
    }

    public int getValue(){
        return code;
    }

    /**
     * Unknown codes map to INVALID, so valueOf(115) returns INVALID and not RINGING.
     */
    public static CallState valueOf(int code){
        switch (code){
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
            default:
                return INVALID;
        }
    }
}
