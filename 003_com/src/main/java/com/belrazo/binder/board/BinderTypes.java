/*
 * Groups the enumerations used across the binder model inside one interface, where each nested
 * enum is implicitly public and static. Most of them are plain lists identified by name or
 * declaration order. Four of them, SessionState, RecordingState, EmailContactState and
 * PageElementType, carry an explicit int code with getValue. Each of these also has a fromValue
 * lookup that scans all constants and falls back to a default for any unknown code.
 */
package com.belrazo.binder.board;

/**
 * Enumerations shared by the binder model.
 */
public interface BinderTypes {

    /**
     * page types.
     * 
     */
    public enum PageType {
        PAGE_TYPE_WHITEBOARD, PAGE_TYPE_NOT_SUPPORTED, PAGE_TYPE_IMAGE, PAGE_TYPE_WEB, PAGE_TYPE_VIDEO, PAGE_TYPE_AUDIO, PAGE_TYPE_PDF, PAGE_TYPE_URL, PAGE_TYPE_NOTE, PAGE_TYPE_DESKTOPSHARE
    }

    /**
     * board access levels.
     * 
     */
    public enum BoardAccess {
        /**
         * Declaration order fixes ordinal() and compareTo. Inserting or reordering constants
         * changes both for any code that compares or stores these values by position.
         */
        BOARD_NO_ACCESS, BOARD_READ, BOARD_READ_WRITE, BOARD_OWNER
    }

    public enum BoardMemberStatus {
        BOARD_MEMBER, BOARD_INVITED, BOARD_MEMBER_REQUESTED, BOARD_VISITED
    }

    public enum OsType {
        OS_TYPE_WINDOWS, OS_TYPE_WINDOWS_XP, OS_TYPE_WINDOWS_VISTA, OS_TYPE_WINDOWS_7, OS_TYPE_WINDOWS_8, OS_TYPE_MAC, OS_TYPE_MAC_10_6, OS_TYPE_MAC_10_7, OS_TYPE_MAC_10_8, OS_TYPE_MAC_10_9, OS_TYPE_MAC_10_10, OS_TYPE_CLOUD
    }

    public enum EntryType {
        ENTRY_FILE, ENTRY_FOLDER, ENTRY_DRIVE
    }

    public enum VideoState {
        VIDEO_STOPPED, VIDEO_PLAYING, VIDEO_PAUSED
    }

    public enum DesktopShareState {
        DS_STOPPED, DS_STARTED, DS_PAUSED, DS_REMOTECONTROL
    }

    /**
     * FeedType has no explicit codes, so its constants are identified only by name and ordinal.
     * Appending at the end keeps existing ordinals stable, while inserting in the middle shifts
     * every later one.
     */
    public enum FeedType {
        FEED_INVALID,
        FEED_BOARD_CREATE,
        FEED_BOARD_NAME_CHANGE,
        FEED_BOARD_COMMENT,
        FEED_PAGES_CREATE,
        FEED_PAGES_VIEW,
        FEED_PAGES_CREATE_WITH_ANNOTATION,
        FEED_PAGES_ANNOTATION,
        FEED_PAGES_UPDATE,
        FEED_PAGES_DELETE,
        FEED_PAGES_COMMENT,
        FEED_RELATIONSHIP_JOIN,
        FEED_RELATIONSHIP_LEAVE,
        FEED_RELATIONSHIP_INVITE,
        FEED_RELATIONSHIP_DECLINE,
        FEED_RELATIONSHIP_CANCEL,
        FEED_RELATIONSHIP_REMOVE,
        FEED_RELATIONSHIP_CHANGE_ROLE,
        FEED_EMAIL_RECEIVE,
        FEED_TODO_CREATE,
        FEED_TODO_CREATE_WITH_RESOURCE,
        FEED_TODO_UPDATE,
        FEED_TODO_DELETE,
        FEED_TODO_ASSIGN,
        FEED_TODO_COMMENT,
        FEED_TODO_ATTACHMENT,
        FEED_TODO_DUE_DATE,
        FEED_TODO_COMPLETE,
        FEED_TODO_REOPEN,
        FEED_TODO_DUE_DATE_ARRIVE,
        FEED_FOLDER_CREATE,
        FEED_FOLDER_RENAME,
        FEED_FOLDER_RECYCLE,
        FEED_FOLDER_DELETE,
        FEED_PAGES_RENAME,
        FEED_PAGES_RECYCLE,
        FEED_PAGES_MOVE;
    }

