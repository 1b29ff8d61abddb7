package com.belrazo.meetsdk;

import java.util.List;

public interface TelephonyProvider{

    /**
     * One dial-in entry for the meet session: a number and its location label.
     */
    class PhoneNumberInfo
    {
        public String number;
        public String location;
    }

    /**
     * Status of this client's telephony leg. Muted and Unmuted both mean it has joined; None means
     * it has not.
     */
    public enum TelephonyStatus{
        None, //Not joined Telephony
        Unmuted, //joined Telephony but not muted
        Muted, //joined Telephony and muted.
    };

    /**
     * To get the current telephony status
     * @return Return TelePhony status
     */
    TelephonyStatus getStatus();

    /**
     * To get all numbers for telephony with the meet session
     * @return Return all numbers infomation
     */
    List<PhoneNumberInfo> getNumbersInfo();

    /**
     * To check whether telephony has joined the meet session
     * @return true for joined.
     */
    boolean isTelephonyJoined();
}
