package com.belrazo.sdk.meet.model;

/**
 * The class contains data for a meet expire notification,
 * including the remaining time.
 */
public class MeetExpiredData {
    /**
     * Both values are stored exactly as given, with no unit conversion or range check, so a
     * negative remainTime is kept as is.
     */
    private final long maxDuration;
    private final long remainTime;

    public MeetExpiredData(long maxDuration, long remainTime) {
        this.maxDuration = maxDuration;
        this.remainTime = remainTime;
    }

    /**
     * Get max allowed duration for meet.
     *
     * @return max allowed duration for meet
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Get remaining time to meet end
     *
     * @return remaining time until the end of meet
     */

    public long getRemainTime() {
        return remainTime;
    }
}
