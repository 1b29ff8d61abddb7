/*
 * Collects the model layer's shared values in nested interfaces and two enums: string tags and
 * keys, and integer codes for users, members, binders, pages, feeds, calls, sessions, signatures
 * and transactions. Every field declared in an interface is implicitly public, static and final,
 * and every nested interface is implicitly public and static, so members written without modifiers
 * are still global constants. Many integer groups step by 10 or 100 from 0, and several groups
 * reuse the same numbers with different meanings, so a code means something only together with the
 * group it was read from. WaitingStatus is the only member with logic, mapping an int code back to
 * an enum entry.
 */
package com.belrazo.binder.model;

/**
 * internal global Constants
 * 
 *
 */
public interface Constants {
    public static final String EMPTY_STRING = "";
    /**
     * Charset name written without the hyphen; Java's charset lookup accepts "UTF8" as an alias of
     * UTF-8, so it can be passed wherever a charset name string is expected.
     */
    public static final String UTF8 = "UTF8";

    /**
     * These tag values, and the two BELRAZO_ keys below, all begin with "API_" but differ in
     * capitalisation ("API_Is_Generic_Channel" against "API_IS_QUICK_LINK"), so they must be
     * matched as exact, case-sensitive strings.
     */
    public static final String TAG_API_CALL_FLAG = "API_MXCallFlag";
    public static final String TAG_API_REOPEN = "API_REOPEN";
    public static final String TAG_API_GENERIC_CHANNEL = "API_Is_Generic_Channel";
    public static final String TAG_API_QUICK_LINK_CHANNEL = "API_IS_QUICK_LINK";
    public static final String BELRAZO_SOCIAL_SUSPENDED = "API_BELRAZO_SOCIAL_SUSPENDED";
    public static final String BELRAZO_ACD_LEAVE_MESSAGE = "API_Is_ACD_Leave_Message";

    /* used by checking whether need display the binder notification tip */
    public static final String MX_INBOX_TIP_SHOWN_FLAG = "MXInboxTipShownFlag_";

    /** User's tag */
    public static final String USER_TAG_DEF_NOTIFICATION_SETTINGS = "default_notification_settings";

    /**
     * No explicit codes here, so each entry's ordinal follows declaration order: NONE 0, READY 1,
     * UPTODATE 2, MEET_UPTODATE 3. Reordering the entries changes any comparison or stored value
     * based on ordinal().
     */
    public enum BinderState {
        NONE, READY, UPTODATE, MEET_UPTODATE
    }

    /**
     * Sequential codes 0 to 3 with NONE as zero; they are separate from CallStatus, whose
     * CONNECTING and CONNECTED are 120 and 130.
     */
    public interface ConnectionStatus {
        public static final int NONE = 0;
        public static final int CONNECTED = 1;
        public static final int DISCONNECTED = 2;
        public static final int CONNECTING = 3;
    }

    /* user type */
    public interface UserType {
        /**
         * Codes mostly step by 10, but LDAP takes 51 right after SSO at 50, and 110 is skipped
         * before LOCAL at 120; a new code has to avoid all of these.
         */
        public static final int USER_TYPE_NORMAL = 0;
        public static final int USER_TYPE_DEVICE = 10;
        public static final int USER_TYPE_FACEBOOK = 20;
        public static final int USER_TYPE_AGENT = 30;
        public static final int USER_TYPE_FORCE = 40;
        public static final int USER_TYPE_SSO = 50;
        public static final int USER_TYPE_LDAP = 51;
        public static final int USER_TYPE_WEIBO = 60;
        public static final int USER_TYPE_TENCENT = 70;
        public static final int USER_TYPE_GOOGLE = 80;
        public static final int USER_TYPE_SERVICE = 90;
        public static final int USER_TYPE_BOT = 100;
        public static final int USER_TYPE_LOCAL = 120;
    }

    /**
     * Sequential 0 to 5. TEAM and ORG are 1 and 2 here, while UserGroupType uses 10 and 0 and
     * UserCategoryType uses 20 for TEAM, so a member type cannot be passed where a group or
     * category type is expected.
     */
    public interface MemberType {
        public static final int CONTACT = 0;
        public static final int TEAM = 1;
        public static final int ORG = 2;
        public static final int ORG_MEMBER = 3;
        public static final int TEAM_MEMBER = 4;
        public static final int BINDER_MEMBER = 5;
    }

