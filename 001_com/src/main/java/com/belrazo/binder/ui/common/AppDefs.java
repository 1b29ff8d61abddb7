/*
 * Collects the app's shared constants in one interface: Intent extra and Bundle argument keys,
 * activity request codes, menu, action and panel ids, image and grid size limits, colors, font
 * paths and log formats. Every interface field is implicitly public static final, so callers read
 * them as AppDefs.X or by implementing the interface. The int and String fields are compile-time
 * constants that javac copies into each caller, so changing one needs every user recompiled. Many
 * int groups restart their numbering at 0, 1 or 100 and overlap other groups, so an id only has
 * meaning together with the key, group or callback it travels with.
 */
package com.belrazo.binder.ui.common;

import android.graphics.Color;

/**
 * encapsulation for common definitions
 */
public interface AppDefs {


    /**
     * Two fixed identification strings, one for the app and one for the SDK; each is sent as the
     * literal text shown, with no version appended here.
     */
    String USER_AGENT_APP = "Acmeapp Android";
    String USER_AGENT_SDK = "Acmeapp SDK";

    String MEET_LOG_PLATFORM = "Android";
    /**
     * Both are String.format patterns with a single %s slot, so String.format(MEET_LOG_FORMAT,
     * "joined") yields "[Meet] joined" and the native variant yields "[Meet][Native] joined".
     */
    String MEET_LOG_FORMAT = "[Meet] %s";
    String NATIVE_MEET_LOG_FORMAT = "[Meet][Native] %s";

    /**
     * Each size is a two-element array. Only the array reference is final, so writing into an
     * element changes the value for every reader in the process; the same holds for every array
     * field below.
     */
    int[] MAX_IMG_SIZE_BINDER_COVER = {320, 280};
    int[] MAX_IMG_SIZE_USER_AVATAR = {320, 280};
    int[] MAX_IMG_SIZE_PAGE_THUMBNAIL = {320, 280};
    int[] MAX_IMG_SIZE_PAGE_THUMBNAIL_SQURE = {280, 280};
    int[] MAX_IMG_SIZE_PAGE = {1024, 1024};

    /**
     * Equals 233/196, the height-to-width proportion of the large thumbnail. The small thumbnail's
     * second entry is derived from it: 138 × 1.1887755 ≈ 164.05103.
     */
    float PAGE_SIZE_RATIO = 1.1887755f;
    float[] PAGE_THUMBNAIL_SMALL_SIZE = {138f, 164.05103f};
    float[] PAGE_THUMBNAIL_LARGE_SIZE = {196f, 233f};
    /**
     * Same number as the first entry of PAGE_THUMBNAIL_LARGE_SIZE, but kept as a separate literal,
     * so changing one does not change the other.
     */
    int PAGE_THUMB_LARGE = 196;
    /**
     * Phone and tablet cell sizes come in pairs, and the tablet entry is larger in both
     * dimensions. The meet cells below are square.
     */
    float[] BINDER_GRID_VIEW_CELL_SIZE_PHONE = {139f, 183f};
    float[] BINDER_GRID_VIEW_CELL_SIZE_TABLET = {185f, 242f};

    float[] MEET_GRID_VIEW_CELL_SIZE_PHONE = {140f, 140f};
    float[] MEET_GRID_VIEW_CELL_SIZE_TABLET = {180f, 180f};

    float[] AVATAR_GRID_VIEW_CELL_SIZE = {92f, 92f};

    float[] MEMBER_AVATAR_GRID_VIEW_CELL_SIZE_PHONE = {92f, 96f};
    float[] MEMBER_AVATAR_GRID_VIEW_CELL_SIZE_TABLET = {98f, 110f};

