/*
 * Runs profile operations for the signed-in user on top of a BinderSession. Account requests
 * (logout, email change, verification resend, group join, device token, cap read) go to the
 * session with a string tag and this object as handler. When a reply comes back, onResponse
 * matches the tag and calls a success or failure method on the wrapped listener. Name, phone and
 * picture edits go through the session's message manager and return its integer result. When that
 * result is 10000, the edit reads the current record back and logs any field that did not change.
 * Missing input returns 400, and a missing session or user info returns 500.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.ResponseCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the user profile requests and the offline updates of the user info.
 */
public class UserProfileController extends MemberPresenter {

    /**
     * Shared by all instances; it logs the read-back mismatches and failures of the offline edits,
     * and joinGroup's empty-id rejection.
     */
    private static final TagLogger logger = TagLogger.forClass(UserProfileController.class);

    /**
     * Holds the UiStatusListener wrapper. It stays null until addListener gets a non-null
     * listener, and every reply handler checks it before use.
     */
    private MemberListener callback = null;

    public UserProfileController(BinderSession sess) {
        super(sess);
    }

    @Override
    public void addListener(MemberListener listener) {
        // The base binding and the resolver assignment run before the null check, so they happen
        // even when no listener is given. getCurrentUser later hands urlResolver to every
        // ContactProfile it builds.
        super.bind((FeedParent) null);
        urlResolver = this;
        if (listener == null) {
            return;
        }
        // This must be a UiStatusListener, because cleanup casts callback back to that type to
        // detach the inner listener.
        callback = new UiStatusListener(listener);
    }

    @Override
    public void cleanup() {
        // Unregisters from the upload manager before the base cleanup, so downloads started by
        // invoke stop calling back. The wrapper itself stays in callback with its listener
        // cleared.
        session.getUploadManager().removeCallbacks(this);
        if (callback != null) {
            ((UiStatusListener) callback).setListener(null);
        }
        super.cleanup();
    }


    @Override
    public void onRequestReceived(String responseId, AccountInfo info) {
        // Only account info that carries a pending count triggers onSyncStarted; replies without
        // info or without a count are ignored.
        if (info != null && info.hasInfo()) {
            BoardInfo5 userInfo = info.getInfo();
            if (userInfo.hasPendingCount()) {
                if (callback != null) {
                    callback.onSyncStarted();
                }
            }
        }
    }

    @Override
    public void onProgress(Object tag, String requestId, long size, long offset) {
    }

    @Override
    public void onCompleted(Object tag, String requestId, String uri) {
        // Every finished download fires the same onSyncStarted call, whatever its tag or uri.
        if (callback != null) {
            callback.onSyncStarted();
        }
    }

    /**
     * send the request.
     *
     * @return the request id, or null without a session.
     * @param format the request format.
     * @param payload is the request body.
     * @param tag is user callback.
     */

    @Override
    public String invoke(String format, String payload, Object tag) {

        // Returns null without a session. Otherwise the upload manager returns the request id, and
        // the caller's tag travels with the download until onCompleted receives it.
        if (session == null) {
            return null;
        }

        return session.getUploadManager().downloadResource(format, payload, this, tag);
    }

    @Override
    public BoardPage findItemById(long itemId) {
        return null;
    }

    @Override
    public BoardPage findItemByName(String name) {
        return null;
    }

