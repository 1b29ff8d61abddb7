/*
 * Holds the shared constants and plain data holders passed between the app and the video provider:
 * session status codes, video size codes, camera types, the meeting join config, proxy settings
 * and one roster entry. The holders have public fields and no logic except MXRoster.toString, so
 * callers fill them directly before passing them to calls such as joinVideo and appRosterJoined.
 */
package com.belrazo.mxvideo;

public interface MXAVConfig {

    /**
     * Session status codes follow a session from none (0) through joining (2) and joined (3) to
     * leaving (4) and left (5), with 1 for error.
     */
    public static final int kAVSessionStatusNone = 0; 
    public static final int kAVSessionStatusError = 1;
    public static final int kAVSessionStatusJoining = 2; 
    public static final int kAVSessionStatusJoined = 3;
    public static final int kAVSessionStatusLeaving = 4;
    public static final int kAVSessionStatusLeft = 5;

    /**
     * Video size codes run from 0 for the smallest to 2 for the largest.
     */
    public static final int MX_VIDEOSIZE_90P = 0;
    public static final int MX_VIDEOSIZE_180P = 1;
    public static final int MX_VIDEOSIZE_360P = 2;
    
    /**
     * INVALID is -1, so a camera code below 0 means no usable camera.
     */
    public static enum CameraType {
        INVALID(-1),
        FRONT(0),
        BACK(1);

        private int code;

        private CameraType(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    public static class MXVideoConfConfig{
        public String meetId;
        public String rosterId;
        public String token;
        public String serverAddr;
        
        public int    tcpPort;
        public int    udpPort;
        public boolean isBroadcast;
        public boolean isPresenter;
    }

    public static class MXNetworkProxy{
        /**
         * The proxy strings start as empty strings rather than null, but MXAVProvider.joinVideo
         * overwrites them with whatever NetworkProxy holds.
         */
        public String proxy = "";
        public int port;
        public boolean authorization;
        public String name = "";
        public String pass = "";
        public boolean socket5Enabled;
        public boolean httpsEnabled;
        public boolean httpEnabled;
    }

    public static class MXRoster {
        public String rosterId;
        public String name;
        public String firstName;
        public String lastName;
        
        public boolean isPresenter;
        public boolean isHost;
        
        public int     acState;
        public int     vcState;
        
        @Override
        public String toString() {
            // Prints the id and name, then first and last name in brackets, e.g. "r1 Ann
            // [Ann:Lee]". A null field prints as "null".
            return rosterId + " " + name + "[" + firstName + ":" + lastName + "]";
        }
    }

}