    String EXTRA_EDIT_TAG = "editmode";
    String EXTRA_PAGE_TEMPLATE_TYPE = "pageTemplateType";
    /**
     * Invite modes numbered 0 through 20 with no gaps or repeats; 0 stands for no invite. The
     * value travels under ARG_INVITE_TYPE, so sender and receiver must agree on these numbers.
     */
    int INVITE_TYPE_NONE = 0;
    int INVITE_TYPE_CREATE_BINDER = 1;
    int INVITE_TYPE_CREATE_CHAT = 2;
    int INVITE_TYPE_START_ADHOC_MEET = 3;
    int INVITE_TYPE_BINDER = 4;
    int INVITE_TYPE_JOIN_MEET = 5;
    int INVITE_TYPE_NEW_CONTACT = 6;
    int INVITE_TYPE_SCHEDULE_MEET = 7;
    int INVITE_TYPE_CREATE_ADHOC_MEET = 8;
    int INVITE_TYPE_SHARE_PUBLIC_LINK = 9;
    int INVITE_TYPE_GROUP_CHAT = 10;
    int INVITE_TYPE_FIRST_USER = 11;
    int INVITE_TYPE_TEAM_MEMBERS = 12;
    int INVITE_TYPE_TEAM_GROUP_CREATE = 13;
    int INVITE_TYPE_TEAM_GROUP_INVITE = 14;
    int INVITE_TYPE_CREATE_ORG = 15;
    int INVITE_TYPE_UC_MEET = 16;
    int INVITE_TYPE_MC = 17;
    int INVITE_TYPE_AUDIO_CALL = 18;
    int INVITE_TYPE_ASSIGN_FIELD = 19;
    int INVITE_TYPE_START_MEET = 20;

    String EXTRA_DOWNLOAD_LINK = "downloadLink";
    String EXTRA_SOURCE_BOARD_ID = "sourceBoardId";
    /**
     * Despite the EXTRA_ prefix, this value is wrapped in @ markers like the EXTRA_PAGEVIEW_ keys
     * below, not a plain word. Extras are matched by exact string, so the markers are part of the
     * key.
     */
    String EXTRA_SOURCE_MODULE = "@pageview_activity@";
    String EXTRA_AUTO_ENABLE_ANNOTATION = "autoEnableAnno";
    String EXTRA_AUTO_EDIT_WEBDOC = "autoEditWebDoc";
    String EXTRA_AUTO_ENABLE_COMMENT = "autoEnableComment";
    String EXTRA_AUTO_RECORDING = "startRecording";
    String EXTRA_DURATION = "duration";
    String EXTRA_PATH = "path";
    String EXTRA_DATA = "data";
    String EXTRA_START_TIME = "startTime";
    String EXTRA_RECORD_NAME = "recordName";

    String EXTRA_SELECTED_CATEGORY_SEQUENCE = "selectedCategorySequence";
    String EXTRA_CATEGORY_SEQUENCE = "categorySequence";

    String EXTRA_ANNOTATION_SDK = "caller_annotation_sdk";
    String EXTRA_NOTE_SDK = "caller_note_sdk";

    /**
     * The constant names say width and height, but the stored key strings are "video_width" and
     * "video_height"; readers must use the constants rather than retyping a key.
     */
    String EXTRA_WIDTH = "video_width";
    String EXTRA_HEIGHT = "video_height";

    String EXTRA_SHOW_INVITE_CONTACTS_FOR_FIRST_USER = "show_invite_contacts_for_first_user";

    String EXTRA_BINDER_THUMBNAIL_PATH = "current_binder_thumbnail_path";

    String EXTRA_PAGEVIEW_INIT_PAGEINDEX = "@pageview_init_page_index@";
    String EXTRA_PAGEVIEW_THUMB_STATE = "@pageview_thumb_view_state@";
    String EXTRA_PAGEVIEW_POSITION_DELETE = "@pageview_page_delete_index@";
    String EXTRA_PAGEVIEW_IS_EDITING = "@pageview_annot_is_editing@";
    String EXTRA_PAGEVIEW_TOOL_INDEX = "@pageview_annot_tool_index@";
    String EXTRA_PAGEVIEW_COLOR_INDEX = "@pageview_annot_color_index@";
    String EXTRA_PAGEVIEW_ADD_PAGE_CHECKED = "@pageview_addpage_checked@";
    String EXTRA_MAINACTIVITY_CONVERSATION_ID = "@mainactivity_conversation_id@";



    String EXTRA_XEAGENT_CALLER = "src";

    String DOWNLOAD_ID = "download_id";