    @Override
    public void onResponse(ConnectResponse response, BoardItem item, Object tag) {
        // With no listener, every reply is dropped before its tag is examined, including cap
        // reads.
        if (callback == null) {
            return;
        }

        // This tag must match the one used in logout, or the logout reply is dropped.
        if ("Logout".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                callback.onSyncFinished();
            } else {
                // Each failure path passes two values to the listener: the response code's enum
                // number and the response token as the message. Tags are compared with equals,
                // which is case-sensitive, so "LEAVEGROUP" only matches that exact spelling. A tag
                // with no branch, such as "DeviceToken", produces no call.
                callback.onMemberUpdated(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("ResendVerifyEmail".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                callback.onRefreshStarted();
            } else {
                callback.onMemberRemoved(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("UpdateEmail".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                callback.onError();
            } else {
                callback.onMemberDeleted(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("JoinGroup".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                callback.onRefreshFinished();
            } else {
                callback.onMemberInvited(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("LEAVEGROUP".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                callback.onDataCleared();
            } else {
                callback.onMemberJoined(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("ReadBandWidth".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                {
                    if (callback != null) {
                        // A reply that succeeds but has no account info or no settings block is
                        // reported through onMemberLeft with a local 500, not as an empty map.
                        BoardInfo5 user = null;
                        AccountInfo uinfo = response.getAccount();
                        if (uinfo != null) {
                            user = uinfo.getInfo();
                        }
                        if (user != null && user.hasSettings()) {
                            // The map keys written here are the only labels the listener receives
                            // for each value, so changing a key string changes what it receives.
                            Map<String, Long> mapCap = new HashMap();
                            long monthly_upload_current = user.getSettings().getMonthlyUploadCurrent();
                            long monthly_upload_max = user.getSettings().getMonthlyUploadMax();
                            long monthly_upload_tiem_left = user.getSettings().getMonthlyUploadTimeLeft();
                            long meet_duration_max = user.getSettings().getMeetDurationMax();

                            mapCap.put("monthly_upload_current",
                                    monthly_upload_current);
                            mapCap.put("monthly_upload_max",
                                    monthly_upload_max);
                            mapCap.put("monthly_upload_time_left",
                                    monthly_upload_tiem_left);
                            mapCap.put("meet_duration_max",
                                    meet_duration_max);
                            callback.onCountsUpdated(mapCap);
                        } else {
                            // This 500 is set locally; it does not come from the server response.
                            callback.onMemberLeft(500, "no cap value in this user");
                        }

                    }
                }
            } else {
                callback.onMemberLeft(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("ReadCloudSizeMax".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                {
                    if (callback != null) {
                        BoardInfo5 user = null;
                        AccountInfo uinfo = response.getAccount();
                        if (uinfo != null) {
                            user = uinfo.getInfo();
                        }
                        if (user != null && user.hasSettings()) {
                            Map<String, Long> mapCap = new HashMap();

                            // Only the cloud size limit is copied. It is delivered through
                            // onTotalsUpdated, and failures go to onMemberSuspended.
                            long cloud_max_size = user.getSettings().getUserCloudMax();

                            mapCap.put("user_cloud_max",
                                    cloud_max_size);
                            callback.onTotalsUpdated(mapCap);
                        } else {
                            callback.onMemberSuspended(500, "no cap value in this user");
                        }

                    }
                }
            } else {
                callback.onMemberSuspended(response.getResponseCode().getNumber(), response.getToken());
            }
        } else if ("ReadUserCap".equals(tag)) {
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                {
                    if (callback != null) {
                        BoardInfo5 user = null;
                        AccountInfo uinfo = response.getAccount();
                        if (uinfo != null) {
                            user = uinfo.getInfo();
                        }
                        if (user != null && user.hasSettings()) {
                            Map<String, Long> mapCap = new HashMap();

                            // Copies fifteen settings into one map for onStatsUpdated. A missing
                            // settings block goes to onMemberRestored with code 500.
                            long user_boards_max = user.getSettings().getUserBoardsMax();
                            long user_boards_users_max = user.getSettings().getBoardUsersMax();
                            long user_boards_pages_max = user.getSettings().getBoardPagesMax();
                            long user_boards_session_users_max =
                                    user.getSettings().getSessionUsersMax();
                            long user_cloud_max = user.getSettings().getUserCloudMax();
                            long monthly_upload_max = user.getSettings().getMonthlyUploadMax();
                            long monthly_upload_current = user.getSettings().getMonthlyUploadCurrent();
                            long monthly_upload_tiem_left = user.getSettings().getMonthlyUploadTimeLeft();
                            long client_max_body_size = user.getSettings().getClientMaxBodySize();
                            long meet_durtaion_max = user.getSettings().getMeetDurationMax();
                            boolean allow_meet_recording = user.getSettings().getAllowMeetRecording();
                            long user_agent_max = user.getSettings().getUserAgentMax();
                            boolean require_domain_suffix = user.getSettings().getRequireDomainSuffix();
                            long group_boards_max = user.getSettings().getGroupBoardsMax();
                            long team_members_max = user.getSettings().getTeamMembersMax();

                            mapCap.put("team_members_max",
                                    team_members_max);
                            mapCap.put("user_boards_max",
                                    user_boards_max);
                            mapCap.put("board_users_max",
                                    user_boards_users_max);
                            mapCap.put("board_pages_max",
                                    user_boards_pages_max);
                            mapCap.put("session_users_max",
                                    user_boards_session_users_max);
                            mapCap.put("user_cloud_max",
                                    user_cloud_max);
                            mapCap.put("monthly_upload_max",
                                    monthly_upload_max);
                            mapCap.put("monthly_upload_current",
                                    monthly_upload_current);
                            mapCap.put("monthly_upload_time_left",
                                    monthly_upload_tiem_left);
                            mapCap.put("client_max_body_size",
                                    client_max_body_size);
                            mapCap.put("meet_duration_max",
                                    meet_durtaion_max);
                            // The map only holds Long values, so booleans are stored as 1 or 0;
                            // for example, recording allowed becomes 1L.
                            mapCap.put("allow_meet_recording",
                                    allow_meet_recording ? 1L : 0L);
                            mapCap.put("user_agent_max",
                                    user_agent_max);
                            mapCap.put("require_domain_suffix",
                                    require_domain_suffix ? 1L : 0L);
                            mapCap.put("group_boards_max",
                                    group_boards_max);
                            callback.onStatsUpdated(mapCap);
                        } else {
                            callback.onMemberRestored(500, "no cap value in this user");
                        }

                    }
                }
            } else {
                callback.onMemberRestored(response.getResponseCode().getNumber(), response.getToken());
            }
        }
  }

    @Override
    public int updateName(String firstName, String lastName) {
        // Null names are rejected before the session check, so null input with no session returns
        // 400, not 500.
        if (firstName == null || lastName == null) {
            return 400;
        }
        // offline update of the user info; 10000 means committed
        if (session == null || userInfo == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        // The request carries only the session's user id and the new name fields; the message
        // manager applies it to the stored record.
        builder.setId(session.getSession().getUserId());
        builder.setFirstName(firstName);
        builder.setLastName(lastName);

        // Joins the two names with one space and does no trimming, so "Ann" and "Lee" give "Ann
        // Lee", and an empty first name gives " Lee".
        final String ownerName = firstName + " " + lastName;
        builder.setName(ownerName);

        int result = session.getMessageManager().updateUserName(builder.build());
        if (result == 10000) {
            // After a commit, the current record from userInfo is compared only so mismatches get
            // logged. The caller still receives the manager's result unchanged.
            BoardInfo5 pi = userInfo.getCurrentBoard();

            if (!OfflineSync.stringsEqual(pi.getOwnerId(), firstName)) {
                logger.error("offlineUpdateUserName, first name not updated");
            }
            if (!OfflineSync.stringsEqual(pi.getEmail(), lastName)) {
                logger.error("offlineUpdateUserName, last name not updated");
            }
        } else {
            logger.error("offlineUpdateUserName failed, result=" + result);
        }
        return result;
    }

    @Override
    public int updatePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            // A null number is rejected with 400 before the session and user-info check.
            return 400;
        }
        // offline update of the user info; 10000 means committed
        if (session == null || userInfo == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setId(session.getSession().getUserId());
        builder.setPhoneNumber(phoneNumber);

        final int result = session.getMessageManager().updateUserPhone(builder.build());
        if (result == 10000) {
            BoardInfo5 pi = userInfo.getCurrentBoard();
            // The read-back compares the stored phone number against the requested one; a mismatch
            // is only logged.
            if (!OfflineSync.stringsEqual(pi.getPhoneNumber(), phoneNumber)) {
                logger.error("offlineUpdateUserPhone, phone number not updated");
            }
        } else {
            logger.error("offlineUpdateUserPhone failed, result=" + result);
        }
        return result;
    }

    @Override
    public int updatePicture(String picturePath, String pictureMediumPath, String pictureLargePath) {
        // offline update of the user info; 10000 means committed
        if (session == null || userInfo == null) {
            return 500;
        }

        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        // Unlike the other edits, the id is set only when the session has one. Each picture path
        // is set only when non-null, so a null argument leaves that field out of the request.
        if (session.getSession().getUserId() != null) {
            builder.setId(session.getSession().getUserId());
        }
        if (picturePath != null) {
            builder.setPicture(picturePath);
        }
        if (pictureMediumPath != null) {
            builder.setPicture2X(pictureMediumPath);
        }
        if (pictureLargePath != null) {
            builder.setPicture4X(pictureLargePath);
        }

        int result = session.getMessageManager().updateUserPicture(builder.build());

        // As in the other edits, read-back mismatches are only logged and do not change the
        // returned result.
        if (result == 10000) {
            BoardInfo5 bi = userInfo.getCurrentBoard();
            if (!OfflineSync.stringsEqual(bi.getOrganizationId(), picturePath)) {
                logger.error("offlineUpdateUserPicture, picture path not updated");
            }
            if (!OfflineSync.stringsEqual(bi.getCompanyName(), pictureMediumPath)) {
                logger.error("offlineUpdateUserPicture, picture2x path not updated");
            }
            if (!OfflineSync.stringsEqual(bi.getJobTitle(), pictureLargePath)) {
                logger.error("offlineUpdateUserPicture, picture4x path not updated");
            }
        } else {
            logger.error("offlineUpdateUserPicture failed, result=" + result);
        }
        return result;
    }

    @Override
    public int clearPicture() {
        // offline clearing of the user pictures; 10000 means committed
        if (session == null || userInfo == null) {
            return 500;
        }

        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setId(session.getSession().getUserId());
        // Asks for a clear by sending the user id with a zero timestamp for each of the three
        // picture sizes.
        builder.setPictureTime(0L);
        builder.setPicture2XTime(0L);
        builder.setPicture4XTime(0L);

        int result = session.getMessageManager().clearUserPicture(builder.build());

        // Any of the three checks can log on its own, so a partial clear produces one message per
        // size that failed.
        if (result == 10000) {
            BoardInfo5 bi = userInfo.getCurrentBoard();
            if (bi.getCreatedAt() != 0 || bi.hasOrganizationId()) {
                logger.error("offlineUpdateUserPicture, picture not cleared");
            }
            if (bi.getLastLoginTime() != 0 || bi.hasCompanyName()) {
                logger.error("offlineUpdateUserPicture, picture2x not cleared");
            }
            if (bi.getCreatedTime() != 0 || bi.hasJobTitle()) {
                logger.error("offlineUpdateUserPicture, picture4x not cleared");
            }
        } else {
            logger.error("offlineUpdateUserPicture failed, clear result=" + result);
        }
        return result;
    }

    /**
     * Needs user info as well as a session. The reply comes back through onResponse under
     * the Logout tag.
     */
    @Override
    public int logout() {
        if (session == null || userInfo == null) {
            return 500;
        }
        String reqTag = "Logout";
        return session.getSession().logoutUser(this, reqTag);
    }

    @Override
    public int updateEmail(String email) {
        // Unlike logout, this needs only a session, not user info; the email is passed through as
        // given.
        if (session == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setId(session.getSession().getUserId());
        builder.setEmail(email);
        String reqTag = "UpdateEmail";
        // The reply arrives in onResponse under the UpdateEmail tag.
        return session.getSession().updateEmail(builder.build(), this, reqTag);
    }

    @Override
    public int resendVerificationEmail() {
        if (session == null) {
            return 500;
        }
        String reqTag = "ResendVerifyEmail";
        // The reply arrives in onResponse under the ResendVerifyEmail tag.
        return session.getSession().resendVerificationEmail(this, reqTag);
    }

    @Override
    public int joinInvitedGroup() {
        if (session == null) {
            return 500;
        }
        // Both the user info and its current board record are required; a null groups list below
        // also returns 500.
        if (userInfo == null || userInfo.getCurrentBoard() == null) {
            return 500;
        }
        String groupName = null;
        if (userInfo.getCurrentBoard().getGroupsList() != null) {
            // Groups are scanned in list order, skipping muted entries, and the chat name of the
            // first invited one is taken. For example, with a muted invitation A followed by
            // invitation B, it picks B. If no group qualifies, groupName stays null and joinGroup
            // returns 400.
            for (BoardPageList2 member : userInfo.getCurrentBoard().getGroupsList()) {
                if (member.getMuted()) {
                    continue;
                }
                if (member.getRole() == GroupRole.GROUP_INVITED) {
                    groupName = member.getChat().getName();
                    break;
                }
            }
        } else {
            return 500;
        }
        return joinGroup(groupName);
    }

    public int joinGroup(String groupId) {

        // Null or empty ids are rejected here. The session is used below without a check, so it
        // must already be set.
        if (StringUtils.isEmpty(groupId)) {
            logger.error("user was not invited by a group");
            return 400;
        }
        BoardOwner.Builder builder = BoardOwner.newBuilder();
        // The group id travels in the owner record's name field, and the reply comes back to
        // onResponse as JoinGroup.
        builder.setName(groupId);
        return session.getSession().joinGroup(builder.build(), this, "JoinGroup");
    }

    /**
     * The token is sent under the DeviceToken tag, which onResponse has no branch for.
     */
    @Override
    public int updateDeviceToken(String token) {
        if (session == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setId(session.getSession().getUserId());
        // The token is copied into the request unchanged, alongside the session's user id.
        builder.setDeviceToken(token);
        String reqTag = "DeviceToken";
        return session.getSession().updateDeviceToken(builder.build(), this, reqTag);
    }

    @Override
    public void onSuccess(Object tag, String requestId, String uri, BoardItem info,
                            ConnectResponse response) {

    }

    @Override
    public void onFailure(Object tag, String requestId, BoardItem info, ConnectResponse response) {

    }

    @Override
    public BoardPage findResource(long boardId) {
        return null;
    }

    @Override
    public BoardPage getResourceById(long startTime, long stopTime) {
        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long groupId) {
        return null;
    }

    /**
     * Does not check session first. The cap values arrive through onResponse under
     * ReadUserCap.
     */
    @Override
    public int readCap() {
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setId(session.getSession().getUserId());
        return session.getSession().readCap(builder.build(), this, "ReadUserCap");
    }

    @Override
    public ContactProfile getCurrentUser() {
        // Builds a new profile on every call from the request queue's current board. Its link
        // resolver is only this controller after addListener has run.
        ContactProfile profile = new ContactProfile(session);
        profile.setLinkResolver(urlResolver);
        profile.setContactFromEntry(session.getSession().getRequestQueue().getCurrentBoard());
        return profile;
    }

}
