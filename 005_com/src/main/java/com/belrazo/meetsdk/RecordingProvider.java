package com.belrazo.meetsdk;

public interface RecordingProvider {

    /**
     * The status of the current recording
     stopped = 0;
     started = 10;
     paused = 20;
     resumed = 30;
     */
    enum RecordingStatus {
        /**
         * Values are spaced by 10, so a value that is not a multiple of 10, such as 15, matches no
         * status.
         */
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);

        /**
         * Every value must be distinct, because valueOf(int) returns the first status in
         * declaration order whose value matches.
         */
        final int statusValue;

        private RecordingStatus(int statusValue) {
            this.statusValue = statusValue;
        }

        public int value() {
            return statusValue;
        }

        /**
         * Falls back to STOPPED when no status has the given value.
         */
        public static RecordingStatus valueOf(int value) {
            // This is a linear scan over all statuses. An unknown value falls through to STOPPED
            // instead of throwing, as the String valueOf would.
            for (RecordingStatus i : RecordingStatus.values()) {
                if (i.value() == value) {
                    return i;
                }
            }
            return STOPPED;
        }
    }

    /**
     * start recording the session
     * @param stopRecordingControlCallback callback for start recording
     */
    void startRecording(ApiCallback<Void> stopRecordingControlCallback);

    /**
     * pause recording the session
     * @param pauseRecordingControlCallback callback for pause recording
     */
    void pauseRecording(ApiCallback<Void> pauseRecordingControlCallback);

    /**
     * stop recording the session
     * @param pauseRecordingControlCallback callback for stop recording
     */
    void stopRecording(ApiCallback<Void> pauseRecordingControlCallback);

    /**
     * resume the previous paused video recording after pausing
     * @param resumeRecordingControlCallback callback for resume recording
     */
    void resumeRecording(ApiCallback<Void> resumeRecordingControlCallback);

    /**
     * Get the current recording status for the session.
     */
    RecordingStatus getRecordingStatus();
}