    String ARG_PAGE_UUID = "page_uuid";
    String ARG_IS_PAGE_GROUP = "is_page_group";
    String GLOBAL_SEARCH_FROM = "global_search_from";
    String SEARCH_RESULT_TAB = "search_result_tab";

    String ARG_BINDER_OPTIONS_SRC = "binder_option_src";

    int ACTIVITY_REQ_CODE_CHOOSE_BINDER_COVER = 100;
    int ACTIVITY_REQ_CODE_ACTION_ID_DESKTOPS = 10;

    /**
     * These two keys carry the package name as a prefix, while most other keys here are bare
     * words.
     */
    String EXTRA_OPEN_IN_FILE_PATH = "com.belrazo.binder.open_in_file_path";
    String EXTRA_SHARE_RECEIVED_URIS = "com.belrazo.binder.share_received_uris";

    String TODO_ASSIGNEE_TEAM = "com.belrazo.binder.todo_assignee_team";

    /**
     * Module ids 0 and 1 are grouped in their own nested interface, so callers write
     * AppDefs.ModuleName.PAGE_VIEW.
     */
    interface ModuleName{
        int PAGE_VIEW = 0;
        int LIVE_MEET_PAGE_VIEW = 1;
    }

    /**
     * Short code strings whose value is each identical to the constant's own name. Code comparing
     * against the string and code referring to the field therefore always see the same text.
     */
    String ACA = "ACA";
    String ACM = "ACM";
    String BIM = "BIM";
    String BIA = "BIA";
    String BDM = "BDM";
    String BDA = "BDA";
    String BJM = "BJM";
    String BJA = "BJA";
    String BLM = "BLM";
    String BLA = "BLA";
    String MIM = "MIM";
    String MVM = "MVM";
    String MCM = "MCM";
    String MUM = "MUM";
    String MAM = "MAM";
    String MDM = "MDM";
    String MIA = "MIA";
    String MVA = "MVA";
    String MCA = "MCA";
    String MUA = "MUA";
    String MAA = "MAA";
    String MDA = "MDA";
    String MHA = "MHA";
    String CIA = "CIA";
    String CDM = "CDM";
    String CDA = "CDA";
    String CLM = "CLM";
    String CLA = "CLA";
    String BCM = "BCM";
    String BCA = "BCA";
    String BFM = "BFM";
    String BFA = "BFA";
    String BFDM = "BFDM";
    String BFDA = "BFDA";
    String BPM = "BPM";
    String BPA = "BPA";
    String BVM = "BVM";
    String BVA = "BVA";
    String BMM = "BMM";
    String BMA = "BMA";
    String PA = "PA";
    String PDM = "PDM";
    String PDA = "PDA";
    String PCM = "PCM";
    String PCA = "PCA";
    String PAM = "PAM";
    String PAA = "PAA";
    String BNM = "BNM";
    String BNA = "BNA";
    String BEM = "BEM";
    String BEA = "BEA";
    String BAM = "BAM";
    String BAA = "BAA";
    String TIM = "TIM";
    String TIA = "TIA";
    String TAM = "TAM";
    String TAA = "TAA";
    String CJM = "CJM";
    String CJA = "CJA";
    String TCRA = "TCRA";
    String TUPA = "TUPA";
    String TDLA = "TDLA";
    String TASA = "TASA";
    String TDDA = "TDDA";
    String TCPA = "TCPA";
    String TCMA = "TCMA";
    String TATA = "TATA";
    String TRMA = "TRMA";
    String TRPA = "TRPA";
    String TDAA = "TDAA";
    String LSA = "LSA";
    String SFA = "SFA";
    String SAA = "SAA";
    String SHA = "SHA";
    String SSA = "SSA";
    String SCA = "SCA";
    String SDA = "SDA";
    String SEA = "SEA";
    String SGA = "SGA";
    String GIM = "GIM";
    String GIA = "GIA";
    String GMA = "GMA";
    String GMM = "GMM";

    String TAG_MEMBER_PROFILE_FRAGMENT = "memberProfile";

    /**
     * Application-state values 0, 1 and 2, paired with the EXTRA_IS_APP_ACTIVE key below.
     */
    int UIApplicationStateActive = 0;
    int UIApplicationStateInactive = 1;
    int UIApplicationStateBackground = 2;

