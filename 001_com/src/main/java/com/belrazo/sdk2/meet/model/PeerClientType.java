package com.belrazo.sdk2.meet.model;

/**
 * The peer client type.
 */
public enum PeerClientType {
    /**
     * Invalid client type.
     */
    INVALID(0),

    /**
     * UC client type.
     */
    UC(10),

    /**
     * Phone client type.
     */
    PHONE(20);

    private int value;

    PeerClientType(int value) {
        this.value = value;
    }

    /**
     * Any value other than 10 or 20, including 0, maps to INVALID; the value field is not
     * consulted here.
     */
    public static PeerClientType fromValue(int value) {
        switch (value) {
            case 10:
                return UC;
            case 20:
                return PHONE;
            default:
                return INVALID;
        }
    }

}
