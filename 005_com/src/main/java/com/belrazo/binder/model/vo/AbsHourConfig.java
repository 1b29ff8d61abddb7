/*
 * Holds the opening hours of one period as a start time, an end time and a closed flag. The times
 * are plain strings that are never parsed or checked against each other.
 */
package com.belrazo.binder.model.vo;

/**
 * @brief Base configuration of hours
 */
public abstract class AbsHourConfig {

    private String startTime;
    private String endTime;
    /**
     * Defaults to false until setClosed is called.
     */
    private boolean closed;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
