package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.ui.util.SipUri;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The call abstract to include UC call and Phone call.
 */
public class Call implements Parcelable {

    /**
     * Every getter reads through callLog without a null check, so a Call built with a null log
     * fails on first use; only writeToParcel skips a null log.
     */
    private static final String TAG = Call.class.getSimpleName();

    private UserCallLog callLog;

    private String peerUserId;
    private String peerSipAddress;
    private User peerUser;
    /**
     * Once true, getPeerUser stops looking up and keeps whatever setPeerUser stored, even null.
     */
    private boolean peerUserSet;
    private long callStartTime;
    private long createdTime;
    /**
     * Parsed lazily from the peer SIP address and shared by getDisplayName, getSipUserName and
     * getSipContactAddress.
     */
    private SipUri.ParsedSipContactInfos sipContactInfos;

    public Call(UserCallLog callLog) {
        this.callLog = callLog;
    }

    public long getSequence() {
        return callLog.getSequence();
    }

    /**
     * Tells whether is the UC Call.
     *
     * @return <code>True</code> if yes, <code>False</code> otherwise.
     */
    public boolean isUcCall() {
        // 10 and 20 are the same values PeerClientType uses for UC and PHONE.
        return callLog.getPeerClientType() == Constants.CallClientType.UC;
    }

    /**
     * Tells whether is the Phone Call.
     *
     * @return <code>True</code> if yes, <code>False</code> otherwise.
     */
    public boolean isPhoneCall() {
        return callLog.getPeerClientType() == Constants.CallClientType.PHONE;
    }

    /**
     * Tells whether this call was placed by this user (call type OUTBOUND).
     *
     * @return <code>True</code> if yes, <code>False</code> otherwise.
     */
    public boolean isOutgoing() {
        return callLog.getCallType() == Constants.CallType.OUTBOUND;
    }

    /**
     * Tells whether this call came in to this user (call type INBOUND).
     *
     * @return <code>True</code> if yes, <code>False</code> otherwise.
     */
    public boolean isIncoming() {
        return callLog.getCallType() == Constants.CallType.INBOUND;
    }

    /**
     * Tells whether is the missed Call.
     *
     * @return <code>True</code> if yes, <code>False</code> otherwise.
     */
    public boolean isMissedCall() {
        // Only phone calls can be missed; a UC call returns false whatever its state.
        return isPhoneCall() && isIncoming() && (getCallState() == CallState.NO_ANSWER || getCallState() == CallState.CANCELED || getCallState() == CallState.DECLINED);
    }

    /**
     * Get the meet id.
     *
     * @return The meet id.
     */
    public String getMeetId() {
        return callLog.getMeetId();
    }

    /**
     * Get the peer user id.
     *
     * @return The peer user id.
     */
    public String getPeerUserId() {
        // A null from the log is not cached, so it is read again next time.
        if (peerUserId == null) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    /**
     * Return the peer client type.
     *
     * @return The peer client type.
     */
    public PeerClientType getPeerClientType() {
        return PeerClientType.fromValue(callLog.getPeerClientType());
    }

    /**
     * Get the peer sip address.
     *
     * @return The peer sip address.
     */
    public String getPeerSipAddress() {
        if (peerSipAddress == null) {
            peerSipAddress = callLog.getPeerSipAddress();
        }
        return peerSipAddress;
    }

    /**
     * The call start time.
     *
     * @return The call start time.
     */
    public long getCallStartTime() {
        // Zero means "not loaded", so a log value of 0 is re-read on every call.
        if (callStartTime == 0) {
            callStartTime = callLog.getCallStartTime();
        }
        return callStartTime;
    }

    /**
     * Fetch the peer avatar.
     *
     * @param callback The result callback.
     */
    public void fetchPeerAvatar(ApiCallback<String> callback) {
        // Called for its side effect of filling peerUser.
        getPeerUser();
        if (peerUser != null) {
            peerUser.fetchAvatar(callback);
        } else if (callback != null) {
            callback.onError(-3000, "No peer user");
        }
    }

    /**
     * Gets the peer user.
     *
     * @return The peer user.
     */
    public User getPeerUser() {
        // The lookup uses the peer user id when present, else the SIP user name as a phone number.
        // A null result is not remembered, so the lookup repeats on each call until setPeerUser
        // marks it final.
        if (peerUser == null && !peerUserSet) {
            String peerUserId = getPeerUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                peerUser = CallManager.getInstance().getUserByUserId(peerUserId);
            } else {
                // Try number
                peerUser = CallManager.getInstance().getUserByPhoneNum(getSipUserName());
            }
        }

        if (peerUserObject == null && !peerUserSet) {
            // The cast assumes every User returned here is a UserImpl; any other implementation
            // throws ClassCastException.
            peerUserObject = peerUser != null ? ((UserImpl) peerUser).getUserObject() : null;
        }
        return peerUser;
    }

    void setPeerUser(User peerUser) {
        this.peerUser = peerUser;
        peerUserObject = peerUser != null ? ((UserImpl) peerUser).getUserObject() : null;
        peerUserSet = true;
    }

    boolean isPeerUserSet() {
        return peerUserSet;
    }

    /**
     * Filled only by getPeerUser or setPeerUser, so read it through getPeerUserObject, which runs
     * the lookup first.
     */
    private UserObject peerUserObject;
    private UserObject getPeerUserObject() {
        getPeerUser();
        return peerUserObject;
    }