    String EXTRA_IS_APP_ACTIVE = "isAppActive";
    String EXTRA_IS_PUSH_NOTIFICATION = "is_notification";

    int PAGE_TEMPLATE_SKETCH = 0;
    int PAGE_TEMPLATE_QUICK_NOTES = 1;

    String K_PREF_GOOGLE_CONTACTS_SHOWN = "pref_google_contact_shown";

    /**
     * Valid panel ids run 0 to 2, so the invalid marker is -1, below every real id.
     */
    int PANEL_ID_MEET_INVALID = -1;
    int PANEL_ID_MEET_CONTROL = 0;
    int PANEL_ID_LIVE_SHARING  = 1;
    int PANEL_ID_VIDEO_PANEL = 2;
    //menu action id
    int ACTION_ID_DOCUMENT_SHARE = 3;
    int ACTION_ID_SCREEN_SHARE = 4;

    /**
     * Meet menu ids 0 to 7. Later groups such as MENU_ID_RENAME and MENU_ID_BELRAZO_AUDIO reuse 0
     * onward, so an id alone cannot tell which menu it came from.
     */
    int MENU_ID_MUTE = 0;
    int MENU_ID_CHANGE_TO_PRESENTER = 1;
    int MENU_ID_MUTE_ALL = 2;
    int MENU_ID_LEAVE_AUDIO = 3;
    int MENU_ID_JOIN_AUDIO = 4;
    int MENU_ID_UNMUTE = 5;
    int MENU_ID_INVITE_AGAIN = 6;
    int MENU_ID_CHANGE_TO_HOST = 7;

    /**
     * The following action ids are written as literals 101 to 113 rather than computed from this
     * base, so changing ACTION_ID_BASE does not move them.
     */
    int ACTION_ID_BASE = 100;
    int ACTION_ID_FRAONT_CAMERA = 101;
    int ACTION_ID_BACK_CAMERA = 102;
    int ACTION_ID_CLOSE_CAMERA = 103;
    int ACTION_ID_STOP_FILE_SHARING = 104;
    int ACTION_ID_ADD_FILE = 105;
    int ACTION_ID_STOP_SCREEN_SHARING  = 106;

    int ACTION_ID_UNMUTE = 107;
    int ACTION_ID_MUTE = 108;
    int ACTION_ID_MUTE_ALL = 109;
    int ACTION_ID_LEAVE_AUDIO = 110;
    int ACTION_ID_JOIN_AUDIO = 111;

    int ACTION_ID_SIGN_ADD_SIGNER = 112;
    int ACTION_ID_SIGN_SIGN_DOC = 113;



    /**
     * Menu group ids; 3 is not assigned and numbering runs to 17.
     */
    int CONVERSATION_MENU_GROUP_ID_BASE = 0;
    int CONVERSATION_MENU_GROUP_ID_CHAT = 1;
    int CONVERSATION_MENU_GROUP_ID_TODO_DETAIL = 2;
    int CHAT_MENU_GROUP_ID_SHARE = 4;
    int PAGES_MENU_GROUP_ID_SHARE = 5;
    int CONVERSATION_MENU_GROUP_ID_FEED_ACTION = 6;
    int CONVERSATION_MENU_GROUP_ID_TODO_ACTION = 7;
    int TODO_LIST_MENU_GROUP_ID_TODO_ACTION = 8;
    int TEAM_MENU_GROUP_ID_ACTION = 9;
    int SEARCH_MENU_GROUP_ID_ACTION = 10;
    int MEET_INFO_MENU_GROUP_ID_ACTION = 11;
    int SELECT_CATEGORY_MENU_GROUP_ID_ACTION = 12;
    //participant more menu
    int MENU_GROUP_PARTICIPANT_LIST = 13;
    //category manager
    int CATEGORY_MGR_MENU_GROUP_ID_ACTION = 14;
    //shelf item
    int SHELF_ITEM_MENU_GROUP_ID = 15;
    //timeline item
    int TIMELINE_MENU_GROUP_ID = 16;
    int CALL_LOG_MENU_GROUP_ID = 17;


