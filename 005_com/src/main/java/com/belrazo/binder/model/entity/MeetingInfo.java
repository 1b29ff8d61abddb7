/*
 * Plain holder for a meeting's status code and name, set and read through its accessors with no
 * validation.
 */
package com.belrazo.binder.model.entity;

public class MeetingInfo {
    private int meetStatus;
    private String meetName;

    public int getMeetStatus() {
        return meetStatus;
    }

    public void setMeetStatus(int meetStatus) {
        this.meetStatus = meetStatus;
    }

    public String getMeetName() {
        return meetName;
    }

    public void setMeetName(String meetName) {
        this.meetName = meetName;
    }
}
