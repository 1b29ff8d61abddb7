/*
 * Represents a meeting, holding its details along with a UserBinder built from an item id and an
 * object id. Equality and hashing go only through that binder. Parceling writes just the two
 * binder ids. CREATOR reads them back into a fresh binder and hands it to MeetFactory.createMeet,
 * so the other fields come from the factory rather than from the parcel.
 */
package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.internal.meet.MeetFactory;

import java.util.List;

public class Meet implements Parcelable {

    private final String id;
    private final String topic;
    private final User host;
    private final boolean inProgress;
    private final long startTime;
    private final long endTime;
    private final long scheduleStartTime;
    private final long scheduleEndTime;
    private final int participantsCount;

    private final List<?> participants;
    private final String recordingUrl;

    private final UserBinder binder;

    public Meet(String ID, String topic, User host, boolean isInProgress, long startTime, long endTime,
         long scheduleStartTime, long scheduleEndTime, int participantsCount,
         List<?> participants, String meetRecordingUrl,
         String objectId, String itemId) {
        this.id = ID;
        this.topic = topic;
        this.host = host;
        this.inProgress = isInProgress;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scheduleStartTime = scheduleStartTime;
        this.scheduleEndTime = scheduleEndTime;
        this.participantsCount = participantsCount;
        this.participants = participants;
        this.recordingUrl = meetRecordingUrl;

        // The binder's id is taken from itemId, the last constructor argument, while objectId goes
        // to the binder's object id, despite objectId coming first in the parameter list.
        binder = new UserBinder();
        binder.setId(itemId);
        binder.setObjectId(objectId);
    }

    public String getId() {
        return id;
    }

    public User getHost() {
        return this.host;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public long getStartTime() {
        return startTime;
    }

    UserBinder getBinder() {
        return binder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain Meet.
        if (o == null || getClass() != o.getClass()) return false;

        if (o instanceof Meet) {
            Meet other = (Meet) o;
            // Equality is delegated to UserBinder.equals, so topic, host, times and participants
            // play no part.
            return (this.binder.equals(other.binder));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashing the same binder used by equals keeps equal Meets in the same hash bucket.
        return binder.hashCode();
    }

//////////////////////////////////////////////////////////////////////////////////////////
///////// Parcelable Implementation


    @Override
    public int describeContents() {
        return 0;
    }

    // Only the binder's item id and object id are parceled
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(binder.getId());
        dest.writeString(binder.getObjectId());
    }

    public static final Parcelable.Creator<Meet> CREATOR = new Parcelable.Creator<Meet>() {
        @Override
        public Meet createFromParcel(Parcel source) {
            // Reads must follow the write order in writeToParcel: binder id first, then object id.
            String id = source.readString();
            String objectId = source.readString();

            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);

            return MeetFactory.createMeet(binder);
        }

        @Override
        public Meet[] newArray(int size) {
            // Slots start as null, as the Parcelable.Creator contract expects.
            return new Meet[size];
        }
    };

}