    public interface UserGroupType {
        public static final int ORG = 0;
        public static final int TEAM = 10;
    }

    /**
     * Spaced by 100, from CONTACT_NORMAL at 0 up to CONTACT_UNKNOWN at 500.
     */
    public interface UserContactStatus {
        public static final int CONTACT_NORMAL = 0;
        public static final int CONTACT_PENDING = 100;
        public static final int CONTACT_INVITED = 200;
        public static final int CONTACT_REGISTERED = 300;
        public static final int CONTACT_UNREGISTERED = 400;
        public static final int CONTACT_UNKNOWN = 500;
    }

    /**
     * Unlike most state groups these are strings, so compare them with equals rather than ==; NONE
     * is "-1", distinct from DISABLED "0".
     */
    public interface MeetAutoRecordingState {
        public static final String ENABLED = "1";
        public static final String DISABLED = "0";
        public static final String NONE = "-1";
    }

    /**
     * Each lowercase entry carries an explicit code spaced by 10, and valueOf(int) and getState()
     * work on that code, not the ordinal: none has ordinal 0 and code 0, but denied has ordinal 3
     * and code 30.
     */
    public enum WaitingStatus {
        none(0), pending(10), approved(20), denied(30);

        /**
         * Overloads the compiler-generated valueOf(String) with an int parameter. It scans
         * values() in declaration order and returns the first entry whose code matches, so
         * valueOf(20) gives approved. An unmatched code such as 15 or -1 falls back to none
         * instead of throwing or returning null.
         */
        public static WaitingStatus valueOf(int state) {
            for (WaitingStatus entity : WaitingStatus.values()) {
                if (entity.getState() == state) {
                    return entity;
                }
            }
            return WaitingStatus.none;
        }

        /**
         * Returns the code given to the constructor and inverts valueOf(int) for the four defined
         * codes, e.g. valueOf(pending.getState()) is pending.
         */
        public int getState() {
            return state;
        }

        /**
         * Package-private, so classes in the same package can read it directly as well as through
         * getState().
         */
        int state;

        /**
         * Enum constructors are implicitly private; only the four declared entries pass through
         * here.
         */
        WaitingStatus(int state) {
            this.state = state;
        }
    }

    /**
     * Recording codes rise by 10, from STOPPED at 0 to SAVED at 40.
     */
    public interface SessionRecordingStatus {
        public static final int RECORDING_STOPPED = 0;
        public static final int RECORDING_STARTED = 10;
        public static final int RECORDING_PAUSED = 20;
        public static final int RECORDING_RESUMED = 30;
        public static final int RECORDING_SAVED = 40;
    }

    /**
     * SESSION_ENDED is 0, so an int field left at its default value reads as an ended session.
     */
    public interface SessionStatus {
        public static final int SESSION_ENDED = 0;
        public static final int SESSION_SCHEDULED = 10;
        public static final int SESSION_STARTED = 20;
    }

    /**
     * Steps of 10 from NONE at 0 to INVALID_PASSWORD at 80; each status after CONVERTED at 30
     * names a different way a resource ended up not converted.
     */
    public interface BinderResourceStatus {
        public static final int BOARD_RESOURCE_STATUS_NONE = 0;
        public static final int BOARD_RESOURCE_STATUS_QUEUED = 10;
        public static final int BOARD_RESOURCE_STATUS_CONVERTING = 20;
        public static final int BOARD_RESOURCE_STATUS_CONVERTED = 30;
        public static final int BOARD_RESOURCE_STATUS_CONVERT_FAILED = 40;
        public static final int BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED = 50;
        public static final int BOARD_RESOURCE_STATUS_TOO_MANY_PAGES = 60;
        public static final int BOARD_RESOURCE_STATUS_TOO_LARGE = 70;
        public static final int BOARD_RESOURCE_STATUS_INVALID_PASSWORD = 80;
    }

    /**
     * Defines only 0, 30 and 40, the same three values as GroupMemberStatus; 10 and 20 are not
     * used here.
     */
    public interface TeamMemberStatus {
        public static final int INVALID = 0;
        public static final int INVITED = 30;
        public static final int MEMBER = 40;
    };

    /**
     * BOARD_MEMBER is 0, so an int left at its default reads as a member rather than as invited,
     * requested or visited.
     */
    public interface BinderMemberStatus {
        public static final int BOARD_MEMBER = 0;
        public static final int BOARD_INVITED = 10;
        public static final int BOARD_MEMBER_REQUESTED = 20;
        public static final int BOARD_VISITED = 30;
    }

