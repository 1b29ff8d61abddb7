/*
 * Shared constants for the Android UI layer: int codes grouped under base values, string keys,
 * menu, panel and action ids, feed action-id strings, size arrays and format patterns. None of
 * them holds state or runs logic, and other code reads them as AppDefs.NAME or, by implementing
 * the interface, by simple name. Int fields built as a base plus an offset are constant
 * expressions, so the compiler folds them to literals and copies those into every class that reads
 * them, and they can serve as switch case labels. The arrays and the two Color.rgb values are
 * instead computed once, when the interface is first initialized.
 */
package com.belrazo.binder.ui.common;

import android.graphics.Color;

/**
 * Every field in an interface is implicitly public, static and final, so the modifiers written on
 * each line change nothing. A class that implements AppDefs inherits all of these names and can
 * use them unqualified.
 */
public interface AppDefs {

    /**
     * Codes 1 to 11 are plain literals with no base, so they sit below the 101 to 140 band built
     * on REQUEST_CODE_BASE and cannot meet any value in it.
     */
    public static final int REQUEST_CODE_GET_CLICKED_ITEM = 1;
    /**
     * Holds 2, while the plural REQUEST_CODE_PICK_PHOTOS holds 7, so the singular and plural pick
     * flows come back under different codes.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 3;
    public static final int REQUEST_CODE_CROP_FROM_CAMERA = 4;
    public static final int REQUEST_CODE_PICK_VIDEOS = 5;
    public static final int REQUEST_CODE_TAKE_VIDEO = 6;
    public static final int REQUEST_CODE_PICK_PHOTOS = 7;
    public static final int REQUEST_CODE_INSERT_PICTURE = 8;
    public static final int REQUEST_CODE_OPEN_IN = 9;
    /**
     * Holds 10, the same number as ACTIVITY_REQ_CODE_ACTION_ID_DESKTOPS, so a handler that matches
     * on the number alone sees both as one.
     */
    public static final int REQUEST_CODE_LOCATION = 10;
    public static final int REQUEST_CODE_SELECT_REGION = 11;


    /**
     * Offsets +1 through +40 follow, so REQUEST_CODE_SCAN_DOC = 100 + 40 = 140. A new code taking
     * offset +41 gives 141, still below ANNOTATION_REQUEST_CODE_BASE (200). This base also holds
     * the same value as ACTIVITY_REQ_CODE_CHOOSE_BINDER_COVER.
     */
    public static final int REQUEST_CODE_BASE = 100;

    /**
     * javac folds REQUEST_CODE_BASE + 1 to the literal 101 and writes it into every class that
     * reads it. After the base or an offset changes, those classes must be recompiled before they
     * see the new number.
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTO = REQUEST_CODE_BASE + 1;
    public static final int REQUEST_CODE_CHOOSE_FROM_OTHER_BINDER = REQUEST_CODE_BASE + 2;
    public static final int REQUEST_CODE_CHOOSE_FROM_TEMPLATES = REQUEST_CODE_BASE + 3;
    /**
     * Holds 104. REQUEST_CODE_SIP_RECORD_AUDIO_PERMISSION (123) and
     * REQUEST_CODE_RECORD_AUDIO_PERMISSION_IN_CHAT (136) are separate numbers, so a single result
     * handler can tell which of the three callers asked.
     */
    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = REQUEST_CODE_BASE + 4;
    public static final int REQUEST_CODE_TAKE_PHOTO_PERMISSION = REQUEST_CODE_BASE + 5;
    public static final int REQUEST_CODE_TAKE_VIDEO_PERMISSION = REQUEST_CODE_BASE + 6;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = REQUEST_CODE_BASE + 7;
    public static final int REQUEST_CODE_READ_CONTACTS_PERMISSION = REQUEST_CODE_BASE + 8;
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = REQUEST_CODE_BASE + 9;
    public static final int REQUEST_CODE_CAMERA_PERMISSION = REQUEST_CODE_BASE + 10;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = REQUEST_CODE_BASE + 11;
    public static final int REQUEST_CODE_WRITE_CALENDAR_PERMISSION = REQUEST_CODE_BASE + 12;
    public static final int REQUEST_CODE_READ_CALENDAR_PERMISSION = REQUEST_CODE_BASE + 13;
    public static final int REQUEST_CODE_READ_CALL_PHONE_PERMISSION = REQUEST_CODE_BASE + 14;
    public static final int REQUEST_CODE_PICK_VIDEO_PERMISSION = REQUEST_CODE_BASE + 15;
    public static final int REQUEST_CODE_READ_PHONE_STATE_PERMISSION = REQUEST_CODE_BASE + 16;
    /**
     * The IN_CHAT, IN_FILES and IN_PAGE_VIEW variants are 117, 118 and 119, and the IN_WEBVIEW
     * variant further down is 137. Each caller gets a distinct code to match in its result.
     */
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_CHAT = REQUEST_CODE_BASE + 17;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_FILES = REQUEST_CODE_BASE + 18;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_PAGE_VIEW = REQUEST_CODE_BASE + 19;
    public static final int REQUEST_CODE_PICK_PHOTOS_PERMISSION = REQUEST_CODE_BASE + 20;
    public static final int REQUEST_CODE_SELECT_CONTACT = REQUEST_CODE_BASE + 21;
    public static final int REQUEST_CODE_SELECT_COUNTRY = REQUEST_CODE_BASE + 22;
    public static final int REQUEST_CODE_SIP_RECORD_AUDIO_PERMISSION = REQUEST_CODE_BASE + 23;

    /**
     * The offsets carry on from +23 to +24 across the blank line, so +1 to +40 are each used
     * exactly once, with no gap and no repeat.
     */
    public static final int REQUEST_CODE_INVITE_TO_BINDER = REQUEST_CODE_BASE + 24;
    public static final int REQUEST_CODE_DECLINE_SIGN_REASON = REQUEST_CODE_BASE + 25;
    public static final int REQUEST_CODE_SIGNER_CHOOSE = REQUEST_CODE_BASE + 26;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION_IN_CHAT = REQUEST_CODE_BASE + 27;
    /**
     * The name lacks the CODE word but the field belongs to the same sequence, giving 100 + 28 =
     * 128.
     */
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = REQUEST_CODE_BASE + 28;
    public static final int REQUEST_CODE_SCREEN_CAPTURE = REQUEST_CODE_BASE + 29;
    public static final int REQUEST_CODE_ADD_BOT_TO_BINDER = REQUEST_CODE_BASE + 30;
    public static final int REQUEST_CODE_DOWNLOAD_APK = REQUEST_CODE_BASE + 31;
    public static final int REQUEST_CODE_PICK_FILE = REQUEST_CODE_BASE + 32;
    public static final int REQUEST_CODE_START_JOIN_MEET = REQUEST_CODE_BASE + 33;
    public static final int REQUEST_CODE_SAVE_TO_ALBUM_ = REQUEST_CODE_BASE + 34;
    public static final int REQUEST_CODE_PICK_CONTACTS = REQUEST_CODE_BASE + 35;
    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION_IN_CHAT = REQUEST_CODE_BASE + 36;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_WEBVIEW = REQUEST_CODE_BASE + 37;
    public static final int REQUEST_CODE_SELECT_SIGNEE_REQUEST = REQUEST_CODE_BASE + 38;
    public static final int REQUEST_CODE_CREATE_SIGNATURE_INITIALS = REQUEST_CODE_BASE + 39;
    /**
     * This is the last offset in use (+40). The next free one is +41.
     */
    public static final int REQUEST_CODE_SCAN_DOC = REQUEST_CODE_BASE + 40;

    /**
     * The three user-agent parts are bare text with nothing appended. USER_AGENT_PLATFORM and
     * MEET_LOG_PLATFORM hold the same text but are separate fields, so editing one leaves the
     * other unchanged.
     */
    public static final String USER_AGENT_APP = "Belrazo Android";
    public static final String USER_AGENT_SDK = "Belrazo SDK";
    public static final String USER_AGENT_PLATFORM = "Android";