    //menu group
    int MENU_PAGE_GROUP = 10;
    //menu id
    int MENU_ID_RENAME = 0;
    int MENU_ID_UNGROUP = 1;
    int MENU_ID_SHARE = 2;
    /**
     * Share menu ids start at 1 rather than 0 and run to 10 without gaps.
     */
    int SHARE_MENU_ID_COPY = 1;
    int SHARE_MENU_ID_SAVE_TO_ALBUM = 2;
    int SHARE_MENU_ID_EMAIL = 3;
    int SHARE_MENU_ID_MAIL_LINK = 4;
    int SHARE_MENU_ID_PUBLIC_LINK = 5;
    int SHARE_MENU_ID_PAGES_LINK = 6;
    int SHARE_MENU_ID_ORIGINAL_FILE_LINK = 7;
    int SHARE_MENU_ID_EMAIL_BELRAZO_CLIP = 8;
    int SHARE_MENU_ID_COPY_BELRAZO_CLIP_LINK = 9;
    int SHARE_MENU_ID_OPEN_IN = 10;
    int CREATE_BINDER_MENU_ID_REMOVE = 0;
    int MEET_MENU_ID_REMOVE = 0;
    int MEET_MENU_ID_PROFILE = 1;
    String ARG_TEXT_INPUT = "textInput";

    String ARG_INVITE_TYPE = "invite_type";
    String ARG_INPUT_BINDER_TOPIC = "input_binder_topic";
    String ARG_INVITE_ADD_EXISTING_MEMBERS_BY_BINDER_OBJECT_VO = "invite_add_existing_members_by_binder_object_vo";

    String ARG_EDITABLE = "editable";
    String ARG_BOARD_ID = "board_id";
    String ARG_PUBLIC_LINK = "public_link";
    String ARG_EMAIL_PUBLIC_LINK_TYPE = "email_public_link_type";
    String ARG_EMAIL_PUBLIC_LINK_URL = "email_public_link_url";

    String ARG_INITIAL_TOPIC = "initial_topic";
    String ARG_TEAM_AME = "team_name";
    String ARG_INVITEES = "invitees";
    String ARG_INVITEE_VO = "invitee_vo";
    String ARG_TODO_ID = "todo_id";
    String ARG_TODO_OBJECT_ID = "todo_object_id";
    String ARG_BINDER_ID = "binder_id";
    String ARG_ACTION_ID = "action_id";
    String ARG_ACTION_MODULE = "action_module";
    String ARG_START_DIRECT_MESSAGE = "start_direct_message";
    String ARG_SELECT_CALLEE = "select_callee";
    String ARG_SIGN_IS_FIELD_ASSIGN = "sign_field_assign";
    String ARG_MY_TURN_TO_SIGN = "my_turn_to_sign";
    String ARG_CONTINUE_PREP_SIGN = "continue_prep_sign";
    String ARG_VIEW_SIGN_FILE = "view_sign_file";
    String ARG_IS_SINGLE_SELECT = "single_select";

    String ARG_JUMP_TO_TAB = "arg_jump_to_tab";

    String ARG_ORG_MEMBER_ONLY = "org_member_only";

    // common configurations
    int    PAGEIMG_MAX_SIZE   = 1024;
    /**
     * 380 by 336, a different proportion from the 320 by 280 limits at the top (about 1.131
     * against 1.143).
     */
    int    THUMBNAIL_WIDTH    = 380;
    int    THUMBNAIL_HEIGHT   = 336;

    /**
     * Avatar sizes double at each step: 50, 100, 200.
     */
    int USER_AVATAR_SML_SIZE = 50;
    int USER_AVATAR_MID_SIZE = 100;
    int USER_AVATAR_LAG_SIZE = 200;

    /**
     * Both lie in the 0 to 100 range that quality settings such as Bitmap.compress accept; the
     * thumbnail value is set higher than the page value.
     */
    int PAGE_IMG_QUALITY = 85;
    int THUMB_IMG_QUALITY = 90;

    /**
     * Color.rgb sets alpha to 255, giving opaque 0xFFFFFFFF and 0xFFFFA500. Because these are
     * method calls, not constant expressions, they are evaluated when the interface initializes
     * instead of being copied into callers.
     */
    int    COLOR_WHITE        = Color.rgb(255, 255, 255);
    int    COLOR_ORANGE       = Color.rgb(255, 165, 0);