    /**
     * Get the peer user display name.
     *
     * @return The peer user display name.
     */
    public String getDisplayName() {
        // Fallback order: resolved contact's full name, then the names stored in the log, then the
        // SIP display name, then the phone number. The result is never null, only "" at worst.
        String peerUserId = getPeerUserId();
        if (!StringUtils.isEmpty(peerUserId)) {
            UserObject contact = getPeerUserObject();
            if (contact != null) {
                return CoreStringUtil.getFullName(contact.getFirstName(), contact.getLastName(), contact.getEmail(), "");
            }
        } else {
            String number = getSipUserName();
            if (!StringUtils.isEmpty(number)) {
                UserObject contact = getPeerUserObject();
                if (contact != null) {
                    return CoreStringUtil.getFullName(contact.getFirstName(), contact.getLastName(), contact.getEmail(), "");
                }
            }
        }

        String name = CoreStringUtil.getFullName(callLog.getPeerFirstName(), callLog.getPeerLastName(), null, "");
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        if (sipContactInfos == null) {
            sipContactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        name = sipContactInfos.displayName;
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        name = SipUri.getPhoneNumber(sipContactInfos);
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        return "";
    }

    /**
     * Gets the sip user name.
     *
     * @return The sip user name.
     */
    public String getSipUserName() {
        if (sipContactInfos == null) {
            sipContactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return sipContactInfos.userName;
    }

    /**
     * Gets the sip contact address.
     *
     * @return The sip contact address.
     */
    private String getSipContactAddress() {
        if (sipContactInfos == null) {
            sipContactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return sipContactInfos.getContactAddress();
    }

    /**
     * Returns the call state.
     *
     * @return The call state.
     * @see CallState
     */
    public CallState getCallState() {
        return CallState.valueOf(callLog.getCallStatus());
    }

    /**
     * Tells whether is the same call.
     *
     * @param call The call to be matched with this call.
     * @return True if yes, False otherwise.
     */
    public boolean isSameCall(Call call) {
        // This matches peers, not logs, unlike equals: two different logs with the same peer user
        // id count as the same call.
        if (this == call) return true;
        if (call == null || getClass() != call.getClass()) return false;

        String lPeerUserId = this.getPeerUserId();
        String rPeerUserId = call.getPeerUserId();
        // When only one side has a user id, the other side's phone number is resolved to a contact
        // and that contact's user id is compared.
        if (StringUtils.isEmpty(lPeerUserId)) {
            if (StringUtils.isEmpty(rPeerUserId)) {
                // Both are non UC call
                String lPeerSipNum = getSipUserName();
                String rPeerSipNum = call.getSipUserName();
                if (SipUri.isPhoneNumber(lPeerSipNum) && SipUri.isPhoneNumber(rPeerSipNum)) {
                    // Match user id
                    UserObject lPeer = getPeerUserObject();
                    UserObject rPeer = call.getPeerUserObject();
                    if (lPeer != null && rPeer != null && StringUtils.equals(lPeer.getUserId(), rPeer.getUserId())) {
                        return true;
                    }
                }
            } else {
                String lPeerSipNum = getSipUserName();
                if (SipUri.isPhoneNumber(lPeerSipNum)) {
                    // Match user id
                    UserObject lPeer = getPeerUserObject();
                    if (lPeer != null && StringUtils.equals(lPeer.getUserId(), rPeerUserId)) {
                        return true;
                    }
                }
            }
        } else {
            if (StringUtils.isEmpty(rPeerUserId)) {
                String rPeerSipNum = call.getSipUserName();
                if (SipUri.isPhoneNumber(rPeerSipNum)) {
                    // Match user id
                    UserObject rPeer = call.getPeerUserObject();
                    if (rPeer != null && StringUtils.equals(lPeerUserId, rPeer.getUserId())) {
                        return true;
                    }
                }
            } else {
                // Both are UC call
                if (StringUtils.equals(lPeerUserId, rPeerUserId)) {
                    return true;
                }
            }
        }

        // This is the fallback when no user id match was found; an empty left address never
        // matches, even against another empty one.
        String lPeerSipAddress = getSipContactAddress();
        String rPeerSipAddress = call.getSipContactAddress();
        if (!StringUtils.isEmpty(lPeerSipAddress) && StringUtils.equals(lPeerSipAddress, rPeerSipAddress)) {
            return true;
        }

        return false;
    }

    UserCallLog getCallLog() {
        return callLog;
    }

    @Override
    public String toString() {
        return "Call{" + "mCallLog=" + callLog + ", contactAddress=" + getSipContactAddress() + '}';
    }

    public long getCreatedTime() {
        if (createdTime == 0) {
            createdTime = callLog.getCallCreatedTime();
        }
        return createdTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (callLog != null) {
            // Only the id and object id cross the parcel; every other field of the restored log is
            // left unset.
            dest.writeString(callLog.getId());
            dest.writeString(callLog.getObjectId());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Call call = (Call) o;

        // Equality and hashCode go only by the log, so cached peer data never affects them.
        return callLog.equals(call.callLog);
    }

    @Override
    public int hashCode() {
        return callLog.hashCode();
    }

    public static final Parcelable.Creator<Call> CREATOR
            = new Parcelable.Creator<Call>() {

        public Call createCall(Parcel parcel) {
            UserCallLog callLog = new UserCallLog();
            String Id = parcel.readString();
            String objId = parcel.readString();
            // Ids are set only when both are non-empty; otherwise the Call wraps a blank
            // UserCallLog.
            if (!StringUtils.isEmpty(Id) && !StringUtils.isEmpty(objId)) {
                callLog.setId(Id);
                callLog.setObjectId(objId);
            }
            return new Call(callLog);
        }

        public Call[] createCallArray(int size) {
            return new Call[size];
        }

        @Override
        public Call[] newArray(int size) {
            return createCallArray(size);
        }

        @Override
        public Call createFromParcel(Parcel parcel) {
            return createCall(parcel);
        }
    };
}