    /**
     * Short uppercase string keys; the inline notes give the event each key names, and SAM and SHM
     * have none.
     */
    public interface UserNotificationLocKey {
        public static final String TASM = "TASM"; /* transferred without message */
        public static final String TRPM = "TRPM"; /* transferred with message */
        public static final String TDAM = "TDAM"; /* acknowledged */
        public static final String SAM = "SAM";
        public static final String SHM = "SHM";
        public static final String TRAM = "TRAM"; /* 8 + added without message */
        public static final String TREM = "TREM"; /* 8 + removed without message */
        public static final String TRROM = "TRROM"; /* 8 + removed from Board Group without message */
        public static final String UCASM = "UCASM"; /* team invited */
        public static final String UCAIM = "UCAIM"; /* team deleted */
        public static final String GIM = "GIM"; /* group invited without message */
        public static final String GAMM = "GAMM"; /* added member to the group without message */
    }

    /**
     * Feed codes are grouped by hundreds: 100s board, 200s pages, 300 received email, 500s
     * relationships, 600s to-dos, 700s folders, 800s sessions and notes, 1000 and 1010 call logs,
     * 1100s pending relationship changes, and 1200s signatures, view tokens and transactions.
     * FEED_INVALID at 0 lies outside every group.
     */
    public interface BinderFeedType {
        public static final int FEED_INVALID = 0;

        public static final int FEED_BOARD_CREATE = 100;
        public static final int FEED_BOARD_NAME_CHANGE = 101;
        public static final int FEED_BOARD_COMMENT = 102;
        public static final int FEED_BOARD_VOICE_COMMENT = 103;
        public static final int FEED_BOARD_COMMENT_DELETE = 104;

        /**
         * Page codes are spaced unevenly (200, 201, 230, 240, 250, 260, 262, 270, 271, 272), so a
         * code cannot be worked out from its neighbour by arithmetic.
         */
        public static final int FEED_PAGES_CREATE = 200;
        public static final int FEED_PAGES_CREATE_WITH_ANNOTATION = 201;

        public static final int FEED_PAGES_ANNOTATION = 230;

        public static final int FEED_PAGES_UPDATE = 240;
        public static final int FEED_PAGES_DELETE = 250;
        public static final int FEED_PAGES_COMMENT = 260;
        public static final int FEED_PAGES_COMMENT_DELETE = 262;
        public static final int FEED_PAGES_RENAME = 270;
        public static final int FEED_PAGES_RECYCLE = 271;
        public static final int FEED_PAGES_MOVE = 272;
        /**
         * Declared among the page codes but valued 300, the start of its own hundred.
         */
        public static final int FEED_EMAIL_RECEIVE = 300;

        public static final int FEED_RELATIONSHIP_JOIN = 500;
        public static final int FEED_RELATIONSHIP_LEAVE = 501;
        public static final int FEED_RELATIONSHIP_INVITE = 502;
        public static final int FEED_RELATIONSHIP_DECLINE = 503;
        public static final int FEED_RELATIONSHIP_CANCEL = 504;
        public static final int FEED_RELATIONSHIP_REMOVE = 505;
        public static final int FEED_RELATIONSHIP_CHANGE_ROLE = 506;

        public static final int FEED_TODO_CREATE = 600;
        public static final int FEED_TODO_CREATE_WITH_RESOURCE = 601;
        public static final int FEED_TODO_UPDATE = 602;
        public static final int FEED_TODO_DELETE = 603;
        public static final int FEED_TODO_ASSIGN = 604;
        public static final int FEED_TODO_COMMENT = 605;
        public static final int FEED_TODO_ATTACHMENT = 606;
        public static final int FEED_TODO_DUE_DATE = 607;
        public static final int FEED_TODO_COMPLETE = 608;
        public static final int FEED_TODO_REOPEN = 609;
        public static final int FEED_TODO_DUE_DATE_ARRIVE = 610;
        public static final int FEED_TODO_COMMENT_DELETE = 611;

        public static final int FEED_FOLDER_CREATE = 700;
        public static final int FEED_FOLDER_RENAME = 701;
        public static final int FEED_FOLDER_RECYCLE = 702;
        public static final int FEED_FOLDER_DELETE = 703;