    public static final String MEET_LOG_PLATFORM = "Android";
    /**
     * The pattern has one %s, so String.format(MEET_LOG_FORMAT, "joined") gives "[Meet] joined". A
     * message that contains % should be passed as the argument, because placed in the pattern it
     * would be read as a format specifier.
     */
    public static final String MEET_LOG_FORMAT = "[Meet] %s";
    /**
     * Formatting "x" yields "[Meet][Native] x". A plain text match on "[Meet]" therefore picks up
     * native lines as well as the lines from MEET_LOG_FORMAT.
     */
    public static final String NATIVE_MEET_LOG_FORMAT = "[Meet][Native] %s";

    // The max size [width, height] of the binder cover image
    public static final int[] MAX_IMG_SIZE_BINDER_COVER = new int[]{320, 280};
    // The max size [width, height] of the current user's avatar image
    public static final int[] MAX_IMG_SIZE_USER_AVATAR = new int[]{320, 280};
    // The max size [width, height] of the page thumbnail image, the original_aspect_ratio keeps
    public static final int[] MAX_IMG_SIZE_PAGE_THUMBNAIL = new int[]{320, 280};
    // The max size [width, height] of the page thumbnail image, squre!
    public static final int[] MAX_IMG_SIZE_PAGE_THUMBNAIL_SQURE = new int[]{280, 280};
    // The max size [width, height] of the page image, the original_aspect_ratio keeps
    public static final int[] MAX_IMG_SIZE_PAGE = new int[]{1024, 1024};


    /**
     * Height over width for a page. 138 × 1.1887755 ≈ 164.05103, which is the small thumbnail
     * height, and 196 × 1.1887755 = 233.0, which is the large one.
     */
    public static final float PAGE_SIZE_RATIO = 1.1887755f;

    /**
     * Holds {width, height}, and the height equals the width times PAGE_SIZE_RATIO. A new width
     * needs a height recomputed the same way, or the thumbnail no longer keeps the page shape.
     */
    public static final float PAGE_THUMBNAIL_SMALL_SIZE[] = {138.0f, 164.05103f};
    /**
     * 196 × PAGE_SIZE_RATIO rounds to 233.0. The width is the same number that PAGE_THUMB_LARGE
     * holds.
     */
    public static final float PAGE_THUMBNAIL_LARGE_SIZE[] = {196.0f, 233.0f};

    /**
     * Matches PAGE_THUMBNAIL_LARGE_SIZE[0] as an int. Neither value refers to the other, so
     * changing one does not carry over to the other.
     */
    public static final int PAGE_THUMB_LARGE = 196;

    /**
     * Each array is a {width, height} pair of floats with separate phone and tablet sizes, here
     * 139 × 183 on phone against 185 × 242 on tablet. final fixes only the array reference: the
     * two elements are one shared array that every reader sees, so a write to an element changes
     * it for everyone.
     */
    public static final float BINDER_GRID_VIEW_CELL_SIZE_PHONE[] = {139f, 183f};
    public static final float BINDER_GRID_VIEW_CELL_SIZE_TABLET[] = {185f, 242f};
    /**
     * The meet cells are square, with 140 on phone and 180 on tablet for both sides.
     */
    public static final float MEET_GRID_VIEW_CELL_SIZE_PHONE[] = {140f, 140f};
    public static final float MEET_GRID_VIEW_CELL_SIZE_TABLET[] = {180f, 180f};
    /**
     * The plain avatar cell is 92 × 92, and the member avatar cells below add height instead: 92 ×
     * 96 on phone and 98 × 110 on tablet.
     */
    public static final float AVATAR_GRID_VIEW_CELL_SIZE[] = {92f, 92f};
    public static final float MEMBER_AVATAR_GRID_VIEW_CELL_SIZE_PHONE[] = {92f, 96f};
    public static final float MEMBER_AVATAR_GRID_VIEW_CELL_SIZE_TABLET[] = {98f, 110f};

    /**
     * Intent extras and Bundle arguments are looked up by the exact text of the key. Renaming the
     * constant is harmless, but editing the text breaks any read of a value put under the old
     * text.
     */
    public static final String EXTRA_EDIT_TAG = "editmode";
    public static final String EXTRA_PAGE_TEMPLATE_TYPE = "pageTemplateType";


    /**
     * The invite types run from 0 to 20 with each number used once. Bundle.getInt on a missing key
     * returns 0, which reads back as INVITE_TYPE_NONE.
     */
    public static final int INVITE_TYPE_NONE = 0;
    public static final int INVITE_TYPE_CREATE_BINDER = 1;
    public static final int INVITE_TYPE_CREATE_CHAT = 2;
    public static final int INVITE_TYPE_START_ADHOC_MEET = 3;
    public static final int INVITE_TYPE_BINDER = 4;
    public static final int INVITE_TYPE_JOIN_MEET = 5;

    public static final int INVITE_TYPE_NEW_CONTACT = 6;
    public static final int INVITE_TYPE_SCHEDULE_MEET = 7;
    public static final int INVITE_TYPE_CREATE_ADHOC_MEET = 8;
    public static final int INVITE_TYPE_SHARE_PUBLIC_LINK = 9;

    public static final int INVITE_TYPE_GROUP_CHAT = 10;

    /**
     * This value is the one the comment on EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER points to.
     */
    public static final int INVITE_TYPE_FIRST_USER = 11;

    public static final int INVITE_TYPE_TEAM_MEMBERS = 12;
    public static final int INVITE_TYPE_TEAM_GROUP_CREATE = 13;
    public static final int INVITE_TYPE_TEAM_GROUP_INVITE = 14;

    public static final int INVITE_TYPE_CREATE_ORG = 15;
    public static final int INVITE_TYPE_UC_MEET = 16;

    public static final int INVITE_TYPE_MC = 17;
    public static final int INVITE_TYPE_AUDIO_CALL = 18;
    public static final int INVITE_TYPE_ASSIGN_FIELD = 19;

    /**
     * This is the highest invite type, so the next free value is 21.
     */
    public static final int INVITE_TYPE_START_MEET = 20;

    public static final String EXTRA_DOWNLOAD_LINK = "downloadLink";
    public static final String EXTRA_SOURCE_BOARD_ID = "sourceBoardId";
    /**
     * The key is wrapped in @ signs like the page-view extras further down, unlike the plain
     * camel-case keys around it.
     */
    public static final String EXTRA_SOURCE_MODULE = "@pageview_activity@";
    public static final String EXTRA_AUTO_ENABLE_ANNOTATION = "autoEnableAnno";
    public static final String EXTRA_AUTO_EDIT_WEBDOC = "autoEditWebDoc";
    public static final String EXTRA_AUTO_ENABLE_COMMENT = "autoEnableComment";
    public static final String EXTRA_AUTO_RECORDING = "startRecording";
    /**
     * The keys are compared case-sensitively, so "duration" and "Duration" are different extras.
     */
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_START_TIME = "startTime";
    public static final String EXTRA_RECORD_NAME = "recordName";
    public static final String EXTRA_SELECTED_CATEGORY_SEQUENCE = "selectedCategorySequence";
    public static final String EXTRA_CATEGORY_SEQUENCE = "categorySequence";

    /**
     * Two separate keys with the same caller_ prefix, so each kind of caller can be told apart by
     * which key is present.
     */
    public static final String EXTRA_ANNOTATION_SDK = "caller_annotation_sdk";
    public static final String EXTRA_NOTE_SDK = "caller_note_sdk";

    /**
     * The stored text carries a video_ prefix that the constant names do not. A sender and a
     * reader match only if both use the same key text.
     */
    public static final String EXTRA_WIDTH = "video_width";
    public static final String EXTRA_HEIGHT = "video_height";

