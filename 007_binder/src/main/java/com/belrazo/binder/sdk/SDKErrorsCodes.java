package com.belrazo.binder.sdk;

/**
 * Error codes reported by the SDK.
 */
public class SDKErrorsCodes {

    // Parameter error
    public static final int ErrorParameter = -1000;

    // Unknown networking status code
    public static final int ErrorUnknownStatusCode = -3000;

    // More general networking errors
    public static final int ErrorNetworkError = 101;

    // More general UserAccount errors
    public static final int ErrorUserAccountAlreadyExist = 104;
    public static final int ErrorUserAccountSetupFailed = 105;
    public static final int ErrorUserAccountNotLogin = 110;
    public static final int ErrorUpdateUserProfileFailed = 130;
    
    // More general Meet errors
    public static final int ErrorMeetAlreadyStarted = 200;
    public static final int ErrorMeetStartFailed = 201;
    public static final int ErrorMeetJoinFailed = 202;
    /**
     * Sub-codes append a two-digit suffix to their parent code: 202 followed by 01 gives 20201.
     */
    public static final int ErrorMeetJoinFailed_MemberNumberLimit = 20201;
   
    // More general Chat errors
    public static final int ErrorChatCreateFailed = 500;
    public static final int ErrorChatOpenFailed = 501;
    // Invitation for binder members failed
    public static final int ErrorInviteMembersFailed = 502;
    /**
     * Sub-code of 502, built the same way as 50201.
     */
    public static final int ErrorInviteMembersFailed_MemberNumberLimit = 50201;
    
    // Invitation for meet attendees failed
    public static final int ErrorInviteMeetAttendeesFailed = 503;
    /**
     * Sub-code of 503, built the same way as 50301.
     */
    public static final int ErrorInviteMeetAttendeesFailed_MemberNumberLimit = 50301;
    
    // Chat deletion successfully
    public static final int ErrorChatDeleteSuccess = 504;
    public static final int ErrorChatDeleteFailed = 50401;
    public static final int ErrorChatDeleteFailed_BinderIDIsNull = 50402;
    
    public static final int ErrorChatGetUIComponentFailed = 505;
    public static final int ErrorChatGetMembersFailed = 506;
    
    /**
     * Open-failure reasons extend 501 as 50101 to 50105. A new reason takes the next free suffix
     * so every value stays distinct.
     */
    public static final int ErrorChatOpenFailed_BinderIDIsNull  = 50101;
    public static final int ErrorChatOpenFailed_BinderNotExist  = 50102;
    public static final int ErrorChatOpenFailed_UserOffline     = 50103;
    public static final int ErrorChatOpenFailed_UserNotLogin    = 50104;
    public static final int ErrorChatOpenFailed_BinderIsMeet    = 50105;
    
    
    // AccountManager error
    public static final int ErrorAccountManagerInitializedFailed = 600;
    
    // Get member failure during meet
    public static final int ErrorMeetGetMembersFailed = 700;
    
    public static final int ErrorMessage = 800;
    /**
     * Message sub-codes extend 800 as 80001 and 80002.
     */
    public static final int ErrorMessageNoMeetInProgress = 80001;
    public static final int ErrorMessageEmptyMessage = 80002;
}
