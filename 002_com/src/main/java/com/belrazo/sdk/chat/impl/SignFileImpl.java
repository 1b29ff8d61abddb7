/*
 * Wraps a SignatureFile as an SDK sign file, deriving the signee users, owner, state and decline
 * details once in the constructor. Per-user queries search the file's ordered signee list again on
 * each call and match users by unique id plus org id. Parceling carries only the id and object id,
 * so an instance read back is rebuilt from a SignatureFile holding just those two values.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SignFileImpl extends FileImpl implements SignFile {

    /**
     * Reads the two strings in the order writeToParcel wrote them: id first, then object id.
     */
    public static final Parcelable.Creator<SignFileImpl> CREATOR = new Parcelable.Creator<SignFileImpl>() {
        @Override
        public SignFileImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(id);
            signatureFile.setObjectId(objectId);

            return new SignFileImpl(signatureFile);
        }

        @Override
        public SignFileImpl[] newArray(int size) {
            return new SignFileImpl[size];
        }
    };

    private final SignatureFile signatureFile;
    private final List<User> allSignees;
    private final User currentSignee;
    private final User owner;
    private final SignFileState state;
    private final String declineReason;
    private final long declineTime;

    /**
     * The signatureFile field must be assigned before buildSignees and the decline lookups run,
     * because they read the file through that field.
     */
    public SignFileImpl(SignatureFile signatureFile) {
        super(signatureFile);
        this.signatureFile = signatureFile;
        this.allSignees = buildSignees();
        // All derived values are fixed here in final fields, so later changes to the SignatureFile
        // do not show up in them.
        this.currentSignee = toSigneeUser(signatureFile.getCurrentSignee());
        this.owner = new UserImpl(signatureFile.getCreator());
        this.state = SignFileState.valueOf(signatureFile.getSignStatus());
        this.declineReason = findDeclineReason();
        this.declineTime = findUpdatedTime();

    }

    /**
     * A null signee maps to a null user, so currentSignee is null when the file reports none.
     */
    private User toSigneeUser(BinderSignee binderSignee) {
        return binderSignee == null ? null : new UserImpl(binderSignee.getActor());
    }

    /**
     * Returns an empty string, not null, when no signee has declined.
     */
    private String findDeclineReason() {
        String declineReason = "";
        BinderSignee declinedSignee = findDeclinedSignee();
        if (declinedSignee != null) {
            declineReason = declinedSignee.getDeclineReason();
        }
        return declineReason;
    }

    /**
     * Uses -1 as the no-decline marker. For example, signees with statuses 1 and 2 yield -1, while
     * statuses 1 and 3 yield the second signee's updated time.
     */
    private long findUpdatedTime() {
        long declineTime = -1;
        BinderSignee declinedSignee = findDeclinedSignee();
        if (declinedSignee != null) {
            declineTime = declinedSignee.getUpdatedTime();
        }
        return declineTime;
    }

    /**
     * Scans in signing order and stops at the first declined signee, so only one decline is
     * reported even if several exist.
     */
    private BinderSignee findDeclinedSignee() {
        BinderSignee declinedSignee = null;
        List<BinderSignee> signees = signatureFile.getOrderedSignees();
        for (BinderSignee signee : signees) {
            // status 3: declined
            if (signee.getStatus() == 3) {
                declinedSignee = signee;
                break;
            }
        }
        return declinedSignee;
    }

    private List<User> buildSignees() {
        List<User> users = new ArrayList<>();
        List<BinderSignee> signees = signatureFile.getOrderedSignees();
        for (BinderSignee signee : signees) {
            users.add(toSigneeUser(signee));
        }
        return users;
    }

    /**
     * Requires equal unique ids, then either both org ids empty or equal non-empty org ids. For
     * example, unique id "u1" with an empty org matches actor "u1" with a null org but not one
     * with org "o2". Returns null when nothing matches.
     */
    private BinderSignee findSignee(User signee) {
        BinderSignee signeeFound = null;
        List<BinderSignee> signees = signatureFile.getOrderedSignees();
        String signeeOrgId = signee.getOrgId();

        for (BinderSignee binderSignee : signees) {
            UserObject actor = binderSignee.getActor();
            String orgId = actor.getOrgId();
            if (actor.getUniqueId().equals(signee.getUniqueId())) {
                if (StringUtils.isEmpty(signeeOrgId) && StringUtils.isEmpty(orgId)) {
                    signeeFound = binderSignee;
                    break;
                }

                if (!StringUtils.isEmpty(signeeOrgId) && signeeOrgId.equals(orgId)) {
                    signeeFound = binderSignee;
                    break;
                }
            }
        }
        return signeeFound;
    }

    @Override
    public List<User> getAllSignees() {
        return allSignees;
    }

    @Override
    public User getCurrentSignee() {
        return currentSignee;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public SignFileState getState() {
        return state;
    }

    @Override
    public FileSigneeState getStateForSignee(User user) {
        // Throws IllegalArgumentException, rather than returning null, when the user is not among
        // the signees.
        BinderSignee actor = findSignee(user);
        if (actor != null) {
            return FileSigneeState.valueOf(actor.getStatus());
        }

        throw new IllegalArgumentException("User[UniqueId="+user.getUniqueId()+", OrgId=" + user.getOrgId() + "] is not signee!");
    }

    @Override
    public long getUpdatedTimeForSignee(User user) {
        // Uses the same lookup and throws the same exception as getStateForSignee.
        BinderSignee actor = findSignee(user);
        if (actor != null) {
            return actor.getUpdatedTime();
        }

        throw new IllegalArgumentException("User[UniqueId="+user.getUniqueId()+", OrgId=" + user.getOrgId() + "] is not signee!");
    }

    @Override
    public String getDeclineReason() {
        return declineReason;
    }

    @Override
    public long getDeclineTime() {
        return declineTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and object id are written. The signees, owner and state are recomputed from a
     * bare SignatureFile when the object is read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signatureFile.getId());
        dest.writeString(signatureFile.getObjectId());
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }
}