    // please refer to INVITE_TYPE_FIRST_USER
    public static final String EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER = "show_invite_contacts_for_first_user";

    /**
     * The value's key text starts with current_, which the constant name does not.
     */
    public static final String EXTRA_BINDER_THUMBNAIL_PATH = "current_binder_thumbnail_path";

    /**
     * These seven page-view keys and the main-activity key below share the @...@ wrapping, which
     * keeps them apart from short keys such as "path" or "data".
     */
    public static final String EXTRA_PAGEVIEW_INIT_PAGEINDEX = "@pageview_init_page_index@";
    public static final String EXTRA_PAGEVIEW_THUMB_STATE = "@pageview_thumb_view_state@";
    /**
     * Holds a page position under its own key, separate from the initial index key above.
     */
    public static final String EXTRA_PAGEVIEW_POSITION_DELETE = "@pageview_page_delete_index@";
    public static final String EXTRA_PAGEVIEW_IS_EDITING = "@pageview_annot_is_editing@";
    public static final String EXTRA_PAGEVIEW_TOOL_INDEX = "@pageview_annot_tool_index@";
    public static final String EXTRA_PAGEVIEW_COLOR_INDEX = "@pageview_annot_color_index@";
    public static final String EXTRA_PAGEVIEW_ADD_PAGE_CHECKED = "@pageview_addpage_checked@";
    public static final String EXTRA_PAGEVIEW_REFRESH = "@pageview_refresh@";
    public static final String EXTRA_MAINACTIVITY_CONVERSATION_ID = "@mainactivity_conversation_id@";
    /**
     * The key text is only "src". Intent.putExtra under a key already present replaces the old
     * value, so any other extra named "src" in the same Intent overwrites this one.
     */
    public static final String EXTRA_XEAGENT_CALLER = "src";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * The stored text, join_meer_flag, is what a lookup matches, not the constant's name.
     */
    public static final String JOIN_MEET_FLAG = "join_meer_flag";
    public static final String DOWNLOAD_ID = "download_id";
    /**
     * The argument keys here use snake_case, unlike the camel-case extras above. A reader must use
     * the same constant or the exact same text.
     */
    public static final String ARG_PAGE_UUID = "page_uuid";
    public static final String ARG_IS_PAGE_GROUP = "is_page_group";

    public static final String GLOBAL_SEARCH_FROM = "global_search_from";
    public static final String SEARCH_RESULT_TAB = "search_result_tab";
    public static final String ARG_BINDER_OPTIONS_SRC = "binder_option_src";

    //
    // Activity Request Codes
    //
    public static final int ACTIVITY_REQ_CODE_CHOOSE_BINDER_COVER = 100;
    /**
     * Holds 10, the same number as REQUEST_CODE_LOCATION, MENU_ID_DIAL_IN and
     * SEARCH_MENU_GROUP_ID_ACTION. It is kept apart from them only by where it is used.
     */
    public static final int ACTIVITY_REQ_CODE_ACTION_ID_DESKTOPS = 10;

    /**
     * The key carries the app package as a prefix, the form Android recommends for extra names, so
     * it cannot meet a short key put into the same Intent.
     */
    public static final String EXTRA_OPEN_IN_FILE_PATH = "com.belrazo.binder.open_in_file_path";
    public static final String EXTRA_SHARE_RECEIVED_URIS = "com.belrazo.binder.share_received_uris";

    /**
     * The key is package-prefixed like the two extras above, though its name has no EXTRA_ or ARG_
     * prefix.
     */
    public static final String TODO_ASSIGNEE_TEAM = "com.belrazo.binder.todo_assignee_team";

    // ============================== START FOR FEED ============================== //
    //action id
    /**
     * Add Conversation
     */
    public static final String ACA = "ACA";
    /**
     * Add Conversation Member
     */
    public static final String ACM = "ACM";
    /**
     * Invite Member in Binder
     */
    public static final String BIM = "BIM";
    /**
     * Add Binder Member
     */
    public static final String BIA = "BIA";
    /**
     * Delete Binder Member
     */
    public static final String BDM = "BDM";
    /**
     * Remove Binder Member
     */
    public static final String BDA = "BDA";
    /**
     * Join Binder Member
     */
    public static final String BJM = "BJM";
    /**
     * Update Binder Member Add
     */
    public static final String BJA = "BJA";
    /**
     * Leave Binder Member
     */
    public static final String BLM = "BLM";
    /**
     * Leave Binder Member Add
     */
    public static final String BLA = "BLA";
    /**
     * Upgrade Binder Member Add
     */
    public static final String BHA = "BHA";
    /**
     * Member Upgrade Binder
     */
    public static final String BHM = "BHM";
    /**
     * Update Conversation Host Member Add
     */
    public static final String CHA = "CHA";
    /**
     * Member Upgrade Conversation
     */
    public static final String CHM = "CHM";
    /**
     * Invite Member in Meet
     */
    public static final String MIM = "MIM";
    /**
     * Viewer Member in Meet
     */
    public static final String MVM = "MVM";
    /**
     * Attendee Member in Meet
     */
    public static final String MCM = "MCM";
    /**
     * UnInvite from Meet
     */
    public static final String MUM = "MUM";
    /**
     * Inactive Member Meet
     */
    public static final String MAM = "MAM";
    /**
     * Decline Invite Member Meet
     */
    public static final String MDM = "MDM";
    /**
     * Invite Member Add Meet
     */
    public static final String MIA = "MIA";
    /**
     * Viewer Member Add Meet
     */
    public static final String MVA = "MVA";
    /**
     * Attendee Member Add Meet
     */
    public static final String MCA = "MCA";
    /**
     * Member UnInvite Add Meet
     */
    public static final String MUA = "MUA";
    /**
     * Active Member Add Meet
     */
    public static final String MAA = "MAA";
    /**
     * Decline Invite Member Add Meet
     */
    public static final String MDA = "MDA";
    /**
     * Host Member Add Meet
     */
    public static final String MHA = "MHA";
    /**
     * Conversation Invite Add Meet
     */
    public static final String CIA = "CIA";

    /**
     * Decline Invite Conversation
     */
    public static final String CDM = "CDM";
    /**
     * Decline Invite Conversation Add
     */
    public static final String CDA = "CDA";

    /**
     * Leave Conversation Member
     */
    public static final String CLM = "CLM";
    /**
     * Leave Conversation Member Add
     */
    public static final String CLA = "CLA";

    /**
     * Binder Cover Member
     */
    public static final String BCM = "BCM";
    /**
     * Binder Cover Member Add
     */
    public static final String BCA = "BCA";

    /**
     * Binder Finished Member
     */
    public static final String BFM = "BFM";
    /**
     * Binder Finished Member Add
     */
    public static final String BFA = "BFA";
    /**
     * Binder Finished Decline Member
     */
    public static final String BFDM = "BFDM";
    /**
     * Binder Finished Decline Member Add
     */
    public static final String BFDA = "BFDA";

    /**
     * Binder Created Member
     */
    public static final String BPM = "BPM";
    /**
     * Binder Created Member Add
     */
    public static final String BPA = "BPA";

    /**
     * Binder Created Video Member
     */
    public static final String BVM = "BVM";
    /**
     * Binder Created Video Member Add
     */
    public static final String BVA = "BVA";

    /**
     * Binder Created Meet Member
     */
    public static final String BMM = "BMM";
    /**
     * Binder Created Meet Member Add
     */
    public static final String BMA = "BMA";

    /**
     * PageCreated Add
     */
    public static final String PA = "PA";

    /**
     * PageDeleted Member
     */
    public static final String PDM = "PDM";
    /**
     * PageDeleted Member Add
     */
    public static final String PDA = "PDA";