        /**
         * Session codes run 800 to 806 with no gaps; FEED_NOTE_CREATE shares this hundred at 810.
         */
        public static final int FEED_SESSION_SCHEDULE = 800;
        public static final int FEED_SESSION_RESCHEDULE = 801;
        public static final int FEED_SESSION_START = 802;
        public static final int FEED_SESSION_END = 803;

        public static final int FEED_SESSION_RECORDING_READY = 804;
        public static final int FEED_SESSION_CANCEL = 805;
        public static final int FEED_SESSION_RENAME = 806;

        public static final int FEED_NOTE_CREATE = 810;

        public static final int FEED_CALL_LOG = 1000;

        public static final int FEED_AUDIO_CALL_LOG = 1010;

        public static final int FEED_RELATIONSHIP_INVITE_PENDING = 1100;
        public static final int FEED_RELATIONSHIP_REMOVE_PENDING = 1110;

        public static final int FEED_SIGNATURE_STATUS_UPDATE = 1200;
        public static final int FEED_SIGNATURE_DELETE = 1201;
        public static final int FEED_SIGNATURE_RENAME = 1202;

        /**
         * View-token codes 1210 and 1211 sit in the 1200s between the signature and transaction
         * codes.
         */
        public static final int FEED_VIEWTOKEN_CREATE = 1210;
        public static final int FEED_VIEWTOKEN_DELETE = 1211;

        public static final int FEED_TRANSACTION_CREATE = 1220;
        public static final int FEED_TRANSACTION_DELETE = 1221;
        public static final int FEED_TRANSACTION_UPDATE = 1222;
        public static final int FEED_TRANSACTION_ASSIGNEE_SUBMIT = 1225;
        public static final int FEED_TRANSACTION_EXPIRATION_DATE_ARRIVE = 1227;
        /**
         * Declared after 1227 although its value is 1226; transaction codes run 1220 to 1230 with
         * 1223 and 1224 unused, so look codes up by name, not by position.
         */
        public static final int FEED_TRANSACTION_ATTACHMENT = 1226;
        public static final int FEED_TRANSACTION_STEP_SUBMIT_BATCH = 1228;
        public static final int FEED_TRANSACTION_STEP_REOPEN = 1229;
        public static final int FEED_TRANSACTION_EXPIRATION_UPDATE = 1230;
    }

    /**
     * Sequential 0 to 6; each TRANSFERING code is one below its matching TRANSFERRED code, for
     * images (2, 3) and for files (4, 5).
     */
    public interface BinderFeedPageCreateType {
        public static final int FEED_PAGES_CREATE_INVALID = 0;
        public static final int FEED_PAGES_CREATE_ADD_PAGE = 1;
        public static final int FEED_PAGES_CREATE_IMAGE_TRANSFERING = 2;
        public static final int FEED_PAGES_CREATE_IMAGE_TRANSFERRED = 3;
        public static final int FEED_PAGES_CREATE_FILE_TRANSFERING = 4;
        public static final int FEED_PAGES_CREATE_FILE_TRANSFERRED = 5;
        public static final int FEED_PAGES_CREATE_FILE_CONVERT_FAILED = 6;
    }

    /**
     * Values ascend in the order listed: NO_ACCESS 0, UPLOAD_ONLY 90, READ 100, READ_WRITE 200,
     * OWNER 300, so sorting by value keeps that order.
     */
    public interface BinderAccessType {
        public static final int BOARD_NO_ACCESS = 0;
        public static final int BOARD_UPLOAD_ONLY = 90;
        public static final int BOARD_READ = 100;
        public static final int BOARD_READ_WRITE = 200;
        public static final int BOARD_OWNER = 300;
    }

    public interface BinderPageType {
        /*
        * The Whiteboard page includes blank page and white board. There are 2 types of white boards:
        * least privilege whiteboard which is shared with P2P meets and not saved to Trash, and privileged
        * whiteboard which is shared with Binder Members.
        */
        public static final int PAGE_TYPE_WHITEBOARD = 0;

        /*
        * If the parameter "supported_files" passes to rest api when creating/adding binder pages, this value
        * is returned if a format is not supported.
        */
        public static final int PAGE_TYPE_NOT_SUPPORTED = 1;

