package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link SignFile}
 */
public class SignFileImpl extends FileImpl implements SignFile {

    private final SignatureFile signatureFile;
    private final List<User> allSignees;
    private final User currentSignee;
    private final User owner;
    private final SignFileState state;
    private final String declineReason;
    private final long declineTime;



    /**
     * Signees, current signee, owner, state and decline data are captured once here, so later
     * changes to the SignatureFile do not show in those getters. The per-signee lookups below read
     * the file each time they are called.
     */
    public SignFileImpl(SignatureFile signatureFile) {
        super(signatureFile);
        this.signatureFile = signatureFile;
        // buildSignees, loadDeclineReason and loadDeclineTime read this.signatureFile, so the
        // field must be assigned above before these calls.
        this.allSignees = buildSignees();
        this.currentSignee = toUser(signatureFile.getCurrentSignee());
        this.owner = new UserImpl(signatureFile.getCreator());
        this.state = SignFileState.valueOf(signatureFile.getSignStatus());
        this.declineReason = loadDeclineReason();
        this.declineTime = loadDeclineTime();
    }
    /**
     * The sign file obj contained in sdk
     * @return the sign file obj
     */
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Gets all signees of the sign file, in signing order.
     *
     * @return a list of the signees.
     */
    @Override
    public List<User> getAllSignees() {
        return allSignees;
    }

    /**
     * Gets the current signee who needs to sign the page.
     *
     * @return the current signee who needs to sign the page. {@code null} if no one needs to sign.
     */
    @Override
    public User getCurrentSignee() {
        return currentSignee;
    }

    /**
     * Gets the signature file's owner/creator
     *
     * @return the signature file's owner/creator.
     */
    @Override
    public User getOwner() {
        return owner;
    }

    /**
     * Gets the state of the signature file.
     *
     * @return the state of the signature file.
     */
    @Override
    public SignFileState getState() {
        return state;
    }
    /**
     * Get status for signee
     *
     * @return the status for signee
     */
    @Override
    public FileSigneeState getStateForSignee(User signee){
        // A signee matches on unique id plus org id (see findSignee). A user who is not a signee
        // gets an IllegalArgumentException, not a null result.
        BinderSignee binderSignee = findSignee(signee);
        if (binderSignee == null) {
            throw new IllegalArgumentException("User[UniqueId=" + signee.getUniqueId() + ", OrgId=" +
                    signee.getOrgId() + "] is not signee!");
        }
        int state = binderSignee.getStatus();
        return FileSigneeState.valueOf(state);
    }
    /**
     * Get the epoch time when the signee state change
     *
     * @param signee the signee to look up
     * @return the time of the signee's last state change
     */
    @Override
    public long getUpdatedTimeForSignee(User signee){
        // Uses the same matching and the same exception as getStateForSignee.
        BinderSignee binderSignee = findSignee(signee);
        if (binderSignee == null) {
            throw new IllegalArgumentException("User[UniqueId=" + signee.getUniqueId() + ", OrgId=" +
                    signee.getOrgId() + "] is not signee!");
        }
        return binderSignee.getUpdatedTime();
    }

    /**
     * Gets the reason why the signee declined to sign the sign file.
     *
     * @return the decline reason, or an empty string if nobody declined
     */
    @Override
    public String getDeclineReason() {
        return declineReason;
    }

    /**
     * The epoch time when the signee declined to sign the sign file.
     *
     * @return the decline time, or -1 if nobody declined
     */
    @Override
    public long getDeclineTime() {
        return declineTime;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * Only the id and object id are written. readFromParcel must read them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signatureFile.getId());
        dest.writeString(signatureFile.getObjectId());
    }

    public static final Parcelable.Creator<SignFileImpl> CREATOR = new Parcelable.Creator<SignFileImpl>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public SignFileImpl createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public SignFileImpl[] newArray(int size) {
            return newSignFileArray(size);
        }

        // The rebuilt SignatureFile carries only an id and an object id. The constructor then
        // derives signees, state and decline data from that bare object, not from the sender's
        // data.
        private SignFileImpl readFromParcel(Parcel source) {
            String id = source.readString();
            String objId = source.readString();
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(id);
            signatureFile.setObjectId(objId);
            return new SignFileImpl(signatureFile);
        }

        private SignFileImpl[] newSignFileArray(int size) {
            return new SignFileImpl[size];
        }
    };


    /**
     * A null signee becomes a null User. This is how getCurrentSignee returns null when nobody
     * needs to sign.
     */
    private User toUser(BinderSignee binderSignee) {
        return binderSignee == null ? null : new UserImpl(binderSignee.getActor());
    }

    /**
     * Returns "" rather than null when no signee has status 3, so callers can always use the
     * result as a string.
     */
    private String loadDeclineReason() {
        BinderSignee binderSignee = findDeclinedSignee();
        if (binderSignee != null) {
            return binderSignee.getDeclineReason();
        } else {
            return "";
        }
    }

    /**
     * Returns -1 as the "nobody declined" value. The time is the declined signee's last update
     * time.
     */
    private long loadDeclineTime() {
        BinderSignee binderSignee = findDeclinedSignee();
        if (binderSignee != null) {
            return binderSignee.getUpdatedTime();
        } else {
            return -1;
        }
    }

    /**
     * The first signee in signing order whose status is 3 is the one reported as declined. Both
     * decline loaders call this, so the list is scanned twice during construction.
     */
    private BinderSignee findDeclinedSignee() {
        List<BinderSignee> signeeList = signatureFile.getOrderedSignees();
        for (BinderSignee signee : signeeList) {
            if (signee.getStatus() == 3) {
                return signee;
            }
        }
        return null;
    }

    /**
     * Keeps the signing order of getOrderedSignees. Each entry goes through toUser, so a null
     * entry would become a null User.
     */
    private List<User> buildSignees() {
        List<User> allSignees = new ArrayList<>();

        List<BinderSignee> signeeList = signatureFile.getOrderedSignees();
        for (BinderSignee binderSignee : signeeList) {
            allSignees.add(toUser(binderSignee));
        }
        return allSignees;
    }

    /**
     * Unique ids must be equal, and the org ids must either both be empty (null or "") or be the
     * same non-empty value. For example, org "" matches a signee org of null, but org "a" does not
     * match null.
     */
    private BinderSignee findSignee(User signee) {
        List<BinderSignee> signees = signatureFile.getOrderedSignees();
        String orgId = signee.getOrgId();
        for (BinderSignee binderSignee : signees) {
            UserObject uoInSignee = binderSignee.getActor();
            String orgIdInSignee = uoInSignee.getOrgId();
            if (uoInSignee.getUniqueId().equals(signee.getUniqueId())) {
                if (StringUtils.isEmpty(orgId) && StringUtils.isEmpty(orgIdInSignee)) {
                    return binderSignee;
                }
                if ((!StringUtils.isEmpty(orgId)) && orgId.equals(orgIdInSignee)) {
                    return binderSignee;
                }
            }
        }
        return null;
    }
}