    /**
     * PageCreated Member
     */
    public static final String PCM = "PCM";
    /**
     * PageCreated Member Add
     */
    public static final String PCA = "PCA";
    /**
     * PageSigned Member
     */
    public static final String PAM = "PAM";
    /**
     * PageSigned Member Add
     */
    public static final String PAA = "PAA";

    /**
     * Binder Invite Note Member
     */
    public static final String BNM = "BNM";
    /**
     * Binder Invite Note Member Add
     */
    public static final String BNA = "BNA";

    /**
     * Binder Mark Event Member
     */
    public static final String BEM = "BEM";
    /**
     * Binder Mark Event Member Add
     */
    public static final String BEA = "BEA";


    /**
     * Binder Update More Member
     */
    public static final String BAM = "BAM";
    /**
     * Binder Update More Member Add
     */
    public static final String BAA = "BAA";


    /**
     * Todo Up Add
     */
    public static final String TIM = "TIM";
    /**
     * Todo Up More Add
     */
    public static final String TIA = "TIA";

    /**
     * Todo Complete Member
     */
    public static final String TAM = "TAM";
    /**
     * Todo Up More Add
     */
    public static final String TAA = "TAA";
    /**
     * Conversation Join Member
     */
    public static final String CJM = "CJM";
    /**
     * Conversation Join Member Add
     */
    public static final String CJA = "CJA";
    /**
     * T Create Return Add
     */
    public static final String TCRA = "TCRA";
    /**
     * T Update Person Del
     */
    public static final String TUPA = "TUPA";
    /**
     * T Delete Return Add
     */
    public static final String TDLA = "TDLA";
    /**
     * T Assign Return Add
     */
    public static final String TASA = "TASA";
    /**
     * T Due Date Return Add
     */
    public static final String TDDA = "TDDA";
    /**
     * T Create Person Return Add
     */
    public static final String TCPA = "TCPA";
    /**
     * Todo Complete Member Add
     */
    public static final String TCMA = "TCMA";
    /**
     * Todo Attach Action
     */
    public static final String TATA = "TATA";
    /**
     * Todo Reminder Add
     */
    public static final String TRMA = "TRMA";
    /**
     * Todo Reopen Person Add
     */
    public static final String TRPA = "TRPA";
    /**
     * Todo Due Data Add
     */
    public static final String TDAA = "TDAA";
    /**
     * Life Add
     */
    public static final String LSA = "LSA";
    /**
     * Start Flow Add
     */
    public static final String SFA = "SFA";
    /**
     * Sign Person Add
     */
    public static final String SAA = "SAA";
    /**
     * Sign End Add
     */
    public static final String SHA = "SHA";
    /**
     * Send Sign Add
     */
    public static final String SSA = "SSA";
    /**
     * Sign complete Add
     */
    public static final String SCA = "SCA";
    /**
     * Sign Flow Decline Add
     */
    public static final String SDA = "SDA";
    /**
     * Sign Flow Expire Add
     */
    public static final String SEA = "SEA";
    /**
     * Sign Flow Group Send Add
     */
    public static final String SGA = "SGA";
    /**
     * Group Invated Member
     */
    public static final String GIM = "GIM";
    /**
     * Group Invated Add
     */
    public static final String GIA = "GIA";
    /**
     * Group Add Member
     */
    public static final String GMA = "GMA";
    /**
     * Group Add Member Add
     */
    public static final String GMM = "GMM";
    /**
     * Pay History Add
     */
    public static final String PPA = "PPA";
    /**
     * Con File Add Add
     */
    public static final String FRA = "FRA";
    /**
     * Con File Add
     */
    public static final String FAA = "FAA";
    /**
     * Task File Rep Add
     */
    public static final String FRAA = "FRAA";
    /**
     * Sign Pay History Add
     */
    public static final String FPA = "FPA";
    /**
     * Binder File Change Add
     */
    public static final String FCA = "FCA";
    /**
     * Flow File Deleted Add Add
     */
    public static final String FDDA = "FDDA";
    /**
     * Binder File Delete Add
     */
    public static final String FDAA = "FDAA";
    /**
     * Flow File Change Add
     */
    public static final String FCRA = "FCRA";
    /**
     * Flow file Sign Add
     */
    public static final String FASA = "FASA";
    /**
     * Flow File Remove Add
     */
    public static final String FRMA = "FRMA";
    /**
     * Flow File Changed Person Add
     */
    public static final String FCPA = "FCPA";
    /**
     * Flow File Replace Add Add
     */
    public static final String FRPA = "FRPA";
    /**
     * Flow File Tab Add
     */
    public static final String FTDA = "FTDA";
    /**
     * Pay Member Add
     */
    public static final String PMA = "PMA";
    /**
     * Message Read  Add
     */
    public static final String MRA = "MRA";
    /**
     * Binder On Add
     */
    public static final String BOA = "BOA";
    /**
     * Transaction Add
     */
    public static final String TRAA = "TRAA";
    /**
     * Transaction Stage Add
     */
    public static final String TRSA = "TRSA";
    /**
     * Transaction User Add
     */
    public static final String TRUA = "TRUA";
    /**
     * Transaction Edit Add
     */
    public static final String TREA = "TREA";

    // ============================== END FOR FEED ============================== //

    /**
     * Member profile fragment
     */
    public static final String TAG_MEMBER_PROFILE_FRAGMENT = "memberProfile";

    /**
     * Three states, 0 to 2. A missing int extra read with Bundle.getInt comes back as 0, which is
     * the active state.
     */
    public static final int UIApplicationStateActive = 0;
    public static final int UIApplicationStateInactive = 1;
    public static final int UIApplicationStateBackground = 2;

    /**
     * Stands next to the int states above as its own key, so a reader chooses between that key and
     * these state values.
     */
    public static final String EXTRA_IS_APP_ACTIVE = "isAppActive";
    public static final String EXTRA_IS_PUSH_NOTIFICATION = "is_notification";

    /**
     * Template types 0 and 1. Bundle.getInt on a missing EXTRA_PAGE_TEMPLATE_TYPE returns 0, which
     * is the sketch template.
     */
    public static final int PAGE_TEMPLATE_SKETCH = 0;
    public static final int PAGE_TEMPLATE_QUICK_NOTES = 1;

    public static final String K_PREF_GOOGLE_CONTACTS_SHOWN = "pref_google_contact_shown";

    /**
     * -1 marks no panel, and valid panel ids run from 0 to 3, so id >= 0 separates them.
     * Bundle.getInt on a missing EXTRA_PANEL_ID returns 0, the screen-share-pause panel, so a
     * reader that expects -1 has to pass PANEL_ID_MEET_INVALID as the default.
     */
    public static final int PANEL_ID_MEET_INVALID = -1;
    public static final int PANEL_ID_SCREEN_SHARE_PAUSE = 0;
    public static final int PANEL_ID_MEET_CONTROL = 1;
    public static final int PANEL_ID_LIVE_SHARING = 2;
    public static final int PANEL_ID_VIDEO_PANEL = 3;

    /**
     * Values 3 and 4 sit below ACTION_ID_BASE, so they never equal any of the base-plus-offset
     * action ids, which run from 101 to 113.
     */
    public static final int ACTION_ID_DOCUMENT_SHARE = 3;
    public static final int ACTION_ID_SCREEN_SHARE = 4;

    /**
     * Participant menu ids run from 0 to 10 with each used once. MENU_ID_MUTE is 0 and
     * MENU_ID_UNMUTE is 5, so they are not adjacent.
     */
    public static final int MENU_ID_MUTE = 0;
    public static final int MENU_ID_CHANGE_TO_PRESENTER = 1;
    public static final int MENU_ID_MUTE_ALL = 2;
    public static final int MENU_ID_LEAVE_AUDIO = 3;
    public static final int MENU_ID_JOIN_AUDIO = 4;
    public static final int MENU_ID_UNMUTE = 5;
    public static final int MENU_ID_INVITE_AGAIN = 6;
    public static final int MENU_ID_CHANGE_TO_HOST = 7;
    public static final int MENU_ID_REMOVE_PARTICIPANT = 8;
    public static final int MENU_ID_CALL_USING_VOIP = 9;
    public static final int MENU_ID_DIAL_IN = 10;

