package com.belrazo.binder;

/**
 * Some common constants used by board package
 *
 */
public class ChatSDKConstant extends SDKConstant {

    /******************************************************************************************
     *
     * Board domain URL in the environment different from the production
     *
     */
    public static String SANDBOX_BOARD_DOMAIN_URL = "https://sandbox.boardhost.example";
    /**
     * Not final, so callers may reassign it at runtime; the port is given explicitly as 443.
     */
    public static String SANDBOX_BOARD_DOMAIN_WSS = "wss://sandbox.boardhost.example:443";

    /******************************************************************************************
     *
     * Default domain URL for production
     *
     */
    public static String BOARD_DOMAIN_URL = "https://www.boardhost.example";
    /**
     * Also non-final: later reads see the last value assigned.
     */
    public static String BOARD_DOMAIN_WSS = "wss://wss.boardhost.example:443";
}
