package com.belrazo.meetsdk;

/**
 * @exclude
 */
public interface MxParticipant {
    /**
     * Values returned by getIdentifyType(). UNIQUE_ID means getIdentifyId() holds a unique id, and
     * MAIL means it holds a mail address.
     */
    public static final int IDENTIFY_UNIQUE_ID = 0;
    public static final int IDENTIFY_TYPE_MAIL = 1;

    /**
     * User ID of participant
     */
    String getParticipantId();

    /**
     * If it is current myself
     */
    boolean isMyself();

    /**
     * Will be IDENTIFY_UNIQUE_ID or IDENTIFY_TYPE_MAIL
     */
    int getIdentifyType();

    /**
     * User identify id, mail or unique id
     */
    String getIdentifyId();

    /**
     * Organization ID of participant
     */
    String getOrgId();

    /**
     * Time Zone ID of participant
     */
    String getTimeZone();

    /**
    * @hide
    */
    boolean isInVoipSession();

    /**
     * @hide
     */
    boolean isInVideoSession();

    /**
     * @hide
     */
    boolean isInTelephonySession();

    /**
     * @hide
     */
    boolean isPureTelephoneRoster();

    /**
     * @hide
     */
    boolean isVideoBroadcasting();

    /**
    *  If it muted itself
    */
    boolean isVoipMuted();

    /**
     *  If it muted itself
     */
    boolean isTelephonyMuted();

    /**
     *  If it is in Share
     */
    boolean isScreenSharing();

    /**
     *  If it is sharing file
     */
    boolean isFileSharing();

    /**
     * If it is online
     */
    boolean isOnline();

    /**
     * A caller-owned int slot that this interface gives no meaning to. getTag returns what setTag
     * stored.
     */
    int getTag();

    void setTag(int tag);
}