    /**
     * ACTION_ID_BASE + 1 through + 13 gives 101 to 113. ACTION_ID_MUTE is 108, a different number
     * from MENU_ID_MUTE (0), so the menu set and the action set cannot be mixed.
     */
    public static final int ACTION_ID_BASE = 100;
    public static final int ACTION_ID_FRONT_CAMERA = ACTION_ID_BASE + 1;
    public static final int ACTION_ID_BACK_CAMERA = ACTION_ID_BASE + 2;
    public static final int ACTION_ID_CLOSE_CAMERA = ACTION_ID_BASE + 3;
    public static final int ACTION_ID_STOP_FILE_SHARING = ACTION_ID_BASE + 4;

    /**
     * The offsets keep counting from +5 after the blank line, so no number in this set repeats.
     */
    public static final int ACTION_ID_ADD_FILE = ACTION_ID_BASE + 5;
    public static final int ACTION_ID_STOP_SCREEN_SHARING = ACTION_ID_BASE + 6;
    public static final int ACTION_ID_UNMUTE = ACTION_ID_BASE + 7;
    public static final int ACTION_ID_MUTE = ACTION_ID_BASE + 8;
    public static final int ACTION_ID_MUTE_ALL = ACTION_ID_BASE + 9;
    public static final int ACTION_ID_LEAVE_AUDIO = ACTION_ID_BASE + 10;
    public static final int ACTION_ID_JOIN_AUDIO = ACTION_ID_BASE + 11;
    /**
     * The two sign actions, 112 and 113, share the meet action numbering, so they cannot equal any
     * meet action above.
     */
    public static final int ACTION_ID_SIGN_ADD_SIGNER = ACTION_ID_BASE + 12;
    public static final int ACTION_ID_SIGN_SIGN_DOC = ACTION_ID_BASE + 13;

    /**
     * Group ids run from 0 to 20 across the conversation, share, team, search, meet, category,
     * shelf, timeline, call-log and flow groups. The value 3 is not assigned to any of them.
     */
    public static final int CONVERSATION_MENU_GROUP_ID_BASE = 0;
    public static final int CONVERSATION_MENU_GROUP_ID_CHAT = 1;
    public static final int CONVERSATION_MENU_GROUP_ID_TODO_DETAIL = 2;
    /**
     * Holds 4, which follows CONVERSATION_MENU_GROUP_ID_TODO_DETAIL (2) with 3 skipped.
     */
    public static final int CHAT_MENU_GROUP_ID_SHARE = 4;
    public static final int PAGES_MENU_GROUP_ID_SHARE = 5;
    public static final int CONVERSATION_MENU_GROUP_ID_FEED_ACTION = 6;
    public static final int CONVERSATION_MENU_GROUP_ID_TODO_ACTION = 7;
    public static final int TODO_LIST_MENU_GROUP_ID_TODO_ACTION = 8;

    public static final int TEAM_MENU_GROUP_ID_ACTION = 9;
    /**
     * Holds 10, the same number as MENU_PAGE_GROUP. The two group sets overlap at this value.
     */
    public static final int SEARCH_MENU_GROUP_ID_ACTION = 10;

    public static final int MEET_INFO_MENU_GROUP_ID_ACTION = 11;
    public static final int SELECT_CATEGORY_MENU_GROUP_ID_ACTION = 12;
    public static final int MENU_GROUP_PARTICIPANT_LIST = 13;
    public static final int CATEGORY_MGR_MENU_GROUP_ID_ACTION = 14;

    public static final int SHELF_ITEM_MENU_GROUP_ID = 15;
    public static final int TIMELINE_MENU_GROUP_ID = 16;
    public static final int CALL_LOG_MENU_GROUP_ID = 17;


    /**
     * The three flow groups take 18, 19 and 20, the highest group ids in the set.
     */
    public static final int FLOW_ACTIVITIES_MENU_GROUP_ID = 18;
    public static final int FLOW_SUB_TASK_MENU_GROUP_ID = 19;
    public static final int FLOW_BASE_OBJECT_MENU_GROUP_ID = 20;

    /**
     * Android menus let items with the same item id be told apart by their group id. The item ids
     * 0 to 2 below repeat numbers used by other menu sets, so a handler must check the group or
     * know which menu it built.
     */
    public static final int MENU_PAGE_GROUP = 10;
    public static final int MENU_ID_RENAME = 0;
    public static final int MENU_ID_UNGROUP = 1;
    public static final int MENU_ID_SHARE = 2;

    /**
     * Share menu ids start at 1 and run to 10, so 0 is not a share item.
     */
    public static final int SHARE_MENU_ID_COPY = 1;
    public static final int SHARE_MENU_ID_SAVE_TO_ALBUM = 2;
    public static final int SHARE_MENU_ID_EMAIL = 3;
    public static final int SHARE_MENU_ID_MAIL_LINK = 4;
    public static final int SHARE_MENU_ID_PUBLIC_LINK = 5;
    public static final int SHARE_MENU_ID_PAGES_LINK = 6;
    public static final int SHARE_MENU_ID_ORIGINAL_FILE_LINK = 7;
    /**
     * Holds 8 and the clip-link copy item holds 9. Both come after the general link items (4 to 7)
     * in order.
     */
    public static final int SHARE_MENU_ID_EMAIL_BELRAZO_CLIP = 8;
    public static final int SHARE_MENU_ID_COPY_BELRAZO_CLIP_LINK = 9;
    public static final int SHARE_MENU_ID_OPEN_IN = 10;

    /**
     * A one-item menu with id 0. MEET_MENU_ID_REMOVE below reuses 0 in its own set.
     */
    public static final int CREATE_BINDER_MENU_ID_REMOVE = 0;

    public static final int MEET_MENU_ID_REMOVE = 0;
    public static final int MEET_MENU_ID_PROFILE = 1;

    public static final String ARG_TEXT_INPUT = "textInput";

    /**
     * The key under which an INVITE_TYPE_* int is passed. Bundle.getInt on a missing key gives 0,
     * which is INVITE_TYPE_NONE.
     */
    public static final String ARG_INVITE_TYPE = "invite_type";
    public static final String ARG_INPUT_BINDER_TOPIC = "input_binder_topic";
    /**
     * The key text is the full snake_case form of the constant's name.
     */
    public static final String ARG_INVITE_ADD_EXISTING_MEMBERS_BY_BINDER_OBJECT_VO = "invite_add_existing_members_by_binder_object_vo";
    public static final String ARG_EDITABLE = "editable";
    /**
     * The key text is board_id, while ARG_BINDER_ID below uses binder_id. These are two separate
     * keys.
     */
    public static final String ARG_BOARD_ID = "board_id";

    public static final String ARG_PUBLIC_LINK = "public_link";
    public static final String ARG_EMAIL_PUBLIC_LINK_TYPE = "email_public_link_type";
    public static final String ARG_EMAIL_PUBLIC_LINK_URL = "email_public_link_url";

    public static final String ARG_INITIAL_TOPIC = "initial_topic";

    /**
     * The key text is team_name.
     */
    public static final String ARG_TEAM_AME = "team_name";

    public static final String ARG_INVITEES = "invitees"; // id of INVITEE_VOs

    /**
     * A singular key next to ARG_INVITEES; the two names hold different values under different
     * keys.
     */
    public static final String ARG_INVITEE_VO = "invitee_vo";

    public static final String ARG_TODO_ID = "todo_id";
    /**
     * The object-id key sits next to ARG_TODO_ID as a separate key with its own text.
     */
    public static final String ARG_TODO_OBJECT_ID = "todo_object_id";

