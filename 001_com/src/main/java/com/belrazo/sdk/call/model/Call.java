package com.belrazo.sdk.call.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

/**
 * Parcelable, so a Call can be written into a Parcel and passed between Android components such as
 * activities or services.
 */
public interface Call extends Parcelable{
    /**
     * Tells apart the two kinds a Call can be; CallRepo starts one with a peer User (startCall) or
     * with a number (startPBXCall).
     */
    enum CallType {
        CALL, PBX
    }

    /**
     * The call state of this call. The call state can be:
     *   1) CallState.INITIALIZED: this call is under initialized.
     *   2) CallState.RINGING: this call is under ringing
     *   3) CallState.CONNECTING: this call is under connecting.
     *   4) CallState.CONNECTED: this call is under connected.
     *   5) CallState.CANCELED: this call is under canceled.
     *   6) CallState.NO_ANSWER: this call is under no answered.
     *   7) CallState.DECLINED: this call is under declined.
     *   8) CallState.ENDED: this call is under ended.
     *   9) CallState.FAILED: this call is under failed.
     *
     * @return The call state.
     */
    public CallState getCallState();

    /**
     * Get phone number of this call.
     * @return
     */
    public String getPeerNumber();

    /**
     * Get peer name of this call.
     * @return
     */
    public String getPeerName();

    /**
     * Get peer user of this call.
     * @return
     */
    public User getPeerUser();

    /**
     * Get the call type of this call, Mobile call or PBX call.
     * @return
     */
    public CallType getCallType();

}
