/*
 * A parcelable holder for several groups of invitees: five string lists (emails, user ids, team
 * ids, unique ids and Facebook ids) and a map from string keys to string lists. Callers fill it
 * through setters. writeToParcel writes the five lists and then the map in a fixed order. CREATOR
 * rebuilds an instance through the Parcel constructor, which reads the values back in that same
 * order.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VO class for invitees
 */
public class InviteesVO implements Parcelable {

    /**
     * This field is not final, so an assignment anywhere changes it for every user of the class.
     */
    public static String KEY = "InviteesVO";

    private List<String> mEmails;

    private List<String> mUserIds;

    private List<String> mTeamIds;

    private List<String> mUniqueIds;

    private List<String> mFacebookIds;

    /**
     * This is the only non-list field. It travels through writeMap and readHashMap, not through
     * the string-list calls.
     */
    private Map<String, List<String>> mOrgIds;

    /**
     * Every field stays null until its setter runs, so a getter called before that returns null.
     */
    public InviteesVO() {

    }

    /**
     * Getter of mEmails
     */
    public List<String> getEmails() {
        return mEmails;
    }

    /**
     * Setter of mEmails
     */
    public void setEmails(List<String> emails) {
        this.mEmails = emails;
    }

    /**
     * Getter of mUserIds
     */
    public List<String> getUserIds() {
        return mUserIds;
    }

    /**
     * Setter of mUserIds
     */
    public void setUserIds(List<String> userIds) {
        this.mUserIds = userIds;
    }

    /**
     * Getter of mTeamIds
     */
    public List<String> getTeamIds() {
        return mTeamIds;
    }

    /**
     * Setter of mTeamIds
     */
    public void setTeamIds(List<String> teamIds) {
        this.mTeamIds = teamIds;
    }

    /**
     * Getter of mUniqueIds
     */
    public List<String> getUniqueIds() {
        return mUniqueIds;
    }

    /**
     * Setter of mUniqueIds
     */
    public void setUniqueIds(List<String> uniqueIds) {
        this.mUniqueIds = uniqueIds;
    }

    /**
     * Getter of mFacebookIds
     */
    public List<String> getFacebookIds() {
        return mFacebookIds;
    }

    /**
     * Setter of mFacebookIds
     */
    public void setFacebookIds(List<String> facebookIds) {
        this.mFacebookIds = facebookIds;
    }

    /**
     * The reads must follow the exact order of writeToParcel: emails, user ids, team ids, unique
     * ids, Facebook ids, then the map. Swapping two lines would silently put team ids into the
     * user-id list, for example, with no error raised.
     */
    public InviteesVO(Parcel in) {
        if (mEmails == null) {
            mEmails = new ArrayList<String>();
        }

        if (mUserIds == null) {
            mUserIds = new ArrayList<String>();
        }

        if (mTeamIds == null) {
            mTeamIds = new ArrayList<String>();
        }

        if (mUniqueIds == null) {
            mUniqueIds = new ArrayList<String>();
        }

        if (mFacebookIds == null) {
            mFacebookIds = new ArrayList<String>();
        }
        if (mOrgIds == null) {
            mOrgIds = new HashMap<String, List<String>>();
        }

        // readStringList fills the list it is given, which is why each list is created above
        // before this call.
        in.readStringList(mEmails);
        in.readStringList(mUserIds);
        in.readStringList(mTeamIds);
        in.readStringList(mUniqueIds);
        in.readStringList(mFacebookIds);
        // The map returned by readHashMap replaces the empty HashMap created above.
        mOrgIds = in.readHashMap(HashMap.class.getClassLoader());
    }

    /**
     * Getter of mOrgIds
     */
    public Map<String, List<String>> getOrgIds() {
        return mOrgIds;
    }

    /**
     * Setter of mOrgIds
     */
    public void setOrgIds(Map<String, List<String>> orgIds) {
        this.mOrgIds = orgIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeStringList(mEmails);
        dest.writeStringList(mUserIds);
        dest.writeStringList(mTeamIds);
        dest.writeStringList(mUniqueIds);
        dest.writeStringList(mFacebookIds);
        dest.writeMap(mOrgIds);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public InviteesVO createFromParcel(Parcel parcel) {
            return new InviteesVO(parcel);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };

    @Override
    public String toString() {
        // The text lists the five lists only; the map is left out.
        return "InviteesVO{" +
                "mEmails=" + mEmails +
                ", mUserIds=" + mUserIds +
                ", mTeamIds=" + mTeamIds +
                ", mUniqueIds=" + mUniqueIds +
                ", mFacebookIds=" + mFacebookIds +
                '}';
    }
}
