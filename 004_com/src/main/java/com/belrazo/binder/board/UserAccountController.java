package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.Protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Local user account Controller
 */
public class UserAccountController extends UserAccountService {
    private static final Logger2              log      = Logger2
            .getLogger(UserAccountController.class);

    private TodoSyncCallback                  listener = null;

    public UserAccountController(BinderClient sdk) {
        super(sdk);
    }

    /**
     * Each call clears the inherited object listener and makes this instance the eventHandler,
     * even when the listener is null. A null listener keeps the previous wrapper.
     */
    @Override
    public void setListener(TodoSyncCallback listener) {
        super.setObjectListener((ObjectListener) null);
        this.eventHandler = this;
        if (listener != null) {
            this.listener = new MainThreadSyncCallback(listener);
        }
    }

    /**
     * Unregisters from the presence manager and detaches the wrapper's delegate before the
     * superclass releases its own state.
     */
    @Override
    public void release() {
        sdk.getPresenceManager().removeCallback(this);
        if (listener != null) {
            ((MainThreadSyncCallback)listener).setDelegate((TodoSyncCallback)null);
        }
        super.release();
    }

    @Override
    public void onObjectUpdated(String id, Protocol.BoardRequestBuilder response) {
        // Fires only when the update carries a user that has changes; other object updates are
        // ignored.
        if (response != null && response.hasUser() && response.getUser().hasChanges()
                && listener != null) {
            listener.onUserUpdated();
        }
    }

    @Override
    public void onProgress(Object requester, String id, long current, long total) {
    }

    @Override
    public void onCancelled(Object requester, String id) {
    }

    /**
     * Any completed transfer is reported as a user update; the id and path are not used.
     */
    @Override
    public void onCompleted(Object requester, String id, String path) {
        if (listener != null) {
            listener.onUserUpdated();
        }
    }

    @Override
    public String request(String name, String end_time, Object callback) {
        if (sdk == null) {
            return null;
        }
        // This instance is passed as the requester, so the presence manager reports transfer
        // events back to onProgress, onCancelled and onCompleted. Returns null when there is no
        // client.
        return sdk.getPresenceManager().request(name, end_time, this, callback);
    }

    @Override
    public Protocol.Resource getResourceBySequence(long sequence) {
        // No lookup is done; these lookups return null.
        return null;
    }

    @Override
    public Protocol.Resource getResourceById(String id) {
        return null;
    }

