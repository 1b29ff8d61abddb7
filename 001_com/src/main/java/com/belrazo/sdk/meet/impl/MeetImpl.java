/*
 * Wraps a UserBinder as a Meet. Most values are copied into final fields at construction, so those
 * getters return a snapshot taken at that moment. getMembers and isUCMeet instead read the
 * UserBinder on every call. Equality and hashing delegate to the UserBinder. Parceling carries
 * only the binder's id and object id, and CREATOR rebuilds a bare UserBinder from them and runs
 * the normal constructor on it.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;

import java.util.List;

/**
 * The internal Meet implementation class
 */
public class MeetImpl implements Meet {
    private final UserBinder userBinder;
    private final boolean inProgress;

    private final String sessionKey;
    private final String topic;
    private final long startTime;
    private final long endTime;
    private final long scheduleStartTime;
    private final long scheduleEndTime;
    private final User host;
    private final boolean recurrentMeet;
    private final String meetUrl;
    private final String agenda;
    private final String meetRecordingUrl;
    private final String meetRecordingName;
    private final boolean accepted;

    /**
     * Reads the owner through getInnerBinder().getOwner(), so the binder must have an inner binder
     * with an owner by this point.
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
        // With no recording resource, the URL and name both stay null; otherwise both come from
        // the same resource.
        BinderResource meetRecordResource = userBinder.getMeetRecordResource();
        String url = null;
        String fileName = null;
        if (meetRecordResource != null) {
            url = meetRecordResource.getUrl();
            fileName = meetRecordResource.getName();
        }
        this.meetRecordingUrl = url;
        this.recurrentMeet = userBinder.isRecurringMeet();
        // Inverts canAcceptMeet: a meet the user can still accept is reported as not accepted, and
        // one that can no longer be accepted as accepted.
        this.accepted = !BinderUtil.canAcceptMeet(userBinder);
        this.agenda = userBinder.getAgenda();
        this.meetUrl = userBinder.getMeetUrl();
        this.meetRecordingName = fileName;
        this.userBinder = userBinder;
    }

    @Override
    public MeetDetail getMeetDetail() {
        // A new MeetDetailImpl is created on every call. Each one holds its own interactors, which
        // its cleanup releases.
        return  new MeetDetailImpl(this);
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
        return  host;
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
        // Recomputed from the binder on every call, unlike the snapshot fields, so it reflects the
        // binder's current members.
        return DataMapper.getMembersFromUserBinder(getUserBinder());
    }

    @Override
    public boolean isUCMeet() {
        return getUserBinder().isUCMeet();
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

    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * Two meets are equal when their UserBinders are equal, regardless of the values copied into
     * the other fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (o instanceof MeetImpl) {
            MeetImpl other = (MeetImpl) o;
            return userBinder.equals(other.userBinder);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return userBinder.hashCode();
    }

    public int describeContents() {
        return 0;
    }


    /**
     * Only the id and object id are written, in this order. createFromParcel must read them in the
     * same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getObjectId());
    }
    public static final Parcelable.Creator<MeetImpl> CREATOR = new Parcelable.Creator<MeetImpl>() {
        @Override
        public MeetImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            // The rebuilt binder has only its id and object id set. The constructor then derives
            // every other field from whatever this bare binder reports.
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(objectId);

            return new MeetImpl(userBinder);
        }

        @Override
        public MeetImpl[] newArray(int size) {
            return new MeetImpl[size];
        }
    };

}