    public static final String ARG_BINDER_ID = "binder_id";
    public static final String ARG_ACTION_ID = "action_id";
    public static final String ARG_FEED_SEQUENCE = "feed_sequence";
    public static final String ARG_ACTION_MODULE = "action_module";
    public static final String ARG_START_DIRECT_MESSAGE = "start_direct_message";
    public static final String ARG_SELECT_CALLEE = "select_callee";
    public static final String ARG_CONTACTS_TYPE = "contact_type";

    /**
     * Lower-case type values. String.equals is case-sensitive, so "Feed" would match none of them.
     */
    public static final String QUERY_OBJECT_PARAM_TYPE_FEED = "feed";
    public static final String QUERY_OBJECT_PARAM_TYPE_TODO = "todo";
    public static final String QUERY_OBJECT_PARAM_TYPE_FLOW = "flow";
    public static final String QUERY_OBJECT_PARAM_TYPE_PAGE = "page";

    /**
     * Has no spaces around =, unlike most fields, but it is the same kind of constant.
     */
    public static final String ARG_SIGN_IS_FIELD_ASSIGN="sign_field_assign";

    /**
     * Three separate boolean-style keys for the sign flow, each with its own text.
     */
    public static final String ARG_MY_TURN_TO_SIGN = "my_turn_to_sign";
    public static final String ARG_CONTINUE_PREP_SIGN = "continue_prep_sign";
    public static final String ARG_VIEW_SIGN_FILE = "view_sign_file";

    /**
     * Two separate selection keys with texts single_select and uploading_select.
     */
    public static final String ARG_IS_SINGLE_SELECT = "single_select";
    public static final String ARG_IS_UPLOADING_SELECT = "uploading_select";

    public static final String ARG_JUMP_TO_TAB = "arg_jump_to_tab";
    public static final String ARG_ORG_MEMBER_ONLY = "org_member_only";

    /**
     * Holds 1024, the same as both entries of MAX_IMG_SIZE_PAGE, but the two are not linked.
     */
    public static final int PAGEIMG_MAX_SIZE = 1024;
    /**
     * Holds 380 × 336, with width above height.
     */
    public static final int THUMBNAIL_WIDTH = 380;
    public static final int THUMBNAIL_HEIGHT = 336;
    /**
     * The avatar sizes double at each step: 100, 200, 400.
     */
    public static final int USER_AVATAR_SML_SIZE = 100;
    public static final int USER_AVATAR_MID_SIZE = 200;
    public static final int USER_AVATAR_LAG_SIZE = 400;
    /**
     * A page quality of 85 sits below the thumbnail's 90 on the same 0 to 100 scale.
     */
    public static final int PAGE_IMG_QUALITY = 85; // Range from 0 - 100
    public static final int THUMB_IMG_QUALITY = 90; // Range from 0 - 100
    /**
     * Color.rgb packs an alpha of 255 in front of the channels, giving 0xFFFFFFFF (as an int, -1)
     * here and 0xFFFFA500 for the orange. Because these are method calls, the two fields are not
     * compile-time constants: they are set when the interface is initialized and cannot be used as
     * case labels.
     */
    public static final int COLOR_WHITE = Color.rgb(255, 255, 255);
    public static final int COLOR_ORANGE = Color.rgb(255, 165, 0);

    /**
     * Relative path strings. Nothing here checks that the files exist.
     */
    public static final String RegFont = "fonts/ProximaNova-Reg.otf";
    public static final String RegItFont = "fonts/ProximaNova-RegIt.otf";
    public static final String BoldFont = "fonts/ProximaNova-Bold.otf";

    public static final String EXTRA_AUTO_LAUNCH = "auto_launch";
    /**
     * The value text is upper-case, and the seven UPLOAD_FROM_* texts that follow are upper-case
     * too. A match on them must keep that case.
     */
    public static final String ARG_UPLOAD_REQUEST_FROM = "REQUEST_FROM";
    public static final String UPLOAD_FROM_CHAT = "CHAT";
    public static final String UPLOAD_FROM_FILES = "FILES";
    public static final String UPLOAD_FROM_MEET = "MEET";
    public static final String UPLOAD_FROM_LIVE_SHARE = "LIVE_SHARE";
    public static final String UPLOAD_FROM_PAGE_VIEW = "PAGE_VIEW";
    public static final String UPLOAD_FROM_TODO = "TODO";
    public static final String UPLOAD_FROM_FLOW = "FLOW";
    /**
     * The constant has the ARG_ prefix, but its text is a folder-style name.
     */
    public static final String ARG_DOWNLOAD_FOLDER = "downloads";

    public static final String ARG_FLATTENED = "flattened";

    /**
     * New binder types run from 0 to 2. Bundle.getInt on a missing ARG_NEW_BINDER_TYPE returns 0,
     * which is the project type.
     */
    public static final int NEW_BINDER_TYPE_PROJECT = 0;
    public static final int NEW_BINDER_TYPE_TEAM = 1;
    public static final int NEW_BINDER_TYPE_CHAT = 2;
    public static final String ARG_NEW_BINDER_TYPE = "new_binder_type";
    public static final String ARG_PAGE_CHOICE_MODE = "page_choice_mode";

    /**
     * Holds 0 and 1 in their own set, so they overlap the MENU_ID_* and CREATE_BINDER_* values,
     * which also start at 0.
     */
    public static final int ACTION_ID_COPY_TO = 0;
    public static final int ACTION_ID_MOVE_TO = 1;

    /**
     * A nested interface whose fields are implicitly public static final. Implementing AppDefs
     * brings the name ModuleName into scope, but the values still need ModuleName.PAGE_VIEW and so
     * on. The five modules are numbered 0 to 4.
     */
    public static interface ModuleName {
        int PAGE_VIEW = 0;
        int LIVE_MEET_PAGE_VIEW = 1;
        int CHAT_FEED_PAGE = 2;
        int FLOW_PAGE = 3;
        int FLOW_FILE = 4;
    }

    public static final String ARG_BIZFRAGMENT_IS_IN_TAB = "arg_bizfragment_is_in_tab";

    /**
     * Five entries, so valid indexes are 0 to 4, and index 5 throws
     * ArrayIndexOutOfBoundsException. The array is shared, so a write to an element is seen by
     * every reader.
     */
    public static final int GROUP_PAGE_COLORS[] = {
            0xFF004499,
            0xFF425900,
            0xFF660000,
            0xFF630063,
            0xFF7A5100
    };

    public static final String PREF_JOIN_AUDIO_AUTO = "join_audio_auto";

    /**
     * A key for a place value, kept apart from the single-word keys below.
     */
    public static final String ARG_MAP_PLACE = "place";
    public static final String GEO_LOCATION = "geo_location";
    /**
     * Short generic keys such as "title" and "address" replace any same-named extra already in an
     * Intent when put.
     */
    public static final String TITLE = "title";
    public static final String ADDRESS = "address";
    public static final String LOCATION = "location";

    /**
     * Two separate keys, one for each coordinate.
     */
    public static final String LAT = "lat";
    public static final String LNG = "lng";


    /**
     * 30 × 60 × 1000L = 1,800,000. The 1000 factor makes this thirty minutes counted in
     * milliseconds, and the L keeps the product a long.
     */
    public static final long JBH_AHEAD_TIME = 30 * 60 * 1000L;

    /**
     * Share types run from 1 to 3, so the 0 that Bundle.getInt returns for a missing key matches
     * none of them.
     */
    public static final int ARG_TYPE_SHARE_PAGE_PUBLIC_URL = 1;
    public static final int ARG_TYPE_SHARE_RESOURCE_PUBLIC_URL = 2;
    public static final int ARG_TYPE_SHARE_FILE_FOLDER_PUBLIC_URL = 3;

    /**
     * Phone-option menu ids 0 to 2, with 3 added below after a blank line.
     */
    public static final int MENU_ID_BELRAZO_AUDIO = 0;
    public static final int MENU_ID_PHONE_NUMBER = 1;
    public static final int MENU_ID_WORK_PHONE_NUMBER = 2;