    /**
     * ResponseCallback
     */
    @Override
    public void onResponse(Protocol.DownloadCallback response, Protocol.PageCallback request,
            Object tag) {
        // The response is used without a null check; only a missing listener stops processing.
        if (listener == null) {
            return;
        }

        // Tags are matched with equals, so a tag that is not one of these strings fires no
        // callback.
        if ("Logout".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                listener.onLogoutSuccess();
            } else {
                listener.onLogoutFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("ResendVerifyEmail".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                listener.onResendVerifyEmailSuccess();
            } else {
                listener.onResendVerifyEmailFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("UpdateEmail".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                listener.onUpdateEmailSuccess();
            } else {
                listener.onUpdateEmailFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("JoinGroup".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                listener.onJoinGroupSuccess();
            } else {
                listener.onJoinGroupFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("ReadBandWidth".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                // The do/while(false) lets break skip the fallback. When the user has a cap, the
                // map is delivered and the loop exits. Otherwise control falls through to the 500
                // failure.
                do {
                    if (listener != null) {
                        Protocol.BoardRequestBuilder responseData = response.getData();
                        if (responseData != null) {
                            Protocol.ClientInfo clientInfo = responseData.getUser();
                            if (clientInfo != null && clientInfo.hasUserCap()) {
                                // The map holds four of the cap values under fixed snake_case
                                // keys.
                                Map<String, Long> bandwidthInfo = new HashMap<String, Long>();
                                long monthlyUploadCurrent = clientInfo.getUserCap().getMonthlyUploadCurrent();
                                long MonthlyUploadMax = clientInfo.getUserCap().getMonthlyUploadMax();
                                long monthlyUploadTimeLeftMax = clientInfo.getUserCap().getMonthlyUploadTimeLeft();
                                long meetDurationMax = clientInfo.getUserCap().getMeetDurationMax();
                                bandwidthInfo.put("monthly_upload_current", monthlyUploadCurrent);
                                bandwidthInfo.put("monthly_upload_max", MonthlyUploadMax);
                                bandwidthInfo.put("monthly_upload_time_left",
                                        monthlyUploadTimeLeftMax);
                                bandwidthInfo.put("meet_duration_max", meetDurationMax);
                                listener.onBandwidthLoaded(bandwidthInfo);
                                break;
                            }
                        }
                    }
                    listener.onBandwidthFailed(500, "no cap value in this user");
                } while (false);
            } else {
                listener.onBandwidthFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("ReadCloudSizeMax".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                do {
                    if (listener != null) {
                        Protocol.BoardRequestBuilder responseData = response.getData();
                        if (responseData != null) {
                            Protocol.ClientInfo clientInfo = responseData.getUser();
                            if (clientInfo != null && clientInfo.hasUserCap()) {
                                // The map holds the single key "user_cloud_max".
                                Map<String, Long> cloudSizeMaxInfo = new HashMap<String, Long>();
                                long userCloudSizeMax = clientInfo.getUserCap().getUserCloudMax();
                                cloudSizeMaxInfo.put("user_cloud_max", userCloudSizeMax);
                                listener.onCloudSizeMaxLoaded(cloudSizeMaxInfo);
                                break;
                            }
                        }
                    }
                    listener.onCloudSizeMaxFailed(500, "no cap value in this user");
                } while (false);
            } else {
                listener.onCloudSizeMaxFailed(response.getCode().getValue(), response.getMessage());
            }
        } else if ("ReadUserCap".equals(tag)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                do {
                    if (listener != null) {
                        Protocol.BoardRequestBuilder responseData = response.getData();
                        if (responseData != null) {
                            Protocol.ClientInfo clientInfo = responseData.getUser();
                            if (clientInfo != null && clientInfo.hasUserCap()) {
                                // The map holds fourteen entries. Booleans are stored as 1L or 0L
                                // to fit Map<String, Long>, so allow_meet_recording true becomes
                                // 1.
                                Map<String, Long> userCapInfo = new HashMap<String, Long>();
                                long userBoardsMax = clientInfo.getUserCap().getUserBoardsMax();
                                long boardUsersMax = clientInfo.getUserCap().getBoardUsersMax();
                                long boardPagesMax = clientInfo.getUserCap().getBoardPagesMax();
                                long sessionUsersMax = clientInfo.getUserCap().getSessionUsersMax();
                                long userCloudSizeMax = clientInfo.getUserCap().getUserCloudMax();
                                long MonthlyUploadMax = clientInfo.getUserCap().getMonthlyUploadMax();
                                long monthlyUploadCurrent = clientInfo.getUserCap().getMonthlyUploadCurrent();
                                long monthlyUploadTimeLeft = clientInfo.getUserCap().getMonthlyUploadTimeLeft();
                                long clientMaxBodySize = clientInfo.getUserCap().getClientMaxBodySize();
                                long meetDurationMax = clientInfo.getUserCap().getMeetDurationMax();
                                boolean allow_meet_recording = clientInfo.getUserCap().getAllowMeetRecording();
                                long userAgentMax = clientInfo.getUserCap().getUserAgentMax();
                                boolean requireDomainSuffix = clientInfo.getUserCap().getRequireDomainSuffix();
                                long groupBoardsMax = clientInfo.getUserCap().getGroupBoardsMax();

                                userCapInfo.put("user_boards_max", userBoardsMax);
                                userCapInfo.put("board_users_max", boardUsersMax);
                                userCapInfo.put("board_pages_max", boardPagesMax);
                                userCapInfo.put("session_users_max", sessionUsersMax);
                                userCapInfo.put("user_cloud_max", userCloudSizeMax);
                                userCapInfo.put("monthly_upload_max", MonthlyUploadMax);
                                userCapInfo.put("monthly_upload_current", monthlyUploadCurrent);
                                userCapInfo.put("monthly_upload_time_left", monthlyUploadTimeLeft);
                                userCapInfo.put("client_max_body_size", clientMaxBodySize);
                                userCapInfo.put("meet_duration_max", meetDurationMax);
                                userCapInfo.put("allow_meet_recording", allow_meet_recording ? 1L
                                        : 0L);
                                userCapInfo.put("user_agent_max", userAgentMax);
                                userCapInfo.put("require_domain_suffix", requireDomainSuffix ? 1L
                                        : 0L);
                                userCapInfo.put("group_boards_max", groupBoardsMax);
                                listener.onUserCapLoaded(userCapInfo);
                                break;
                            }
                        }
                    }
                    listener.onUserCapFailed(500, "no cap value in this user");
                } while (false);
            } else {
                listener.onUserCapFailed(response.getCode().getValue(), response.getMessage());
            }
        }

    }

    @Override
    public int updateUserName(String firstName, String lastName) {
        // Null names give 400. This is checked before the client and currentUser checks, which
        // give 500.
        if (firstName == null || lastName == null) {
            return 400;
        }

        if (sdk == null || currentUser == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        // The update targets the session's current user id.
        userInfo.setId(sdk.getSession().getUserId());
        userInfo.setFirstName(firstName);
        userInfo.setLastName(lastName);
        userInfo.setName(firstName + " " + lastName);
        // The code treats 10000 as success. After a success, the cached info in currentUser is
        // compared with the requested values, and a mismatch is logged without changing the
        // returned result.
        int result = sdk.getChatManager().offlineUpdateUserName(userInfo.build());
        if (result == 10000) {
            Protocol.ClientInfo clientInfo = currentUser.getClientInfo();
            if (!SyncMerger.equalsNullSafe(clientInfo.getFirstName(), firstName)) {
                log.info("offlineUpdateUserName, first name not updated");
            }
            if (!SyncMerger.equalsNullSafe(clientInfo.getLastName(), lastName)) {
                log.info("offlineUpdateUserName, last name not updated");
            }
        } else {
            log.info("offlineUpdateUserName failed, result=" + result);
        }
        return result;
    }

    @Override
    public int updateUserPhone(String phoneNumber) {
        // A null phone gives 400. An empty string is sent as given.
        if (phoneNumber == null) {
            return 400;
        }

        if (sdk == null || currentUser == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        userInfo.setId(sdk.getSession().getUserId());
        userInfo.setPhoneNumber(phoneNumber);
        int result = sdk.getChatManager().offlineUpdateUserPhone(userInfo.build());
        if (result == 10000) {
            Protocol.ClientInfo clientInfo = currentUser.getClientInfo();
            if (!SyncMerger.equalsNullSafe(clientInfo.getPhoneNumber(), phoneNumber)) {
                log.info("offlineUpdateUserPhone, phone number not updated");
            }
        } else {
            log.info("offlineUpdateUserPhone failed, result=" + result);
        }
        return result;
    }

    @Override
    public int updateUserPicture(String path, String path2x, String path4x) {
        // There is no 400 check here: a null path is skipped, so that size's field stays unset in
        // the request.
        if (sdk == null || currentUser == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        // The id is set only when the session has one; the other update methods set it
        // unconditionally.
        if (sdk.getSession().getUserId() != null) {
            userInfo.setId(sdk.getSession().getUserId());
        }
        if (path != null) {
            userInfo.setPicturePath(path);
        }
        if (path2x != null) {
            userInfo.setPicture2xPath(path2x);
        }
        if (path4x != null) {
            userInfo.setPicture4xPath(path4x);
        }
        int result = sdk.getChatManager().offlineUpdateUserPicture(userInfo.build());
        if (result == 10000) {
            Protocol.ClientInfo clientInfo = currentUser.getClientInfo();
            if (!SyncMerger.equalsNullSafe(clientInfo.getPicturePath(), path)) {
                log.info("offlineUpdateUserPicture, picture path not updated");
            }
            if (!SyncMerger.equalsNullSafe(clientInfo.getPicture2xPath(), path2x)) {
                log.info("offlineUpdateUserPicture, picture2x path not updated");
            }
            if (!SyncMerger.equalsNullSafe(clientInfo.getPicture4xPath(), path4x)) {
                log.info("offlineUpdateUserPicture, picture4x path not updated");
            }
        } else {
            log.info("offlineUpdateUserPicture failed, result=" + result);
        }
        return result;
    }

    @Override
    public int clearUserPicture() {
        if (sdk == null || currentUser == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        userInfo.setId(sdk.getSession().getUserId());
        // Clearing sets all three picture ids to 0. A size counts as cleared only when its id is 0
        // and it has no path.
        userInfo.setPicture(0L);
        userInfo.setPicture2x(0L);
        userInfo.setPicture4x(0L);
        int result = sdk.getChatManager().offlineClearUserPicture(userInfo.build());
        if (result == 10000) {
            Protocol.ClientInfo clientInfo = currentUser.getClientInfo();
            if (!(clientInfo.getPicture() == 0 && !clientInfo.hasPicturePath())) {
                log.info("offlineUpdateUserPicture, picture not cleared");
            }
            if (!(clientInfo.getPicture2x() == 0 && !clientInfo.hasPicture2xPath())) {
                log.info("offlineUpdateUserPicture, picture2x not cleared");
            }
            if (!(clientInfo.getPicture4x() == 0 && !clientInfo.hasPicture4xPath())) {
                log.info("offlineUpdateUserPicture, picture4x not cleared");
            }
        } else {
            log.info("offlineUpdateUserPicture failed, clear result=" + result);
        }
        return result;
    }

    @Override
    public int logout() {
        // Logout needs currentUser; the reply comes back under the "Logout" tag.
        if (sdk == null || currentUser == null) {
            return 500;
        }
        return sdk.getSession().logout(this, "Logout");
    }

    @Override
    public int updateEmail(String email) {
        // The email is sent as given, with no null check and no lower-casing, unlike registration.
        if (sdk == null) {
            return 500;
        }
        Protocol.ClientInfo.CommentAuthorMessageBuilder builder = Protocol.ClientInfo.newBuilder();
        builder.setId(sdk.getSession().getUserId());
        builder.setEmail(email);
        return sdk.getSession().updateEmail(builder.build(), this, "UpdateEmail");
    }

    @Override
    public int resendVerifyEmail() {
        if (sdk == null) {
            return 500;
        }
        // The reply comes back under the "ResendVerifyEmail" tag.
        return sdk.getSession().resendVerifyEmail(this, "ResendVerifyEmail");
    }

    @Override
    public int joinGroup() {
        if (sdk == null || currentUser == null) {
            return 500;
        }

        if (currentUser.getClientInfo() != null && currentUser.getClientInfo().getGroupsList() != null) {
            String groupId = null;
            // Picks the first membership that is not deleted and has status GROUP_INVITED. For
            // memberships [deleted invited, active, invited g2], it picks g2.
            for (Protocol.GroupMembership memberentry : currentUser.getClientInfo().getGroupsList()) {
                if (!memberentry.isDeleted() && memberentry.getStatus() == Protocol.GroupStatus.GROUP_INVITED) {
                    groupId = memberentry.getGroup().getId();
                    break;
                }
            }
            // 400 when no pending invitation was found.
            if (StringUtils.isEmpty(groupId)) {
                log.info("user was not invited by a group");
                return 400;
            }
            Protocol.Group.Builder builder = Protocol.Group
                    .newBuilder();
            builder.setId(groupId);
            return sdk.getSession().joinGroup(builder.build(), this, "JoinGroup");
        }
        // 500 when the user has no client info or no groups list.
        return 500;
    }

    @Override
    public void onRequestFinished(Object requester, String id, String name,
            Protocol.PageCallback request, Protocol.DownloadCallback response) {
    }

    @Override
    public Protocol.Resource getResourceByLocalId(long localId) {
        return null;
    }

}
