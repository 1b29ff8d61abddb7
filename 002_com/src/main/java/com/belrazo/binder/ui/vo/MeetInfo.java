/*
 * Holds a meeting's topic, agenda, start and end dates, recurrence rule, time zone and two on/off
 * options, and carries them between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must agree field for field on order. CREATOR links the two so the framework
 * can rebuild an instance from a Parcel.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MeetInfo implements Parcelable {
    private String topic;
    private String agenda;
    private Date startDate;
    private Date endDate;
    private boolean addToCalendarEnabled;
    private boolean autoRecordingEnabled;
    private String rRule;
    private String timeZone;

    public MeetInfo() {

    }

    /**
     * Reads in the same order writeToParcel writes: topic, agenda, rRule, two epoch-millisecond
     * longs for the dates, then two int flags. Moving any one read shifts every later field.
     */
    public MeetInfo(Parcel in) {
        topic = in.readString();
        agenda = in.readString();
        rRule = in.readString();
        startDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        // Any nonzero int is taken as true, matching the 1 or 0 that writeToParcel stores for each
        // flag.
        addToCalendarEnabled = in.readInt() == 0? false : true;
        autoRecordingEnabled = in.readInt() == 0? false : true;
    }
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRRule() {
        return rRule;
    }

    public void setRRule(String rRule) {
        this.rRule = rRule;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isAddToCalendarEnabled() {
        return addToCalendarEnabled;
    }

    public void setAddToCalendarEnabled(boolean addToCalendarEnabled) {
        this.addToCalendarEnabled = addToCalendarEnabled;
    }

    public boolean isAutoRecordingEnabled() {
        return autoRecordingEnabled;
    }

    public void setAutoRecordingEnabled(boolean autoRecordingEnabled) {
        this.autoRecordingEnabled = autoRecordingEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic);
        dest.writeString(agenda);
        dest.writeString(rRule);
        // getTime() is called on both dates, so startDate and endDate must be set before the
        // object is parcelled.
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeInt(addToCalendarEnabled?1:0);
        dest.writeInt(autoRecordingEnabled?1:0);
    }

    /**
     * Lets the framework build a MeetInfo from a Parcel through the Parcel constructor, or make an
     * empty typed array for bulk reads.
     */
    public static final Creator<MeetInfo> CREATOR = new Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel in) {
            return new MeetInfo(in);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            return new MeetInfo[size];
        }
    };
}