    public static final int MENU_ID_EXT_PHONE_NUMBER = 3;

    public static final String ARG_STANDALONE = "standalone";
    public static final String ARG_ORG_NAME = "org_name";
    public static final String ARG_IS_ORG_MEMBER = "is_org_member";

    /**
     * Call extras share the call_ prefix in their key text.
     */
    public static final String EXTRA_CALL_ITEM = "call_item";
    public static final String EXTRA_CALL_PEER_USER = "call_peer_user";
    public static final String EXTRA_CALL_PEER_NUMBER = "call_peer_number";

    public static final String EXTRA_CALL_IS_MUTED = "call_is_muted";
    public static final String EXTRA_CALL_PEER_NAME = "call_peer_name";
    public static final String EXTRA_CALL_SPEAKER_ON = "call_speaker_on";

    /**
     * The start-from values below run from 1 to 3, so a missing key read as 0 means none of them.
     */
    public static final String ARG_START_FROM_TAG = "arg_start_from_tag";

    public static final int ARG_START_FROM_MY_TODO = 1; //It comes from MyTodoFragment
    public static final int ARG_START_FROM_BINDER = 2;  //It comes from BinderFragment
    public static final int ARG_START_FROM_TODO_FLOW_DETAIL = 3;

    /**
     * Message codes 1011, 1012 and 1013 are built on 1010, so they sit above every request code in
     * this interface.
     */
    public static final int MSG_BASE = 1010;
    public static final int MSG_PROCESS_BITMAP = MSG_BASE + 1;
    public static final int MSG_PROCESS_BITMAP_COMPLETED = MSG_BASE + 2;
    public static final int MSG_RECORD_COMPLETED = MSG_BASE + 3;

    /**
     * The key text repeats the constant name in upper case, unlike the lower-case keys elsewhere.
     */
    public static final String KEY_SIGNATURE_PATH = "KEY_SIGNATURE_PATH";
    public static final String KEY_INITIAL_PATH = "KEY_INITIAL_PATH";
    public static final String KEY_IS_INITIAL_EDIT = "KEY_IS_INITIAL_EDIT";

    /**
     * ANNOTATION_REQUEST_CODE_BASE + 1 to + 4 gives 201 to 204, above the 101 to 140 request band
     * and below the 300 band.
     */
    public static final int ANNOTATION_REQUEST_CODE_BASE = 200;
    public static final int ANNOTATION_PICK_IMAGE_REQUEST_CODE = ANNOTATION_REQUEST_CODE_BASE + 1;
    /**
     * The expression is split across two lines but still folds to the constant 202.
     */
    public static final int ANNOTATION_EDIT_SIGNATURE_REQUEST_CODE = ANNOTATION_REQUEST_CODE_BASE
            + 2;
    public static final int ANNOTATION_EDIT_AUDIO_BUBBLE_REQUEST_CODE = ANNOTATION_REQUEST_CODE_BASE
            + 3;
    public static final int ANNOTATION_EDIT_INITIAL_REQUEST_CODE = ANNOTATION_REQUEST_CODE_BASE + 4;

    /**
     * Plain literals 300 to 302, placed past the annotation codes.
     */
    public static final int REQUEST_CODE_CHOOSE_WEB_NOTE = 300;
    public static final int REQUEST_CODE_WEB_CLIP = 301;
    public static final int REQUEST_CODE_EDIT_WEB_NOTE = 302;

    /**
     * The key under which a PANEL_ID_* int is passed. See PANEL_ID_MEET_INVALID for why the
     * default matters on a read.
     */
    public static final String EXTRA_PANEL_ID = "panel_id";
    public static final String EXTRA_FLOATING_ORIENTATION = "floating_orientation";
    /**
     * Two separate keys, one for the full path and one for the thumbnail path.
     */
    public static final String EXTRA_SCREEN_BMP_PATH = "screen_bmp_path";
    public static final String EXTRA_SCREEN_BMP_THUMB_PATH = "screen_bmp_thumb_path";

    /**
     * The key text repeats the constant name in upper case.
     */
    public static final String KEY_MEET_SAVED_MUTE_STATUS = "KEY_MEET_SAVED_MUTE_STATUS";
    public static final String KEY_MEET_SAVED_SESSION_ID = "KEY_MEET_SAVED_SESSION_ID";
    public static final String EXTRA_INVITED_MEMBERS = "extra_invited_members";

    public static final String EXTRA_EMAIL_VERIFY_FROM = "extra_email_verify_from";
    /**
     * Holds 101 and 102, the same numbers as REQUEST_CODE_CHOOSE_PHOTO and
     * REQUEST_CODE_CHOOSE_FROM_OTHER_BINDER. The two sets stay apart only because they travel
     * under different keys.
     */
    public static final int TYPE_EMAIL_VERIFY_FROM_JOIN_ORG = 101;
    public static final int TYPE_EMAIL_VERIFY_FROM_SIGN_UP = 102;

    public static final String BELRAZO_ADMINISTRATOR_EMAIL="upgrade@vendor.example";
    /**
     * A lower-case keyword. A case-sensitive compare does not match a capitalized spelling.
     */
    public static final String KEYWORD_BELRAZO="belrazo";

    public static final String EXTRA_DATA_URL = "extra_data_url";

    /**
     * The key text, extra_open_in_binder, is what a lookup matches.
     */
    public static final String EXTRA_OPEN_IN_BIDNER = "extra_open_in_binder";

    public static final String EXTRA_SCHEDULE_MEET_START_TIME = "extra_schedule_meet_start_time";

    /***************************for pro plan*****************************/
    public static final String INDIVIDUAL_FREE = "Individual";
    /**
     * "Business" is a prefix of "Business Pro", so a startsWith("Business") check matches both
     * plans and only equals tells them apart.
     */
    public static final String BUSINESS_FREE = "Business";
    public static final String BUSINESS_PRO = "Business Pro";



    /**
     * Feedback categories mix case and spaces, so a match has to use the exact text.
     */
    public static final String FEEDBACK_CATEGORY_QUESTION = "Question";
    public static final String FEEDBACK_CATEGORY_BILLING_REQUEST = "Billing request";
    public static final String FEEDBACK_CATEGORY_SALES_QUESTION = "Sales question";
    public static final String FEEDBACK_CATEGORY_BUG = "Bug";
    public static final String FEEDBACK_CATEGORY_PRODUCT = "Product Feedback";

    /**
     * The key is selected_contact_number, and ARG_CONTACT_NUMBER holds the shorter contact_number
     * as a separate key.
     */
    public static final String EXTRA_SELECTED_CONTACT_NUMBER = "selected_contact_number";
    public static final String ARG_CONTACT_NUMBER = "contact_number";
    public static final String EXTRA_SIP_CALLEE = "sip_callee";
    public static final String SIP_CALL_ID = "sip_call_id";

    public static final String KEY_VIBRATE = "KEY_VIBRATE";
    /**
     * The decline-reason key is separate from KEY_SIGN_OR_DECLINE further down.
     */
    public static final String KEY_DECLINE_REASON = "KEY_DECLINE_REASON";
    public static final String KEY_SIGN_FILE_PATH = "KEY_SIGN_FILE_PATH";
    public static final String KEY_SIGN_FILE = "KEY_SIGN_FILE";

    /**
     * The key under which a ring type is passed.
     */
    public static final String EXTRA_RING_TYPE = "ring_type";

    public static final String ARG_BACK_FROM_FLOATING = "back_from_floating";

    public static final String ARG_ROOT_DIR = "arg_root_dir";

    /**
     * Has no spaces around =, but it is the same kind of constant as the others.
     */
    public static final String KEY_IS_RECORDING="key_is_recording";

