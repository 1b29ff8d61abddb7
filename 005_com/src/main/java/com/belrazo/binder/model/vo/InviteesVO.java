/*
 * Parcelable bundle of invitation targets: six string lists plus a map of string lists keyed by
 * string. writeToParcel and the Parcel constructor move the fields in one fixed order, and CREATOR
 * rebuilds an instance through that constructor. An instance built with the no-argument
 * constructor keeps every field null until a setter runs, so getters may return null; isEmpty
 * treats null and empty lists alike.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteesVO implements Parcelable {
    public static String KEY = "InviteesVO";
    private List<String> phoneNumbers;
    private List<String> emails;
    private List<String> userIds;
    private List<String> teamIds;
    private List<String> uniqueIds;
    private List<String> facebookIds;
    private Map<String, List<String>> orgIds;

    public InviteesVO() {
    }

    /**
     * readStringList fills a list that already exists, so each list is allocated first; in a new
     * instance the fields are still null, so every check allocates.
     */
    public InviteesVO(Parcel data) {
        if (phoneNumbers == null) {
            phoneNumbers = new ArrayList<String>();
        }
        if (emails == null) {
            emails = new ArrayList<String>();
        }
        if (userIds == null) {
            userIds = new ArrayList<String>();
        }
        if (teamIds == null) {
            teamIds = new ArrayList<String>();
        }
        if (uniqueIds == null) {
            uniqueIds = new ArrayList<String>();
        }
        if (facebookIds == null) {
            facebookIds = new ArrayList<String>();
        }
        if (orgIds == null) {
            orgIds = new HashMap<String, List<String>>();
        }
        // Must match the write order in writeToParcel exactly; swapping any two reads would move
        // values into the wrong lists.
        data.readStringList(phoneNumbers);
        data.readStringList(emails);
        data.readStringList(userIds);
        data.readStringList(teamIds);
        data.readStringList(uniqueIds);
        data.readStringList(facebookIds);
        // Replaces the map allocated above with whatever map the parcel carries.
        orgIds = data.readHashMap(HashMap.class.getClassLoader());
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Setters keep the caller's list reference, so later changes to that list show through this
     * object.
     */
    public void setPhoneNumbers(List<String> numbers) {
        this.phoneNumbers = numbers;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getFacebookIds() {
        return facebookIds;
    }

    public void setFacebookIds(List<String> facebookIds) {
        this.facebookIds = facebookIds;
    }

    public Map<String, List<String>> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Map<String, List<String>> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(phoneNumbers);
        out.writeStringList(emails);
        out.writeStringList(userIds);
        out.writeStringList(teamIds);
        out.writeStringList(uniqueIds);
        out.writeStringList(facebookIds);
        // Written last, after the six lists, so the constructor reads it last.
        out.writeMap(orgIds);
    }

    /**
     * Both interface methods delegate to helpers: one calls the Parcel constructor, the other
     * allocates an array of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        public InviteesVO createFromParcel(Parcel in) {
            return readInviteesVO(in);
        }

        public InviteesVO readInviteesVO(Parcel in) {
            return new InviteesVO(in);
        }

        public InviteesVO[] newArray(int size) {
            return newInviteesVOArray(size);
        }

        public InviteesVO[] newInviteesVOArray(int size) {
            return new InviteesVO[size];
        }
    };

    /**
     * Prints the six lists but not orgIds.
     */
    @Override
    public String toString() {
        return "InviteesVO{" +
                "mPhoneNumbers=" + phoneNumbers +
                ", mEmails=" + emails +
                ", mUserIds=" + userIds +
                ", mTeamIds=" + teamIds +
                ", mUniqueIds=" + uniqueIds +
                ", mFacebookIds=" + facebookIds +
                '}';
    }

    /**
     * True only when emails, phoneNumbers, userIds, uniqueIds and teamIds are each null or empty;
     * facebookIds and orgIds are not checked, so an instance holding only Facebook IDs still
     * counts as empty.
     */
    public boolean isEmpty() {
        return (emails == null ||  emails.isEmpty())
                && (phoneNumbers == null ||phoneNumbers.isEmpty())
                && (userIds== null || userIds.isEmpty())
                && (uniqueIds == null || uniqueIds.isEmpty())
                && (teamIds == null || teamIds.isEmpty());
    }
}