    public enum SessionState {
        /**
         * Codes are spaced by 10, leaving gaps. fromValue(20) returns SESSION_STARTED, while
         * fromValue(15) matches nothing and returns SESSION_ENDED.
         */
        SESSION_ENDED(0), SESSION_SCHEDULED(10), SESSION_STARTED(20);

        final int value;

        SessionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SessionState fromValue(int value) {
            for (SessionState type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            // The fallback is the same constant as code 0, so an unknown code and a real 0 give
            // the same result and cannot be told apart afterwards.
            return SESSION_ENDED;
        }
    }

    public enum RecordingState {
        RECORDING_STOPPED(0), RECORDING_STARTED(10), RECORDING_PAUSED(20), RECORDING_RESUMED(30), RECORDING_SAVED(
                40);

        final int value;

        RecordingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RecordingState fromValue(int value) {
            for (RecordingState type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            // As with SessionState, any unmatched code such as 25 maps to RECORDING_STOPPED rather
            // than raising an error.
            return RECORDING_STOPPED;
        }
    }

    public enum EmailContactState {
        /**
         * These codes step by 100. fromValue(300) yields EMAIL_CONTACT_REGISTERED, while
         * fromValue(250) falls through the loop to EMAIL_CONTACT_NORMAL.
         */
        EMAIL_CONTACT_NORMAL(0), EMAIL_CONTACT_PENDING(100), EMAIL_CONTACT_INVITED(200), EMAIL_CONTACT_REGISTERED(
                300), EMAIL_CONTACT_UNREGISTERED(400);

        final int value;

        EmailContactState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static EmailContactState fromValue(int value) {
            for (EmailContactState type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return EMAIL_CONTACT_NORMAL;
        }
    }

    /**
     * board resource types
     * 
     */
    public enum BoardResourceType {
        BOARD_RESOURCE_NONE, BOARD_RESOURCE_THUMBNAIL, BOARD_RESOURCE_BACKGROUND, BOARD_RESOURCE_VECTOR, BOARD_RESOURCE_EMBEDDED, BOARD_RESOURCE_BOARD_AS_PDF, BOARD_RESOURCE_BOARD_AS_PPT, BOARD_RESOURCE_RECORDING, BOARD_RESOURCE_SESSION_AS_VIDEO
    }

    public enum UpdatedType {
        UpdatedTypeNone, UpdatedTypeAudio, UpdatedTypeVoipJoinStateChanged, UpdatedTypeTelephonyJoinStateChanged, UpdatedTypeHost, UpdatedTypeDeleted, UpdatedTypePresenter
    }

    public enum JoinState {
        WAIT_FOR_RESPONSE, NO_RESPONSE, JOINED
    }

    public enum PageElementType {
        /**
         * The trailing comma before the semicolon is legal Java and adds no constant. There are
         * six types, with codes 0 through 50.
         */
        PAGE_ELEMENT_TYPE_UNDEFINED(0), PAGE_ELEMENT_TYPE_ARROW(10), PAGE_ELEMENT_TYPE_DOUBLE_ARROW(20), PAGE_ELEMENT_TYPE_SIGNATURE(
                30), PAGE_ELEMENT_TYPE_AUDIO_TAG(40), PAGE_ELEMENT_TYPE_TEXT_TAG(50), ;

        final int value;

        PageElementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * values() builds a fresh array on every call, and the scan is linear over the six
         * constants. For example, fromValue(40) stops at PAGE_ELEMENT_TYPE_AUDIO_TAG, while
         * fromValue(45) ends at PAGE_ELEMENT_TYPE_UNDEFINED.
         */
        public static PageElementType fromValue(int value) {
            for (PageElementType type : PageElementType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return PAGE_ELEMENT_TYPE_UNDEFINED;
        }
    }

    public enum GroupType {
        GROUP_TYPE_ORG, GROUP_TYPE_TEAM;
    }
}