    /**
     * Relative font file paths; renaming a font file means updating the matching string here.
     */
    String RegFont         = "fonts/ProximaNova-Reg.otf";
    String RegItFont       = "fonts/ProximaNova-RegIt.otf";
    String BoldFont        = "fonts/ProximaNova-Bold.otf";

    String EXTRA_AUTO_LAUNCH = "auto_launch";

    /**
     * Key for the origin of an upload; the values are the UPLOAD_FROM_ strings that follow,
     * compared as exact uppercase text.
     */
    String ARG_UPLOAD_REQUEST_FROM = "REQUEST_FROM";
    String UPLOAD_FROM_CHAT = "CHAT";
    String UPLOAD_FROM_FILES = "FILES";
    String UPLOAD_FROM_MEET = "MEET";
    String UPLOAD_FROM_LIVE_SHARE = "LIVE_SHARE";
    String UPLOAD_FROM_PAGE_VIEW = "PAGE_VIEW";
    String UPLOAD_FROM_TODO = "TODO";

    String ARG_DOWNLOAD_FOLDER = "downloads";

    String ARG_FLATTENED = "flattened";

    /**
     * new binder type definitions
     */
    int NEW_BINDER_TYPE_PROJECT = 0;
    int NEW_BINDER_TYPE_TEAM = 1;
    int NEW_BINDER_TYPE_CHAT = 2;
    String ARG_NEW_BINDER_TYPE = "new_binder_type";

    String ARG_PAGE_CHOICE_MODE = "page_choice_mode";
    /**
     * These 0 and 1 action ids are separate from the ACTION_ID_BASE series at 101 and up.
     */
    int ACTION_ID_COPY_TO = 0;
    int ACTION_ID_MOVE_TO = 1;


    String ARG_BIZFRAGMENT_IS_IN_TAB = "arg_bizfragment_is_in_tab";

    /**
     * Five ARGB colors, all with alpha 0xFF, so each is fully opaque.
     */
    int[] GROUP_PAGE_COLORS =
            new int[] { 0xFF004499, 0xFF425900, 0xFF660000, 0xFF630063, 0xFF7A5100 };

    String PREF_JOIN_AUDIO_AUTO = "join_audio_auto";

    // map
    String ARG_MAP_PLACE = "place";
    String GEO_LOCATION = "geo_location";
    String TITLE = "title";
    String ADDRESS = "address";
    String LOCATION = "location";
    String LAT = "lat";
    String LNG = "lng";

    // JBH
    long JBH_AHEAD_TIME = 1800000L;

    /**
     * Share target types start at 1, leaving 0 unused in this set.
     */
    int ARG_TYPE_SHARE_PAGE_PUBLIC_URL = 1;
    int ARG_TYPE_SHARE_RESOURCE_PUBLIC_URL = 2;
    int ARG_TYPE_SHARE_FILE_FOLDER_PUBLIC_URL = 3;

    /**
     * Phone-related menu ids 0 to 3, again overlapping the other menu id groups.
     */
    int MENU_ID_BELRAZO_AUDIO = 0;
    int MENU_ID_PHONE_NUMBER = 1;
    int MENU_ID_WORK_PHONE_NUMBER = 2;
    int MENU_ID_EXT_PHONE_NUMBER = 3;

    String ARG_STANDALONE = "standalone";
    String ARG_ORG_NAME = "org_name";
    String ARG_IS_ORG_MEMBER = "is_org_member";

    String EXTRA_CALL_ITEM = "call_item";
    String EXTRA_CALL_PEER_USER = "call_peer_user";
    String EXTRA_CALL_PEER_NUMBER = "call_peer_number";
    String EXTRA_CALL_IS_MUTED = "call_is_muted";
    String EXTRA_CALL_PEER_NAME = "call_peer_name";
    String EXTRA_CALL_SPEAKER_ON = "call_speaker_on";

