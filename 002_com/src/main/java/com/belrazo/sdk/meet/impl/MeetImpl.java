/*
 * Wraps a UserBinder as a read-only Meet. The constructor copies the topic, host, times, recording
 * resource, acceptance and missed state into final fields, while getMembers, isUCMeet and getTags
 * read the binder again on each call. Equality and hash code depend only on the wrapped
 * UserBinder. As a Parcelable it writes just the binder's id and object id, and CREATOR rebuilds a
 * fresh UserBinder from those two strings before running the same constructor.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetImpl implements Meet {
    private final String sessionKey;
    private final String topic;
    private final User host;
    private final boolean inProgress;
    private final long startTime;
    private final long endTime;

    private final long scheduleStartTime;
    private final long scheduleEndTime;
    private final boolean recurrentMeet;

    private final boolean accepted;
    private final String meetUrl;
    private final String meetRecordingUrl;
    private final String meetRecordingName;
    private final String agenda;

    private final boolean missed;

    private final UserBinder userBinder;

    /**
     * These values are taken once here; later changes to the UserBinder do not show in the copied
     * fields.
     */
    public MeetImpl(UserBinder userBinder) {
        this.sessionKey = userBinder.getSessionKey();
        this.topic = userBinder.getName();
        this.host = new UserImpl(userBinder.getInnerBinder().getOwner());
        this.inProgress = userBinder.isMeetStarted();
        this.startTime = userBinder.getMeetStartTime();
        this.endTime = userBinder.getMeetEndTime();

        this.scheduleStartTime = userBinder.getScheduledStartTime();
        this.scheduleEndTime = userBinder.getScheduledEndTime();

        // The recording URL and name both stay null when the binder has no record resource.
        BinderResource res = userBinder.getMeetRecordResource();
        String resUrl = null;
        String resName = null;
        if (res != null) {
            resUrl = res.getUrl();
            resName = res.getName();
        }
        this.meetRecordingUrl = resUrl;
        this.recurrentMeet = userBinder.isRecurringMeet();
        // Accepted is the negation of canAcceptMeet: a meet that BinderUtil says can still be
        // accepted reports false.
        this.accepted = !BinderUtil.canAcceptMeet(userBinder);
        this.agenda = userBinder.getAgenda();
        this.meetUrl = userBinder.getMeetUrl();
        this.meetRecordingName = resName;

        // The missed flag is the result of isMeetAvailable.
        this.missed = isMeetAvailable(userBinder);
        this.userBinder = userBinder;
    }

    // Access type 0 with status 10 marks a missed meet.
    private boolean isMeetAvailable(UserBinder userBinder) {
        if (userBinder.getAccessType() == 0
                && userBinder.getStatus() == 10) {
            return true;
        }
        return false;
    }

    @Override
    public MeetDetail getMeetDetail() {
        // Each call returns a new MeetDetailImpl with its own interactors, which that object's
        // cleanup releases.
        return new MeetDetailImpl(this);
    }

    @Override
    public String getID() {
        return sessionKey;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public User getHost() {
        return host;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getScheduleStartTime() {
        return scheduleStartTime;
    }

    @Override
    public long getScheduleEndTime() {
        return scheduleEndTime;
    }

    @Override
    public List<User> getMembers() {
        // Members are mapped from the binder on every call rather than cached with the other
        // fields.
        return DataMapper.getMembersFromUserBinder(getUserBinder());
    }

    @Override
    public boolean isUCMeet() {
        return this.getUserBinder().isUCMeet();
    }

    @Override
    public boolean isRecurrentMeet() {
        return recurrentMeet;
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public String getMeetUrl() {
        return meetUrl;
    }

    @Override
    public String getMeetRecordingName() {
        return meetRecordingName;
    }

    @Override
    public String getAgenda() {
        return agenda;
    }

    @Override
    public String getMeetRecordingUrl() {
        return meetRecordingUrl;
    }

    @Override
    public boolean isMissed() {
        return missed;
    }

    @Override
    public Map<String, String> getTags() {
        Log.i("Meet", "getTags() called.");
        Map<String, String> tags = new HashMap<>();
        // The binder's tag list is cast through a raw List so its elements can be read as
        // BinderTag.
        for (BinderTag tag : (List<BinderTag>) (List) userBinder.getTags()) {
            try {
                String name = tag.getName();
                String value = tag.getValue();

                // The API_ prefix is stripped: because startsWith holds, indexOf returns 0 and the
                // name is cut at index 4, so API_color becomes color. Names without the prefix are
                // kept as they are. Tags with a null name or value are dropped, and a later tag
                // with the same stripped name replaces an earlier one.
                if (name != null && name.startsWith("API_")) {
                    name = name.substring(name.indexOf("API_") + 4);
                }

                if (name != null && value != null) {
                    tags.put(name, value);
                }
            } catch (NullPointerException e) {
                Log.e("Meet", e.toString());
            }
        }
        return tags;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // An exact class match is required, so an instance of a subclass never equals a MeetImpl.
        if (o == null || MeetImpl.class != o.getClass())
            return false;

        if (o instanceof MeetImpl) {
            MeetImpl meet = (MeetImpl) o;
            return this.userBinder.equals(meet.userBinder);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the wrapped UserBinder.
        return userBinder.hashCode();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the two identifiers are written, and createFromParcel must read them back in this
        // same order.
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getObjectId());
    }

    public static final Parcelable.Creator<MeetImpl> CREATOR
            = new Parcelable.Creator<MeetImpl>() {
        public MeetImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();
            // The rebuilt binder holds only the id and object id, so every other field of the new
            // MeetImpl comes from what an otherwise unset UserBinder returns.
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(objectId);
            return new MeetImpl(userBinder);
        }

        public MeetImpl[] newArray(int size) {
            return new MeetImpl[size];
        }
    };
}