    /**
     * The key texts below all share the key_ prefix in lower case.
     */
    public static final String KEY_ORG_ID="key_org_id";
    public static final String KEY_TO_SIGN_UP="key_to_sign_up";
    public static final String KEY_TO_LOG_IN="key_to_log_in";
    public static final String KEY_SIGN_OR_DECLINE="key_sign_or_decline";
    public static final String KEY_INVITER_NAME="key_inviter_name";
    public static final String KEY_INVITER_EMAIL="key_inviter_email";
    /**
     * A view-token key, separate from the org and binder id keys around it.
     */
    public static final String KEY_VIEW_TOKEN="key_view_token";
    public static final String KEY_BINDER_ID="key_binder_id";
    /**
     * A file-sequence key next to KEY_FOLDERID.
     */
    public static final String KEY_FILE_SEQUENCE="key_file_sequence";
    public static final String KEY_FOLDERID="key_folderid";
    public static final String KEY_CLIENT_ID="key_client_id";
    public static final String KEY_SHOW_BACK="key_show_back";
    public static final String KEY_CHAT_WITH_BOT="key_chat_with_bot";
    public static final String KEY_START_CONVERSATION_DIRECTLY="key_start_conversation_directly";
    /**
     * The sign-now and anonymous-sign keys are two separate flags.
     */
    public static final String KEY_SIGN_NOW="key_sign_now";
    public static final String KEY_ANONYMOUS_SIGN="key_anonymous_sign";

    /**
     * Read as a SimpleDateFormat-style pattern, m is unpadded minutes and ss is two-digit seconds,
     * so 65 seconds prints as 1:05. Minutes past 59 roll into the hour field, which the pattern
     * leaves out.
     */
    public static final String M_SS = "m:ss";
    /**
     * 60000 over TIME_INTERVAL's 200 gives 300 steps, if both are counted in the same unit.
     */
    public static final long MAX_RECORDING_DURATION = 60000;
    public static final int TIME_INTERVAL = 200;

    /**
     * 60 over AUDIO_RECORD_MIN_TIME_UNIT's 10 gives 6 units. The progress widths below span 150 −
     * 30 = 120.
     */
    public static final int AUDIO_RECORD_MAX_TIME = 60;
    public static final int AUDIO_RECORD_MIN_TIME_UNIT = 10;
    public static final int PB_AUDIO_PROGRESS_MIN_WIDTH = 30;
    public static final int PB_AUDIO_PROGRESS_MAX_WIDTH = 150;

    /**
     * 30 × 60 × 1000 = 1,800,000, the same number as JBH_AHEAD_TIME but held as an int. It fits,
     * since the int maximum is 2,147,483,647.
     */
    public static final int MAX_EDITING_DURATION = 30 * 60 * 1000;


    /**
     * A key for passing an item view value between screens.
     */
    public static final String ARG_ITEM_VIEW = "item_view";

    public static final String ARG_FLOW_DETAIL_SHOW_KEYBOARD = "arg_flow_detail_show_keyboard";
    public static final String ARG_FLOW_DETAIL_SHOW_BASE_OBJECT = "arg_flow_show_base_info";
    /**
     * The key text is arg_flow_show_is_half, and the lookup matches that text.
     */
    public static final String ARG_FLOW_SHOW_IS_HALT = "arg_flow_show_is_half";
    public static final String ARG_FLOW_DETAIL_SHOW_BINDER_NAME = "arg_flow_detail_show_binder_name";

    /* This argument used to indicate if it is from calendar to start meet */
    public static final String ARG_MEET_FROM_CALENDAR = "arg_meet_from_calendar";

    /**
     * The base-object key and its type key are separate, so a reader fetches both.
     */
    public static final String ARG_FLOW_BASE_OBJECT = "arg_base_object";
    public static final String ARG_FLOW_BASE_OBJECT_TYPE = "arg_base_object_type";

    public static final String ARG_TODO = "arg_todo";
    public static final String ARG_OPEN_TODO_DETAIL = "arg_open_todo_detail";
    public static final String ARG_TRANSACTION = "arg_binder_transaction";

    /**
     * The key text names an access timestamp, while the constant is named as a tag id.
     */
    public static final String HIGHLIGHTS_TAG_ID = "highlights_access_timestamp";

    /**
     * Rule names in lower case. A compare with equals needs the same case.
     */
    public static final String PASSWORD_RULE_CHARACTOR="character";
    public static final String PASSWORD_RULE_LOWCASE="lowercase";
    public static final String PASSWORD_RULE_UPPERCASE="uppercase";
    public static final String PASSWORD_RULE_DIGIT="digit";
    public static final String PASSWORD_RULE_SPECIAL="special";

    /**
     * Not the same text as DEF_BINDER_COVER_NAME further down; the two are distinct names.
     */
    public static final String BINDER_COVER_NAME = "binder_cover_image";

    /**
     * Tip and sign-up keys, each with its own snake_case text.
     */
    public static final String NEW_SIGNUP_USER = "new_signup_user";
    public static final String START_THE_CONVERSATION_TIPS = "start_the_conversation_tips";

    public static final String SHARING_CONTENT_TIPS = "sharing_content_tips";
    public static final String PRIVACY_POLICY_UPDATE_TIPS = "privacy_policy_update_tips";

    /**
     * 64000 is 64 × 1000, not 64 × 1024 = 65536, so a limit check against it cuts off 1536 units
     * earlier.
     */
    public static final int CONTACT_AVATAR_MAX_SIZE = 360;
    public static final int CONTACT_FILE_LIMIT_SIZE = 64000;

    /**
     * Sort type and ordering travel under two separate keys.
     */
    public static final String EXTRA_FILE_SORT_TYPE = "sortType";
    public static final String EXTRA_FILE_SORT_ORDERING = "sortOrdering";

    /**
     * The default cover name, kept apart from BINDER_COVER_NAME.
     */
    public static final String DEF_BINDER_COVER_NAME = "binder_cover_group1";

    /**
     * The key text, entity_sequence, is what a lookup matches. QUERY_OBJECT_PARAM_TYPE below is
     * the key for one of the lower-case type values above.
     */
    public static final String SEQUENCE = "entity_sequence";
    public static final String QUERY_OBJECT_PARAM_TYPE = "sequence_type";
    public static final String EXTRA_NOTIFICATION_CONTENT_TEXT = "content_text";
    public static final String ARG_IS_PUBLIC_CONVERSATION = "is_public_conversation";

    /**
     * Three separate keys, each with its own text.
     */
    public static final String KEY_PREF_BASE_PID = "key_pref_base_pid";
    public static final String KEY_PREF_TRIM_MEMORY = "key_trim_memory";
    public static final String KEY_PREF_TRIM_MEMORY_PID = "key_trim_memory_pud";

    /**
     * Has no space after =, but it is the same kind of constant as the rest.
     */
    public static final String KEY_VOICE_MESSAGE_RECORD ="key_voice_message_record";

    /**
     * These fields have no modifiers, but they are public static final all the same. 0x1 | 0x2
     * equals 0x3, the unlock value, so the three work as separate values and not as bit flags that
     * can be OR-ed together.
     */
    int MENU_ITEM_MEET_LOCK = 0x1;
    int MENU_ITEM_MEET_LOCK_FOR_ALL = 0x2;
    int MENU_ITEM_MEET_UNLOCK = 0x3;

    /**
     * Needs five arguments, in order. With arguments a to e, String.format gives the lines a, b,
     * "Sent via", "c App Version: d" and "Device/OS: e". Passing fewer than five throws
     * MissingFormatArgumentException.
     */
    public static final String FEEDBACK_CONTENT_PATTERN = "%s\n%s\nSent via\n%s App Version: %s\nDevice/OS: %s";

    /**
     * An Intent action string. A receiver's filter matches only the exact same text.
     */
    public static final String ACTION_BINDER_UPDATED = "com.belrazo.action.ACTION_BINDER_UPDATED";
}
