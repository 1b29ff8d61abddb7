/*
 * Integer error codes reported by the SDK, grouped by area. Negative values cover parameter and
 * unknown-status errors. Three-digit codes name a failure category, and five-digit codes refine
 * one category by appending two digits to it.
 */
package com.belrazo.binder.sdk;

/**
 * Codes that indicate error of SDK.
 */
public class SDKErrorsCodes {
    public static final int ErrorParameter = -1000;
    public static final int ErrorUnknownStatusCode = -3000;


    /**
     * Codes in the 100s cover network and user account failures.
     */
    public static final int ErrorNetworkError = 101;

    public static final int ErrorUserAccountAlreadyExist = 104;
    public static final int ErrorUserAccountSetupFailed = 105;
    public static final int ErrorUserAccountNotLogin = 110;
    public static final int ErrorUpdateUserProfileFailed = 130;

    /**
     * Codes in the 200s cover meetings; 20201 is 202 followed by 01, the member-limit reason for a
     * failed join.
     */
    public static final int ErrorMeetAlreadyStarted = 200;
    public static final int ErrorMeetStartFailed = 201;
    public static final int ErrorMeetJoinFailed = 202;
    public static final int ErrorMeetJoinFailed_MemberNumberLimit = 20201;
    public static final int ErrorMeetNoMeetInProgress = 203;

    /**
     * Codes in the 500s cover chats; each 501xx, 502xx, 503xx and 504xx code is a specific reason
     * under its three-digit code.
     */
    public static final int ErrorChatCreateFailed = 500;
    public static final int ErrorChatOpenFailed = 501;
    public static final int ErrorChatOpenFailed_BinderIDIsNull = 50101;
    public static final int ErrorChatOpenFailed_BinderNotExist = 50102;
    public static final int ErrorChatOpenFailed_UserOffline = 50103;
    public static final int ErrorChatOpenFailed_UserNotLogin = 50104;
    public static final int ErrorChatOpenFailed_BinderIsMeet = 50105;

    public static final int ErrorInviteMembersFailed = 502;
    public static final int ErrorInviteMembersFailed_MemberNumberLimit = 50201;

    public static final int ErrorInviteMeetAttendeesFailed = 503;
    public static final int ErrorInviteMeetAttendeesFailed_MemberNumberLimit = 50301;

    public static final int ErrorChatDeleteSuccess = 504;
    public static final int ErrorChatDeleteFailed = 50401;
    public static final int ErrorChatDeleteFailed_BinderIDIsNull = 50402;

    public static final int ErrorChatGetUIComponentFailed = 505;

    public static final int ErrorChatGetMembersFailed = 506;

    public static final int ErrorAccountManagerInitializedFailed = 600;

    public static final int ErrorMeetGetMembersFailed = 700;

    /**
     * 800 is the general message error and the 800xx codes are its specific reasons; 80001 is a
     * separate code from 203, although both concern no meet being in progress.
     */
    public static final int ErrorMessage = 800;
    public static final int ErrorMessageNoMeetInProgress = 80001;
    public static final int ErrorMessageEmptyMessage = 80002;
}
