package com.belrazo.binder.ui.app;

/**
 * Define all available actions in Binder SDK
 */
public class SdkIntent {
    /**
     * Each action is the prefix, the name, then a trailing dot. For example, COMPLETE_SIGN gives
     * "belrazo.intent.action.COMPLETE_SIGN.", so a receiver must match the whole string, dot
     * included.
     */
    public static final String ACTION_COMPLETE_SIGN = String.format("belrazo.intent.action.%s.", new Object[]{"COMPLETE_SIGN"});
    public static final String ACTION_DECLINE_SIGN = String.format("belrazo.intent.action.%s.", new Object[]{"DECLINE_SIGN"});
    public static final String ACTION_VIEW_MEET = String.format("belrazo.intent.action.%s.", new Object[]{"VIEW_MEET"});
    public static final String ACTION_MISS_CALL = String.format("belrazo.intent.action.%s.", new Object[]{"MISS_CALL"});
    public static final String ACTION_OPEN_CHAT = String.format("belrazo.intent.action.%s.", new Object[]{"OPEN_CHAT"});
    public static final String ACTION_OPEN_BINDER = String.format("belrazo.intent.action.%s.", new Object[]{"OPEN_BINDER"});
    public static final String ACTION_QUIT_MEET = String.format("belrazo.intent.action.%s.", new Object[]{"QUIT_MEET"});
    public static final String ACTION_OPEN_NOTIFICATION = String.format("belrazo.intent.action.%s.", new Object[]{"OPEN_NOTIFICATION"});
    public static final String ACTION_INVITE_PEOPLE = String.format("belrazo.intent.action.%s.", new Object[]{"INVITE_PEOPLE"});

    /**
     * These follow the same pattern, e.g. "belrazo.intent.action.SHOW_USER_PROFILE.".
     */
    public static final String ACTION_SHOW_USER_PROFILE = String.format("belrazo.intent.action.%s.", new Object[]{"SHOW_USER_PROFILE"});
    public static final String ACTION_UPDATE_LAST_ACTIVE_TIME = String.format("belrazo.intent.action.%s.", new Object[]{"UPDATE_LAST_ACTIVE_TIME"});
    public static final String ACTION_VOICE_MESSAGE_RECORD_START_END = String.format("belrazo.intent.action.%s.", new Object[]{"VOICE_MESSAGE_RECORD_START_END"});
}
