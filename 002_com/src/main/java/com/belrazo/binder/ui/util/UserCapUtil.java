package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserCapInteractor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUserActionExceededCallback;
import com.belrazo.binder.sdk.UserActionExceededCallback;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.EventListener;

import java.util.List;

/**
 * Define a util to check the user cap limitation.
 */

public class UserCapUtil {

    /**
     * Check if feed is overdue
     *
     * @return true if feed is overdue, else false
     */
    public static boolean checkCObjectFeedLimitation(BinderFeed feed,
                                                     EventListener<Long> handler) {
        // A null feed counts as over the history limit, but no handler or callback is notified.
        if (feed == null) {
            return true;
        }

        long oldTime = UserCapUtil.getOriginalBoardHistoryMaxValue();
        // A cutoff of 0 means no history limit applies.
        if (UserCapUtil.getBoardHistoryMax() != 0
                && feed.getTimestamp() < UserCapUtil.getBoardHistoryMax()) {
            if (handler != null) {
                // The handler and the callback receive the raw board_history_max value, not the
                // cutoff timestamp.
                handler.onEvent(oldTime);
            }
            if (MXUICustomizer.getUserActionExceededCallback() != null) {
                MXUICustomizer.getUserActionExceededCallback().onChatHistoryExceeded(oldTime);
            }
            return true;
        }
        return false;
    }

