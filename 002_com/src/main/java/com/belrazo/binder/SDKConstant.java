/*
 * Holds process-wide static settings: paired HTTPS and WSS base addresses for several board
 * domains, resource server addresses, an email domain, a keyword and a deep-link scheme. Every
 * field except the two GH_RSC ones is non-final, so any code can reassign it at runtime, and every
 * later reader sees the new value.
 */
package com.belrazo.binder;

public class SDKConstant {
    /**
     * Each _URL value is paired with the _WSS value on the next line, which names port 443
     * explicitly; change both together.
     */
    public static String SANDBOX_BOARD_DOMAIN_URL = "https://sandbox.acmechat.example";
    public static String SANDBOX_BOARD_DOMAIN_WSS = "wss://sandbox.acmechat.example:443";
    public static String BOARD_DOMAIN_URL = "https://www.acmechat.example";
    public static String BOARD_DOMAIN_WSS = "wss://wss.acmechat.example:443";
    /**
     * MX values match the BOARD values but are separate fields, so reassigning one leaves the
     * other unchanged.
     */
    public static String MX_BOARD_DOMAIN_URL = "https://www.acmechat.example";
    public static String MX_BOARD_DOMAIN_WSS = "wss://wss.acmechat.example:443";
    public static String GH_BOARD_DOMAIN_URL = "https://www.teamhub.example";
    public static String GH_BOARD_DOMAIN_WSS = "wss://wss.teamhub.example:443";

    public static String RSC_SERVER_CN = "https://rscn.acmechat.example";
    public static String RSC_SERVER_US = "https://rsc.acmechat.example";
    /**
     * Being final compile-time constants, these two are inlined into callers and can't be
     * reassigned.
     */
    public static final String GH_RSC_SERVER_CN = "https://rscn.teamhub.example";
    public static final String GH_RSC_SERVER_US = "https://rsc.teamhub.example";

    public static String BINDER_EMAIL_DOMAIN = "acmechat.example";

    public static String GROUP_BOARD_UNREAD_SUFFIX = "Board_";

    public static String KEYWORD_BELRAZO = "acmechat";

    /**
     * Indicated whether the CrossDC feature is enabled or not.
     */
    public static boolean CROSSDC_ENABLED = false;

    /**
     * Deep link scheme.
     */
    public static String scheme = "acmechat";
}