        /**
         * Media page types step by 10 from 10 to 50; the commented types below continue the
         * sequence to 90.
         */
        public static final int PAGE_TYPE_IMAGE = 10;
        public static final int PAGE_TYPE_WEB = 20;
        public static final int PAGE_TYPE_VIDEO = 30;
        public static final int PAGE_TYPE_AUDIO = 40;
        public static final int PAGE_TYPE_PDF = 50;

        /** Shared URL page */
        public static final int PAGE_TYPE_URL = 60;

        /** Shared Note page */
        public static final int PAGE_TYPE_NOTE = 70;

        /** Shared Desktop Share page */
        public static final int PAGE_TYPE_DESKTOPSHARE = 80;

        /** Shared Geolocation page */
        public static final int PAGE_TYPE_GEO = 90;

        /**
         * 999 stands apart from the tens sequence above.
         */
        public static final int PAGE_TYPE_ANY = 999;
    }

    public interface UserOrgType {
        /**
         * Written as final static without public, yet still public, because interface fields are
         * implicitly public, static and final.
         */
        final static String SINGLE = "belrazo-business-single";
        final static String FREE = "belrazo-business-free";
        final static String MONTHLY = "belrazo-business-pro-monthly";
        final static String ANNUAL = "belrazo-business-pro-annual";
    }

    public interface UserOSType {
        /**
         * Windows codes run 0 to 40 and Mac codes 100 to 150; the generic OS_TYPE_WINDOWS comes
         * after its versions at 40, but the generic OS_TYPE_MAC comes before its versions at 100.
         * CLOUD is 300.
         */
        final static int OS_TYPE_WINDOWS_XP = 0;
        final static int OS_TYPE_WINDOWS_VISTA = 10;
        final static int OS_TYPE_WINDOWS_7 = 20;
        final static int OS_TYPE_WINDOWS_8 = 30;
        final static int OS_TYPE_WINDOWS = 40;

        final static int OS_TYPE_MAC = 100;
        final static int OS_TYPE_MAC_10_6 = 110;
        final static int OS_TYPE_MAC_10_7 = 120;
        final static int OS_TYPE_MAC_10_8 = 130;
        final static int OS_TYPE_MAC_10_9 = 140;
        final static int OS_TYPE_MAC_10_10 = 150;

        final static int OS_TYPE_CLOUD = 300;
    }

    /**
     * Steps of 10 from ENTRY_UNKNOWN at 0 to ENTRY_BOARD at 40.
     */
    public interface EntryType {
        public static final int ENTRY_UNKNOWN = 0;
        public static final int ENTRY_FILE = 10;
        public static final int ENTRY_FOLDER = 20;
        public static final int ENTRY_DRIVE = 30;
        public static final int ENTRY_BOARD = 40;
    }

    /**
     * TEAM is 20 here, unlike MemberType.TEAM at 1 and UserGroupType.TEAM at 10.
     */
    public interface UserCategoryType {
        public static final int DEFAULT = 0;
        public static final int REAL = 10;
        public static final int TEAM = 20;
        public static final int BUSINESS_ORG = 30;
    }

    /**
     * Uses the same 0, 10, 20, 30 codes as WaitingStatus none, pending, approved and denied, so
     * WaitingStatus.valueOf(int) maps a feed status onto the matching entry.
     */
    public interface BinderFeedStatus {
        public static final int FEED_STATUS_INVALID = 0;
        public static final int FEED_STATUS_PENDING = 10;
        public static final int FEED_STATUS_APPROVED = 20;
        public static final int FEED_STATUS_DENIED = 30;
    }

    /**
     * Steps of 10 from INVALID at 0 to DECLINED at 40.
     */
    public interface BinderSignatureStatus {
        public static final int SIGNATURE_STATUS_INVALID = 0;
        public static final int SIGNATURE_STATUS_PREPARING = 10;
        public static final int SIGNATURE_STATUS_IN_PROGRESS = 20;
        public static final int SIGNATURE_STATUS_FINISHED = 30;
        public static final int SIGNATURE_STATUS_DECLINED = 40;
    }

    /**
     * Unlike most groups, signee statuses count by one from 0 to 5, so they do not line up with
     * BinderSignatureStatus codes.
     */
    public interface BinderSigneeStatus {
        public static final int INVALID = 0;
        public static final int PENDING = 1;
        public static final int SIGNING = 2;
        public static final int DECLINED = 3;
        public static final int COMPLETED = 4;
        public static final int CANCELED = 5;
    }

