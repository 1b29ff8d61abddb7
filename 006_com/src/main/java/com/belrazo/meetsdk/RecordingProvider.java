/*
 * Lists the recording states, each tied to an integer code spaced by ten, and turns a raw code
 * back into its state with a linear search over the constants.
 */
package com.belrazo.meetsdk;

public interface RecordingProvider {
    enum RecordingStatus {
        STOPPED(0), STARTED(10), PAUSED(20), RESUMED(30);

        final int status;
        RecordingStatus(int status) {
            this.status = status;
        }

        public int value() {
            return status;
        }

        public static RecordingStatus valueOf(int status) {
            for (RecordingStatus item : values()) {
                if (item.value() == status) {
                    return item;
                }
            }
            // Any code that matches no constant, such as 15 or -1, maps to STOPPED instead of null
            // or an exception.
            return STOPPED;
        }
    }
}