    /**
     * The message codes are computed from the base: 1011, 1012 and 1013. Changing MSG_BASE shifts
     * all three together, unlike the literal series elsewhere.
     */
    int MSG_BASE = 1010;
    int MSG_PROCESS_BITMAP = MSG_BASE + 1;
    int MSG_PROCESS_BITMAP_COMPLETED = MSG_BASE + 2;
    int MSG_RECORD_COMPLETED = MSG_BASE + 3;


    // annotation
    // key
    String KEY_SIGNATURE_PATH = "KEY_SIGNATURE_PATH";
    /**
     * Each annotation key's string equals its constant's name.
     */
    String KEY_INITIAL_PATH = "KEY_INITIAL_PATH";
    String KEY_IS_INITIAL_EDIT = "KEY_IS_INITIAL_EDIT";

    // request code
    int ANNOTATION_REQUEST_CODE_BASE = 200;
    int ANNOTATION_PICK_IMAGE_REQUEST_CODE = 201;

    int ANNOTATION_EDIT_SIGNATURE_REQUEST_CODE = 202;
    int ANNOTATION_EDIT_AUDIO_BUBBLE_REQUEST_CODE = 203;
    int ANNOTATION_EDIT_INITIAL_REQUEST_CODE = 204;
    /**
     * request code used to pick existing web webnote
     */
    int REQUEST_CODE_CHOOSE_WEB_NOTE = 300;
    /**
     * Web note request codes run 300 to 302 as literals.
     */
    int REQUEST_CODE_WEB_CLIP = 301;


    int REQUEST_CODE_EDIT_WEB_NOTE = 302;

    //meet panel id;
    String EXTRA_PANEL_ID = "panel_id";
    String EXTRA_FLOATING_ORIENTATION = "floating_orientation";

    String EXTRA_SCREEN_BMP_PATH = "screen_bmp_path";

    String EXTRA_SCREEN_BMP_THUMB_PATH = "screen_bmp_thumb_path";

    String KEY_MEET_SAVED_MUTE_STATUS = "KEY_MEET_SAVED_MUTE_STATUS";
    String KEY_MEET_SAVED_SESSION_ID = "KEY_MEET_SAVED_SESSION_ID";


    String EXTRA_INVITED_MEMBERS = "extra_invited_members";
    String EXTRA_EMAIL_VERIFY_FROM = "extra_email_verify_from";
    /**
     * Values 101 and 102 are carried under EXTRA_EMAIL_VERIFY_FROM. They numerically equal
     * REQUEST_CODE_CHOOSE_PHOTO and ACTION_ID_FRAONT_CAMERA but belong to a different key.
     */
    int TYPE_EMAIL_VERIFY_FROM_JOIN_ORG = 101;
    int TYPE_EMAIL_VERIFY_FROM_SIGN_UP = 102;

    String BELRAZO_ADMINISTRATOR_EMAIL = "upgrade@acmeapp.example";
    /**
     * Lowercase literal; any matching against it is only as case-insensitive as the calling code
     * makes it.
     */
    String KEYWORD_BELRAZO = "acmeapp";

    String EXTRA_DATA_URL = "extra_data_url";
    String EXTRA_OPEN_IN_BIDNER = "extra_open_in_binder";

    String EXTRA_SCHEDULE_MEET_START_TIME = "extra_schedule_meet_start_time";
    /**
     * Plan names are compared as exact text, including the space in "Business Pro".
     */
    String INDIVIDUAL_FREE = "Individual";
    String BUSINESS_FREE = "Business";
    String BUSINESS_PRO = "Business Pro";

    /**
     * Feedback categories are literal display-style strings whose capitals and spaces are part of
     * the value.
     */
    String FEEDBACK_CATEGORY_QUESTION = "Question";
    String FEEDBACK_CATEGORY_BILLING_REQUEST = "Billing request";
    String FEEDBACK_CATEGORY_SALES_QUESTION = "Sales question";
    String FEEDBACK_CATEGORY_BUG = "Bug";
    String FEEDBACK_CATEGORY_PRODUCT = "Product Feedback";
    String EXTRA_SELECTED_CONTACT_NUMBER = "selected_contact_number";
    String ARG_CONTACT_NUMBER = "contact_number";