    /**
     * Check if meet duration is exceeded.
     *
     * @param durationSec The session duration to check in seconds
     * @return true if the session duration is exceeded
     */
    public static boolean checkSessionDurationLimitation(long durationSec) {

        long durationSecMax = UserCapUtil.getMeetDurationMax();
        // A cap of 0 or below means meets are unlimited. Only MXUserActionExceededCallback
        // implementations are told, but the result is true either way.
        if (durationSecMax > 0 && durationSec > durationSecMax) {
            if (MXUICustomizer.getUserActionExceededCallback() != null) {
                UserActionExceededCallback cb = MXUICustomizer.getUserActionExceededCallback();
                if (cb instanceof MXUserActionExceededCallback) {
                    ((MXUserActionExceededCallback) cb)
                            .onSessionDurationExceededWhenSchedule(durationSecMax);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Check if user in meet > max users.
     *
     * @param notify notify UI in case number of users is exceeded
     * @param userNum additional user num need to be added to the meet
     * @return true if max users is exceeded
     */
    public static boolean checkSessionUsersLimitation(boolean notify, long userNum) {

        long maxUsers = UserCapUtil.getSessionUserMax();
        // During a meet the type-0 cap replaces the type-1 cap.
        if (LiveMeetManager.isMeetInProgress()) {
            maxUsers = UserCapUtil.getSessionUserMaxValue();
        }
        // This holds when userNum >= maxUsers. With a cap of 10, ten more users exceed it, and the
        // callback is given 9.
        if (maxUsers > 0 && userNum > maxUsers - 1) {
            if (notify && MXUICustomizer.getUserActionExceededCallback() != null) {
                MXUICustomizer.getUserActionExceededCallback()
                        .onNumberOfMeetMemberExceeded(maxUsers - 1);
            }

            return true;
        }

        return false;
    }

    /**
     * Check if session owner's meet member > max users
     *
     * @param notify  notify the result
     * @param userNum the number of all users
     * @return true if exceeded, otherwise false
     */
    public static boolean checkSessionOwnerLimitation(boolean notify, long userNum) {

        // This always reads the type-0 cap, whether or not a meet is in progress.
        long maxUsers = UserCapUtil.getSessionUserMaxValue();
        if (maxUsers > 0 && userNum > maxUsers - 1) {
            if (notify && MXUICustomizer.getUserActionExceededCallback() != null) {
                MXUICustomizer.getUserActionExceededCallback()
                        .onNumberOfMeetMemberExceeded(maxUsers - 1);
            }

            return true;
        }

        return false;
    }

    /**
     * Check if meet member error because of exceed max users when joining meet
     *
     * @param userNum the number of all users
     * @return true if exceeded, otherwise false
     */
    public static boolean checkSessionUsersLimitationWhenJoinMeet(String meetId, long userNum) {

        long maxUsers = UserCapUtil.getSessionUserMax();
        // Non-hosts are checked against the type-0 cap; hosts use the type-1 cap.
        if (!LiveMeetManager.getInst().isHost()) {
            maxUsers = UserCapUtil.getSessionUserMaxValue();
        }
        // Unlike the other session checks, the callbacks here receive maxUsers itself rather than
        // maxUsers - 1.
        if (maxUsers > 0 && userNum > maxUsers - 1) {
            UserActionExceededCallback cb = MXUICustomizer.getUserActionExceededCallback();
            if (cb != null) {
                // Hosts always get the generic callback. Non-hosts get the meet-specific one only
                // when the callback implements MXUserActionExceededCallback.
                if (LiveMeetManager.getInst().isHost()) {
                    cb.onNumberOfMeetMemberExceeded(maxUsers);
                } else if (cb instanceof MXUserActionExceededCallback) {
                    ((MXUserActionExceededCallback) cb)
                            .onNumberOfMeetMemberExceededWhenJoinMeet(meetId, maxUsers);
                } else if (cb instanceof UserActionExceededCallback) {
                    cb.onNumberOfMeetMemberExceeded(maxUsers);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Check if user in chat > max users.
     *
     * @param userNum additional user num need to be added to the chat
     * @return true if max users is exceeded
     */
    public static boolean checkBinderUsersLimitation(long userNum) {

        long maxUsers = UserCapUtil.getBoardUsersMax();
        // A cap of 0 or below means no member limit. Otherwise userNum >= cap counts as exceeded.
        if (maxUsers > 0 && userNum > maxUsers - 1) {
            if (MXUICustomizer.getUserActionExceededCallback() != null) {
                MXUICustomizer.getUserActionExceededCallback().onNumberOfChatMemberExceeded();
            }
            return true;
        }

        return false;
    }

    /**
     * Check if meet error because of maximum user limitation
     *
     * @param errorCode meet error code
     * @return true if the errorCode means meet member exceeded
     */
    public static boolean checkMeetLimitationErrorCode(int errorCode) {
        if (errorCode == 413 || errorCode == 130) {
            long maxUsers = UserCapUtil.getSessionUserMax();
            if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInst().isHost()) {
                maxUsers = UserCapUtil.getSessionUserMaxValue();
            }
            // Reuses the check only to notify, and its result is ignored. For these codes this
            // method returns true regardless.
            UserCapUtil.checkSessionUsersLimitation(true, maxUsers);
            return true;
        }

        return false;
    }

    /**
     * Check if meet error because of maximum user limitation when joining meet
     *
     * @param errorCode meet error code
     * @return true if the errorCode means meet member exceeded
     */
    public static boolean checkJoinMeetLimitationErrorCode(String meetId, int errorCode) {
        if (errorCode == 413 || errorCode == 130) {
            long maxUsers = UserCapUtil.getSessionUserMax();
            if (!LiveMeetManager.getInst().isHost()) {
                maxUsers = UserCapUtil.getSessionUserMaxValue();
            }
            // Hosts go through the generic check; non-hosts go through the join check, which
            // passes meetId on.
            if (LiveMeetManager.getInst().isHost()) {
                UserCapUtil.checkSessionUsersLimitation(true, maxUsers);
            } else {
                checkSessionUsersLimitationWhenJoinMeet(meetId, maxUsers);
            }

            return true;
        }

        return false;
    }

    /**
     * Check if binder error because of maximum user limitation
     *
     * @param errorCode binder error code
     * @return true if the errorCode means binder member exceeded
     */
    public static boolean checkBinderLimitationErrorCode(int errorCode) {
        if (errorCode == 413 || errorCode == 120) {
            // Reuse method to show dialog
            UserCapUtil.checkBinderUsersLimitation(UserCapUtil.getBoardUsersMax());
            return true;
        }

        return false;
    }

    /**
     * Check if the local file is larger than the file size limitation
     *
     * @return true if file size is larger than the file size limitation
     */
    public static boolean checkFileSize(String filePath) {
        // An empty or null path is never over the limit.
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        long maxFileSizeMb = UserCapUtil.getClientFileSizeMax();
        long fileSizeMb = MXFileUtil.getFileSize(filePath);
        // A cap of 0 or below means no per-file limit. When the limit is exceeded, the dialog is
        // shown before the event is posted.
        if (maxFileSizeMb > 0 && fileSizeMb > maxFileSizeMb) {
            ApplicationDelegate.getInstance().showFileLimitationAlertDialog(
                    UserCapUtil.getClientFileSizeMax());
            ActionEvent event = new ActionEvent(190);
            BusProvider.getInstance().post(event);
            return true;
        }
        return false;

    }

    /**
     * Check if the files selected by user exceed the limitation size
     *
     * @return true if exceeded, otherwise false
     */
    public static boolean checkFileSize(List<String> filePaths) {
        // A null list is never over the limit. An empty list totals 0.
        if (filePaths == null) {
            return false;
        }
        long totalSize = 0;
        for (String filePath : filePaths) {
            // Each file is checked on its own first. A single oversized file returns at once with
            // its own dialog and event, before any total is compared.
            if (checkFileSize(filePath)) {
                return true;
            }
            totalSize += MXFileUtil.getFileSize(filePath);
        }

        // Files in total of all files are greater than the limitation
        if (UserCapUtil.getUserCloudMax() != 0 && totalSize >= UserCapUtil.getUserCloudMax()) {
            ActionEvent event = new ActionEvent(191);
            BusProvider.getInstance().post(event);
            return true;
        }
        return false;
    }

    /**
     * Return the overdue time.
     *
     * @return the overdue time
     */
    public static long getBoardHistoryMax() {
        // Returns the history cutoff: the later of now and the opened binder's updated time, minus
        // board_history_max. With now 10,000,000 and a max of 3,600,000, feeds older than
        // 6,400,000 are over.
        long currentTime = System.currentTimeMillis();
        UserBinder binder =
                ApplicationDelegate.getInstance().getOpenedBinder();
        if (binder != null && currentTime <= binder.getUpdatedTime()) {
            currentTime = binder.getUpdatedTime();
        }
        long oldTime = getOriginalBoardHistoryMaxValue();
        // Returns 0 when no history cap is set, or when the cap exceeds the reference time, so the
        // result is never negative.
        if (oldTime == 0 || currentTime < oldTime) {
            return 0;
        }
        return currentTime - oldTime;
    }

    /**
     * Get the maximal users number of session
     */
    public static long getSessionUserMax() {
        // Getters in this block read type 1. A default of 0 reads as "no limit" to the checks
        // above.
        return getCapValue("session_users_max", 9999);
    }

    /**
     * Get the maximal meet duration
     */
    public static long getMeetDurationMax() {
        return getCapValue("meet_duration_max", 0);
    }

    /**
     * Get the flag of whether can record session
     */
    public static boolean getAllowMeetRecording() {
        return getCapFlag("allow_meet_recording", true);
    }

    public static long getOriginalBoardHistoryMaxValue() {
        return getCapValue("board_history_max", 0);
    }

    public static boolean getAllowMeetVOIP() {
        return getCapFlag("allow_meet_voip", true);
    }

    public static boolean getAllowMeetTelephony() {
        return getCapFlag("allow_meet_telephony", true);
    }

    /**
     * Get the limitation of the amount of user's cloud files
     */
    public static long getUserCloudMax() {
        return getCapValue("user_cloud_max", 0);
    }

    /**
     * Get the maximal binders number of user
     */
    public static long getUserBoardsMax() {
        return getCapValue("user_boards_max", 0);
    }

    /**
     * Get the maximal users number of binder
     */
    public static long getBoardUsersMax() {
        return getCapValue("board_users_max", 0);
    }

    /**
     * Get the limitation size of the files that allowed to be uploaded at the client side
     */
    public static long getClientFileSizeMax() {
        return getCapValue("client_max_body_size", 0);
    }

    /**
     * Get max number of team member
     */
    public static long getTeamMemberMax() {
        return getCapValue("team_members_max", 40);
    }

    /**
     * Type 0 feeds the *Value and MeetOwner getters; type 1 feeds getCapValue and getCapFlag.
     */
    private static long getCapValueFrom(int type, String capName, long defaultValue) {
        UserCapInteractor impl = UserCapInteractorImpl.getInstance();
        return impl.getValue(type, capName, defaultValue);
    }

    private static boolean getCapFlagFrom(int type, String capName, boolean defaultValue) {
        UserCapInteractor impl = UserCapInteractorImpl.getInstance();
        // Flags are stored as numbers. A default of true is passed as 1, and any nonzero value
        // reads as true.
        return impl.getValue(type, capName, defaultValue ? 1 : 0) != 0;
    }

    private static long getCapValue(String name, long defValue) {
        return getCapValueFrom(1, name, defValue);
    }

    private static boolean getCapFlag(String name, boolean defValue) {
        return getCapFlagFrom(1, name, defValue);
    }

    public static long getMeetOwnerDurationValue() {
        return getCapValueFrom(0,
                               "meet_duration_max", 0);
    }

    public static long getSessionUserMaxValue() {
        return getCapValueFrom(0,
                               "session_users_max", 9999);
    }

    public static boolean getMeetOwnerAllowMeetRecording() {
        return getCapFlagFrom(0,
                              "allow_meet_recording", true);
    }

    public static boolean getMeetOwnerAllowMeetVOIP() {
        return getCapFlagFrom(0,
                              "allow_meet_voip", true);
    }

    public static boolean getMeetOwnerAllowMeetTelephony() {
        return getCapFlagFrom(0,
                              "allow_meet_telephony", true);
    }
}
