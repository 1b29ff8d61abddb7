/*
 * Exposes one call-log record as typed getters over named properties inherited from EntityBase.
 * The call id and meet id are cached after the first non-empty read. Equality rests on the call id
 * alone, while isSame compares the kind of call and the peer.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;

import org.apache.commons.lang3.StringUtils;

public class UserCallLog extends EntityBase {
    /**
     * A null or empty value is looked up again on each call, so a property that appears later is
     * still picked up.
     */
    private String callIdCache;
    private String meetIdCache;

    public String getCallId() {
        if (StringUtils.isEmpty(callIdCache)) {
            callIdCache = super.getProperty("call_id");
        }
        return callIdCache;
    }

    /**
     * Five terminal statuses count as completed; any other status value returns false.
     */
    public boolean isCallCompleted() {
        int status = getCallStatus();
        return status == Constants.CallStatus.CANCELLED ||
                status == Constants.CallStatus.NOANSWER ||
                status == Constants.CallStatus.DECLINED ||
                status == Constants.CallStatus.ENDED ||
                status == Constants.CallStatus.FAILED;
    }

    public int getCallType() {
        return super.getPropertyIntValue("type");
    }

    public int getCallStatus() {
        return super.getPropertyIntValue("status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("end_time");
    }

    public long getCallCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getCallUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * Read from the "board_id" property on every call, without caching.
     */
    public String getBinderId() {
        return super.getProperty("board_id");
    }

    /**
     * Same caching rule as getCallId: empty values are fetched again.
     */
    public String getMeetId() {
        if (StringUtils.isEmpty(meetIdCache)) {
            meetIdCache = super.getProperty("session_key");
        }
        return meetIdCache;
    }

    public int getClientType() {
        return super.getPropertyIntValue("client_type");
    }

    public String getSipCallId() {
        return super.getProperty("sip_call_id");
    }

    public String getPeerUserId() {
        return super.getProperty("peer_user_id");
    }

    public String getPeerFirstName() {
        return super.getProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getProperty("peer_sip_address");
    }

    public int getPeerClientType() {
        return super.getPropertyIntValue("peer_client_type");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserCallLog that = (UserCallLog) o;
        // Two logs whose call ids are both null compare equal, because StringUtils.equals treats
        // two nulls as equal.
        return StringUtils.equals(getCallId(), that.getCallId());
    }

    @Override
    public String toString() {
        // Built only from getters, so printing a log also fills the meet id cache.
        return new StringBuilder().append("UserCallLog{").append("sequence='")
                .append(getSequence()).append('\'').append(", meetId='").append(getMeetId())
                .append('\'').append(", callState='").append(getCallStatus()).append('\'')
                .append(", callType='").append(getCallType()).append('\'')
                .append(", clientType='").append(getClientType()).append('\'')
                .append(", peerClientType='").append(getPeerClientType()).append('\'')
                .append(", peerUserId='").append(getPeerUserId()).append('\'').append('}')
                .toString();
    }

    /**
     * Looser than equals: compares call type, both client types and the peer user id, ignoring
     * call id, status and times. Two separate calls to the same peer with the same types therefore
     * match.
     */
    public boolean isSame(UserCallLog that) {
        if (this == that) {
            return true;
        }

        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        return getCallType() == that.getCallType() && getClientType() == that.getClientType()
                && getPeerClientType() == that.getPeerClientType() && StringUtils
                .equals(getPeerUserId(), that.getPeerUserId());
    }
}