    /**
     * Steps of 10 from 0 to 100; the SIGN_ elements take 60 to 100, after the arrow, signature and
     * tag elements.
     */
    public interface BinderPageElementType {
        public static final int PAGE_ELEMENT_TYPE_UNDEFINED = 0;
        public static final int PAGE_ELEMENT_TYPE_ARROW = 10;
        public static final int PAGE_ELEMENT_TYPE_DOUBLE_ARROW = 20;
        public static final int PAGE_ELEMENT_TYPE_SIGNATURE = 30;
        public static final int PAGE_ELEMENT_TYPE_AUDIO_TAG = 40;
        public static final int PAGE_ELEMENT_TYPE_TEXT_TAG = 50;
        public static final int PAGE_ELEMENT_TYPE_SIGN_SIGNATURE = 60;
        public static final int PAGE_ELEMENT_TYPE_SIGN_INITIALS = 70;
        public static final int PAGE_ELEMENT_TYPE_SIGN_DATE = 80;
        public static final int PAGE_ELEMENT_TYPE_SIGN_TEXT = 90;
        public static final int PAGE_ELEMENT_TYPE_SIGN_CHECKBOX = 100;
    }

    /**
     * OUTBOUND 10 and INBOUND 20, with INVALID 0.
     */
    public interface CallType {
        public static final int INVALID = 0;
        public static final int OUTBOUND = 10;
        public static final int INBOUND = 20;
    }

    /**
     * Codes named for ended calls (CANCELLED, NOANSWER, DECLINED, ENDED, FAILED) lie from 200 to
     * 240, and the other non-zero codes lie from 100 to 130.
     */
    public interface CallStatus {
        public static final int INVALID = 0;
        public static final int INITIALIZED = 100;
        public static final int RINGING = 110;
        public static final int CONNECTING = 120;
        public static final int CONNECTED = 130;
        public static final int CANCELLED = 200;
        public static final int NOANSWER = 210;
        public static final int DECLINED = 220;
        public static final int ENDED = 230;
        public static final int FAILED = 240;
    }

    /**
     * INVALID 0, then UC 10 and PHONE 20.
     */
    public interface CallClientType {
        public static final int INVALID = 0;
        public static final int UC = 10;
        public static final int PHONE = 20;
    }

    /**
     * SUCCESS is 0 here, unlike the groups where 0 means INVALID or NONE.
     */
    public interface WebAppRequestStatus {
        public static final int SUCCESS = 0;
        public static final int ERROR = 10;
        public static final int VIEWTOKENNULL = 20;
    }

    /**
     * Steps of 10 from NONE at 0 to TRANSACTION at 80.
     */
    public interface BaseObjectType {
        public static final int NONE = 0;
        public static final int COMMENT = 10;
        public static final int PAGE = 20;
        public static final int PAGE_POSITION = 30;
        public static final int TODO = 40;
        public static final int SIGNATURE = 50;
        public static final int SESSION = 60;
        public static final int FILE = 70;
        public static final int TRANSACTION = 80;
    }

    /**
     * Lowercase string values, so compare them with equals.
     */
    public interface InvitationTokenType {
        public static final String BOARD_INVITATION_TOKEN = "board";
        public static final String GROUP_INVITATION_TOKEN = "group";
        public static final String CONTACT_INVITATION_TOKEN = "contact";
        public static final String PUBLIC_VIEW_TOKEN_BOARD = "view";
    }

    /**
     * ALL is 0 and NOTHING is 20, so the value rises as the named scope narrows.
     */
    public interface PushNotificationLevel {
        public static final int PUSH_NOTIFICATION_LEVEL_ALL = 0;
        public static final int PUSH_NOTIFICATION_LEVEL_RELATED = 10;
        public static final int PUSH_NOTIFICATION_LEVEL_NOTHING = 20;
    }

    public interface BoardFolderType {
        public static final int FOLDER_TYPE_NONE = 0;
        public static final int FOLDER_TYPE_EMAIL = 10;
        public static final int FOLDER_TYPE_TRANSACTION = 20;
    }

    /**
     * Lowercase string values, so compare them with equals.
     */
    public interface TransactionDisplayStatus {
        public static final String SUCCESS = "success";
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String DANGER = "danger";
        public static final String EXPIRED = "expired";
    }

