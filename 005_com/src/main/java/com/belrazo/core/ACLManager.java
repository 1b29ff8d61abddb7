/*
 * Answers permission questions for the UI by combining the current user's role with the group's
 * settings. Most checks require both a group switch and a role permission to be true. Construction
 * picks up the group object: if it has no object id, a mock group is requested; otherwise the
 * manager subscribes to its updates. It also reads the user's role, requests a guest role when
 * there is no signed-in user id, and registers for role changes. Changes to the group and to the
 * role are announced to two separate listener sets, and release detaches everything.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Set;

public final class ACLManager {

    private static final String logTag = "ACLManager";
    /**
     * ArraySet keeps one entry per listener, so subscribing the same listener twice still gives a
     * single onUpdated call.
     */
    private final Set<Listener> userRoleListeners;
    private final Set<Listener> groupSettingListeners;
    private final GroupManager groupManager;
    /**
     * Replaced asynchronously, both by userRoleCallback and by the guest-role request, so checks
     * read whichever role arrived last.
     */
    private UserRole userRole;
    private final MyProfileInteractor.OnUserRoleCallback userRoleCallback = new MyProfileInteractor.OnUserRoleCallback() {
        @Override
        public void onUserRoleUpdated(UserRole userRole) {
            ACLManager.this.userRole = userRole;
            // Iterates over a copy so a listener can unsubscribe inside onUpdated without a
            // ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(userRoleListeners)) {
                listener.onUpdated();
            }
        }
    };
    /**
     * The checks isCalendarEnabled, isIdleAlertEnable, canShareInternally and release use this
     * field. Most other checks fetch the group object from groupManager on each call instead.
     */
    private GroupObject groupObject;
    private final GroupObject.OnSubscribeListener groupSubscribeListener = new GroupObject.OnSubscribeListener() {
        @Override
        public void onSubscribed() {

        }

        @Override
        public void onUpdated() {
            // Iterates over a copy for the same reason as the role listeners. Only group updates
            // reach groupSettingListeners.
            for (Listener listener : new ArrayList<>(groupSettingListeners)) {
                listener.onUpdated();
            }
        }

        @Override
        public void onError(int errorCode, String errorDes) {

        }
    };
    private final MyProfileInteractor profileInteractor;

    ACLManager(GroupManager groupManager, MyProfileInteractor profileInteractor) {
        this.userRoleListeners = new ArraySet<Listener>();
        this.groupSettingListeners = new ArraySet<Listener>();
        this.groupManager = groupManager;
        this.groupObject = groupManager.getGroupObject();
        // An empty object id leads to a mock group request instead of a subscription. The group
        // object that arrives replaces the field but is not subscribed here.
        if (TextUtils.isEmpty(groupObject.getObjectId())) {
            groupManager.retrieveMockGroup(new Interactor.Callback<GroupObject>() {

                @Override
                public void onCompleted(GroupObject object) {
                    groupObject = object;
                }

                @Override
                public void onError(int errorCode, String errorDescription) {

                }
            });
        } else {
            this.groupObject.subscribe(groupSubscribeListener);
        }

        this.profileInteractor = profileInteractor;

        Me currentUser = profileInteractor.getCurrentUser();
        // The profile's role is used until any guest-role answer arrives.
        this.userRole = profileInteractor.getUserRole();
        // With no current user, or a user with an empty id, the role comes from the default
        // domain's guest role.
        if (currentUser == null || TextUtils.isEmpty(currentUser.getUserId())) {
            retrieveGuestRole();
        }

        profileInteractor.addUserRoleCallback(userRoleCallback);
    }

    private GroupObject getGroupObject() {
        return groupManager.getGroupObject();
    }


    /**
     * Clears both listener sets and detaches from the group held in the field and from the profile
     * interactor. It is package-private, so only code in this package can tear the manager down.
     */
    void release() {
        userRoleListeners.clear();
        groupSettingListeners.clear();
        this.groupObject.unsubscribe(groupSubscribeListener);
        profileInteractor.removeUserRoleCallback(userRoleCallback);
    }

    /**
     * Registers for role changes only; group setting changes need subscribeGroupSettingListeners.
     */
    public void subscribe(Listener listener) {
        userRoleListeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        userRoleListeners.remove(listener);
    }


    public void subscribeGroupSettingListeners(Listener listener) {
        groupSettingListeners.add(listener);
    }

    public void unsubscribeGroupSettingListeners(Listener listener) {
        groupSettingListeners.remove(listener);
    }

    public boolean showTimeline() {
        return userRole.showTimeline();
    }

    public boolean showDashboard() {
        return userRole.showDashboard();
    }

    public boolean showMeetLink() {
        return getGroupObject().showMeetLink();
    }

    public boolean autoRecordMeet() {
        // Both must hold: recording enabled for the group and auto-recording switched on.
        return isMeetRecordingEnable() && isAutoRecordMeetEnable();
    }

    public boolean isMeetRecordingEnable() {
        return getGroupObject().enableRecordingMeetings();
    }

    public boolean isAutoRecordMeetEnable() {
        // The newer enable_meet_auto_recording setting wins whenever it exists, and the older
        // autoRecordMeet flag is used only otherwise. For example, if the field exists and is
        // false, the result is false even if autoRecordMeet is true. The initial true is
        // overwritten in both branches.
        boolean autoRecording = true;
        if (getGroupObject().isEnableMeetAutoRecordingFiledExist()) {
            autoRecording = getGroupObject().enableMeetAutoRecording();
            Log.d(logTag, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);
        } else {
            autoRecording = getGroupObject().autoRecordMeet();
            Log.d(logTag, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    public boolean canShareScreen() {
        return getGroupObject().canShareScreen() && userRole.canShareScreen();
    }

    public boolean canShareFile() {
        return getGroupObject().canShareFile() && userRole.canShareFile();
    }

    public boolean canStartMeet() {
        return getGroupObject().enableCall() && userRole.canStartMeet();
    }

    public boolean canScheduleMeet() {
        return getGroupObject().enableCall() && userRole.canScheduleMeet();
    }

    public boolean canStartConversation() {
        // Starting a conversation needs both the create permission and the permission to invite
        // contacts.
        return userRole.canCreateConversation() && userRole.canInviteContactFromConversation();
    }

    public boolean canDeleteConversation() {
        // Deletion is governed by the create permission; there is no separate delete permission
        // check.
        return userRole.canCreateConversation();
    }

    public boolean canOwnerRemoveMember() {
        return userRole.canOwnerRemoveMember();
    }

    public boolean canInviteContactFromConversation() {
        return userRole.canInviteContactFromConversation();
    }

    public boolean showToDo() {
        return getGroupObject().showToDo();
    }

    public boolean canUploadFile() {
        return getGroupObject().canUploadFile();
    }

    public boolean showConversationEmail() {
        return getGroupObject().showConversationEmail();
    }

    public long getContentEditTime() {
        return getGroupObject().getContentEditInterval();
    }

    public boolean canCreateRelation() {
        return userRole.canCreateRelation();
    }

    public boolean canSendChatMessage() {
        return userRole.canSendChatMessage();
    }

    public boolean isReadReceiptShown() {
        return userRole.isReadReceiptShown();
    }

    public boolean showMeetVideo() {
        return getGroupObject().showMeetVideo() && userRole.canTurnOnCamera();
    }

    public boolean isMeetingEnabled() {
        return getGroupObject().enableCall();
    }

    public boolean isCalendarEnabled() {
        // Reads the field, so after a mock group arrives this reflects that object rather than the
        // one groupManager returns.
        return groupObject.enableCalendar();
    }

    public boolean isVcfEnabled() {
        return getGroupObject().enableVCF();
    }

    public boolean canSendVoiceMessage() {
        // Needs the group's voice-message switch and the role's chat permission; for example, a
        // role that cannot chat cannot send voice messages even when the group allows them.
        return getGroupObject().enableVoiceMessage() && userRole.canSendChatMessage();
    }

    public boolean canAddFile() {
        return userRole.canAddFile();
    }

    public boolean canCreateClip() {
        return userRole.canCreateClip();
    }

    /**
     * @return {@code true} if the user can share externally
     */
    @Deprecated
    public boolean canShareExternally() {
        return userRole.canShareExternally();
    }

    /**
     * Indicate if the binder file/note could share internally in the same group
     *
     * @return true if share internally is available
     * @see GroupObject#isCopyToEnabled()
     */
    public boolean canShareInternally() {
        // With no group object the role alone decides; otherwise the group's copy-to setting must
        // also be on.
        return groupObject == null ? userRole.canShareInternally()
                : groupObject.isCopyToEnabled() && userRole.canShareInternally();
    }

    public boolean canCreateNote() {
        return userRole.canCreateNote();
    }

    public boolean canCreateLocation() {
        return userRole.canCreateLocation();
    }

    public boolean canDownloadFile() {
        return userRole.canDownloadFile();
    }

    public boolean canCreateAcknowledgement() {
        return getGroupObject().enableAcknowledgement();
    }

    public boolean canCreateApproval() {
        return getGroupObject().enableApproval();
    }

    public boolean canCreateFileRequest() {
        return getGroupObject().enableFileRequest();
    }

    public boolean canCreateSign() {
        return getGroupObject().isESignEnabled() && userRole.canCreateSign();
    }

    public boolean canSignFile() {
        return getGroupObject().isESignEnabled() && userRole.canSignFile();
    }

    public boolean canCreateWhiteboard() {
        return userRole.canCreateWhiteboard();
    }

    public void retrieveGuestRole() {
        if (groupManager == null) {
            return;
        }
        // Takes the guest role from the default-domain group, and falls back to the profile's role
        // when that role is null or the request fails. Neither path notifies userRoleListeners.
        groupManager.getGroupObjectWithDefaultDomain(new Interactor.Callback<GroupObject>() {
            @Override
            public void onCompleted(GroupObject object) {
                ACLManager.this.userRole = object
                        .getGuestUserRole();
                if (ACLManager.this.userRole == null) {
                    ACLManager.this.userRole = profileInteractor
                            .getUserRole();
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                ACLManager.this.userRole = profileInteractor.getUserRole();
            }
        });
    }

    public boolean isIdleAlertEnable() {
        // Reads the field rather than asking groupManager.
        return groupObject.isIdleAlertEnable();
    }

    public boolean canAccessBusinessDirectory() {
        return userRole.canAccessBusinessDirectory();
    }

    public boolean canViewAllClients() {
        return userRole.canViewAllClients();
    }

    public boolean isContentLibraryEnable() {
        return getGroupObject().isContentLibraryEnable();
    }

    public interface Listener {
        public void onUpdated();
    }
}