    /**
     * Request codes start at 1 up to 11, then resume at 100. All are non-negative, as a result
     * callback needs. Some share a number with codes above, such as 10 with
     * ACTIVITY_REQ_CODE_ACTION_ID_DESKTOPS, so the handler that receives them must know which set
     * it is using.
     */
    int REQUEST_CODE_GET_CLICKED_ITEM = 1;
    int REQUEST_CODE_PICK_PHOTO = 2;
    int REQUEST_CODE_TAKE_PHOTO = 3;
    int REQUEST_CODE_CROP_FROM_CAMERA = 4;
    int REQUEST_CODE_PICK_VIDEOS = 5;
    int REQUEST_CODE_TAKE_VIDEO = 6;
    int REQUEST_CODE_PICK_PHOTOS = 7;
    int REQUEST_CODE_INSERT_PICTURE = 8;
    int REQUEST_CODE_OPEN_IN = 9;
    int REQUEST_CODE_LOCATION = 10;
    int REQUEST_CODE_SELECT_REGION = 11;
    /**
     * Codes from 101 to 132 are literals, with 129 unassigned, and do not follow this base if it
     * is changed.
     */
    int REQUEST_CODE_BASE = 100;
    int REQUEST_CODE_CHOOSE_PHOTO = 101;
    int REQUEST_CODE_CHOOSE_FROM_OTHER_BINDER = 102;
    int REQUEST_CODE_CHOOSE_FROM_TEMPLATES = 103;
    int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 104;
    int REQUEST_CODE_TAKE_PHOTO_PERMISSION = 105;
    int REQUEST_CODE_TAKE_VIDEO_PERMISSION = 106;
    int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 107;
    int REQUEST_CODE_READ_CONTACTS_PERMISSION = 108;
    int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    int REQUEST_CODE_CAMERA_PERMISSION = 110;
    int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 111;
    int REQUEST_CODE_WRITE_CALENDAR_PERMISSION = 112;
    int REQUEST_CODE_READ_CALENDAR_PERMISSION = 113;
    int REQUEST_CODE_READ_CALL_PHONE_PERMISSION = 114;
    int REQUEST_CODE_PICK_VIDEO_PERMISSION = 115;
    int REQUEST_CODE_READ_PHONE_STATE_PERMISSION = 116;
    int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_CHAT = 117;
    int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_FILES = 118;
    int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_IN_PAGE_VIEW = 119;
    int REQUEST_CODE_PICK_PHOTOS_PERMISSION = 120;
    int REQUEST_CODE_SELECT_CONTACT = 121;
    int REQUEST_CODE_SELECT_COUNTRY = 122;
    int REQUEST_CODE_SIP_RECORD_AUDIO_PERMISSION = 123;
    int REQUEST_CODE_INVITE_TO_BINDER = 124;
    int REQUEST_CODE_DECLINE_SIGN_REASON = 125;
    int REQUEST_CODE_SIGNER_CHOOSE = 126;
    int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION_IN_CHAT = 127;
    int REQUEST_PERMISSION_GET_ACCOUNTS = 128;
    int REQUEST_CODE_ADD_BOT_TO_BINDER = 130;
    int REQUEST_CODE_DOWNLOAD_APK = 131;
    int REQUEST_CODE_PICK_FILE = 132;
    // sip call
    String EXTRA_SIP_CALLEE = "sip_callee";
    String SIP_CALL_ID = "sip_call_id";

    /**
     * Each key's string equals its constant's name.
     */
    String KEY_VIBRATE = "KEY_VIBRATE";
    String KEY_DECLINE_REASON = "KEY_DECLINE_REASON";

    String KEY_SIGN_FILE_PATH = "KEY_SIGN_FILE_PATH";
    String KEY_SIGN_FILE = "KEY_SIGN_FILE";
    String KEY_CHAT_WITH_BOT = "key_chat_with_bot";
    String KEY_START_CONVERSATION_DIRECTLY = "key_start_conversation_directly";

    String EXTRA_RING_TYPE = "ring_type";

    /**
     * Boolean-style argument key naming a return from the floating view; it is matched by its
     * exact string like every key here.
     */
    String ARG_BACK_FROM_FLOATING = "back_from_floating";
}