    /**
     * QUEUED 0, DONE 10, ABORTED 20.
     */
    public interface TransactionAssigneeStatus {
        public static final int ASSIGNEE_STATUS_QUEUED = 0;
        public static final int ASSIGNEE_STATUS_DONE = 10;
        public static final int ASSIGNEE_STATUS_ABORTED = 20;
    }

    /**
     * the sort type values for .../pages filters
     * 
     */
    public static interface FileSortType {
        /**
         * NONE is -1, which leaves 0 for NAME; an int left at its default therefore selects
         * sorting by name, not no sorting.
         */
        public static final int NONE = -1;
        public static final int NAME = 0;
        public static final int DATE = 1;
        public static final int TYPE = 2;
        public static final int AUTHOR = 3;
    }

    /**
     * ASC is 0, so an int left at its default selects ascending order.
     */
    public static interface FileSortOrdering {
        public static final int ASC = 0;
        public static final int DESC = 1;
    }

    /**
     * Steps of 10 from INITIAL at 0; REOPENED at 50 follows all the others rather than sitting
     * next to PENDING.
     */
    public static interface TransactionStepStatus {
        public static final int STEP_STATUS_INITIAL = 0;
        public static final int STEP_STATUS_PENDING = 10;
        public static final int STEP_STATUS_COMPLETED = 20;
        public static final int STEP_STATUS_CANCELED = 30;
        public static final int STEP_STATUS_SKIPPED = 40;
        public static final int STEP_STATUS_REOPENED = 50;
    }

    /**
     * Steps of 10 from NONE at 0 to EXPIRED at 50.
     */
    public static interface TransactionStatus {
        public static final int TRANSACTION_STATUS_NONE = 0;
        public static final int TRANSACTION_STATUS_ACTIVE = 10;
        public static final int TRANSACTION_STATUS_INACTIVE = 20;
        public static final int TRANSACTION_STATUS_COMPLETED = 30;
        public static final int TRANSACTION_STATUS_CANCELED = 40;
        public static final int TRANSACTION_STATUS_EXPIRED = 50;
    }

    /**
     * Steps of 10 from GENERIC at 0 to FORM_REQUEST at 50.
     */
    public static interface TransactionType {
        public static final int TRANSACTION_TYPE_GENERIC = 0;
        public static final int TRANSACTION_TYPE_APPROVAL = 10;
        public static final int TRANSACTION_TYPE_ACKNOWLEDGE = 20;
        public static final int TRANSACTION_TYPE_FILE_REQUEST = 30;
        public static final int TRANSACTION_TYPE_MEET_REQUEST = 40;
        public static final int TRANSACTION_TYPE_FORM_REQUEST = 50;
    }

    /**
     * BUTTON 0 and CHECKBOX 10.
     */
    public static interface TransactionActionStyle {
        public static final int ACTION_STYLE_BUTTON = 0;
        public static final int ACTION_STYLE_CHECKBOX = 10;
    }

    public static interface TransactionActionType {
        /**
         * Each value is the same text as its field name.
         */
        public static final String ACTION_TYPE_APPROVE = "ACTION_TYPE_APPROVE";
        public static final String ACTION_TYPE_DECLINE = "ACTION_TYPE_DECLINE";
        public static final String ACTION_TYPE_ACKNOWLEDGE = "ACTION_TYPE_ACKNOWLEDGE";
        public static final String ACTION_TYPE_UPLOAD = "ACTION_TYPE_UPLOAD";
        public static final String ACTION_TYPE_REOPEN = "ACTION_TYPE_REOPEN";
        public static final String ACTION_TYPE_CONFIRM = "ACTION_TYPE_CONFIRM";
    }

    /**
     * The same numbers as UserType.USER_TYPE_NORMAL, USER_TYPE_SERVICE and USER_TYPE_LOCAL, so the
     * two groups agree on these three codes.
     */
    public static interface MEP_USER_TYPE {
        public static final int NORMAL = 0;
        public static final int SERVICE = 90;
        public static final int LOCAL = 120;
    }

    /**
     * Spaced by 100: INIT 0, PENDING 100, NORMAL 200.
     */
    public static interface UserRelationStatus {
        public static final int INIT = 0;
        public static final int PENDING = 100;
        public static final int NORMAL = 200;
    }

    /**
     * Steps of 10 from NONE at 0.
     */
    public static interface SocialType {
        public static final int NONE = 0;
        public static final int WECHAT = 10;
        public static final int LINE = 20;
        public static final int WHATSAPP = 30;
    }

    /**
     * Steps of 10 from NORMAL at 0.
     */
    public static interface ChannelStatus {
        public static final int NORMAL = 0;
        public static final int PENDING = 10;
        public static final int UNFOLLOWED = 20;
    }

    /**
     * Same three values, 0, 30 and 40, as TeamMemberStatus.
     */
    public interface GroupMemberStatus {
        public static final int INVALID = 0;
        public static final int INVITED = 30;
        public static final int MEMBER = 40;
    }

    public interface GroupSubscriptionStatus {
        /**
         * These fields carry no modifiers at all, yet interface rules make them public static
         * final int.
         */
        int GROUP_TRIAL_SUBSCRIPTION = 0;
        int GROUP_NORMAL_SUBSCRIPTION = 100;
        int GROUP_CANCELED_SUBSCRIPTION = 200;
        int GROUP_EXPIRED_SUBSCRIPTION = 300;
    }

    /**
     * Codes start at 100 and step by 100, and INVALID is -1 rather than 0, so an int left at its
     * default matches none of them.
     */
    public static interface PresenceStatus {
        public static final int ONLINE = 100;
        public static final int BUSY = 200;
        public static final int OFFLINE = 300;
        public static final int OOO = 400;
        public static final int INVALID = -1;
    }

    public interface RichTextFormat {
        /**
         * Only 10 and 20 are defined; no format has code 0.
         */
        public static final int TEXT_FORMAT_BBCODE = 10;
        public static final int TEXT_FORMAT_CARD = 20;
    }

    public interface BinderRoutingStatus {

        /**
         * Steps of 10, except OPEN_NO_TIMEOUT at 12, which sits between OPEN and IN_PROGRESS.
         */
        public static final int ROUTING_STATUS_INVALID = 0;
        public static final int ROUTING_STATUS_OPEN = 10;
        public static final int ROUTING_STATUS_OPEN_NO_TIMEOUT = 12;
        public static final int ROUTING_STATUS_IN_PROGRESS = 20;
        public static final int ROUTING_STATUS_AGENT_COMPLETE = 30;
        public static final int ROUTING_STATUS_CLOSE = 40;
        public static final int ROUTING_STATUS_CLOSE_TIMEOUT = 50;
        public static final int ROUTING_STATUS_OFFICE_CLOSE = 60;
    }

    public static interface RecurringMeetSaveType {
        /**
         * Save scopes 10, 20 and 30; no scope has code 0.
         */
        public static final int TYPE_THIS_MEET = 10;
        public static final int TYPE_THIS_AND_FOLLOWING_MEET = 20;
        public static final int TYPE_ALL_MEET = 30;
    }

    public static interface BoardEditorType {
        /**
         * EDITOR_TYPE_ALL is 0, so an int left at its default allows all editors.
         */
        public static final int EDITOR_TYPE_ALL = 0;
        public static final int EDITOR_TYPE_INTERNAL_ONLY = 10;
        public static final int EDITOR_TYPE_ASSIGNEE_ONLY = 20;
    }

    public static interface TodoControlsType {
        /**
         * Starts at 1 rather than 0, so 0 matches neither type.
         */
        public static final int CONTROLS_TYPE_EDITOR = 1;
        public static final int CONTROLS_TYPE_COMPLETABLE = 2;
    }

    /**
     * Steps of 10 from NEEDS_ACTION at 0, so an int left at its default reads as not yet answered.
     */
    public static interface RSVPStatus {
        /* The RSVP status for user who is invited but not attended the meet. */
        public static final int RSVP_NEEDS_ACTION = 0;

        /* The user accepts to attend the meet */
        public static final int RSVP_ACCEPTED = 10;

        /* The user declines to attend the meet */
        public static final int RSVP_DECLINED = 20;

        /* The user tentatively accepts to attend the meet */
        public static final int RSVP_TENTATIVE = 30;
    }

    /**
     * Steps of 10 from NONE at 0.
     */
    public static interface SignatureStyle {
        /**
         * No signature is set for user.
         */
        public static final int SIGNATURE_STYLE_NONE = 0;

        /**
         * Preselect a signature which is set on server-site for user.
         */
        public static final int SIGNATURE_STYLE_PRESELECTED = 10;

        /**
         * Drawn the signature on client device.
         */
        public static final int SIGNATURE_STYLE_DRAWN_ON_DEVICE = 20;
    }

}
