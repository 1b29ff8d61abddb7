/*
 * Turns a role's JSON data into an immutable set of yes/no permissions plus a layout template,
 * then answers permission questions from it. The static from method is the only way to build one.
 * It takes the chat, meet, relation, file, routing and contact sections and uses an empty object
 * for any that is missing. It reads each flag through readBoolOrDefault, so an absent key falls
 * back to a fixed default or to the isAdmin argument. Each accessor returns one flag from the
 * matching private holder, and from always supplies all six holders.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonResponseData;

import org.json.JSONObject;

public final class UserRole {

    /**
     * Taken from is_default, and true when that key is absent.
     */
    private final boolean defaultRole;
    /**
     * 0 selects the timeline and 1 the dashboard; any other value makes both showTimeline and
     * showDashboard return false.
     */
    private final int template;
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    private final RoutingPrivilege routingPrivilege;
    private final ContactPrivilege contactPrivilege;

    public boolean isDefault() {
        return defaultRole;
    }

    // template
    public boolean showTimeline() {
        return template == 0;
    }

    public boolean showDashboard() {
        return template == 1;
    }

    // ConversationPrivilege

    public boolean canCreateConversation() {
        // Backed by the chat section's can_start_chat, which defaults to isAdmin.
        return conversationPrivilege.canCreate;
    }

    public boolean canInviteContactFromConversation() {
        return conversationPrivilege.canInviteFromContact;
    }

    public boolean canOwnerRemoveMember(){
        return conversationPrivilege.canOwnerRemoveMember;
    }

    // MeetPrivilege

    public boolean canStartMeet() {
        return meetPrivilege.canStartMeet;
    }

    public boolean canScheduleMeet() {
        return meetPrivilege.canScheduleMeet;
    }

    // RelationPrivilege

    public boolean canCreateRelation() {
        // Backed by the relation section's can_add_local_user, which defaults to isAdmin.
        return relationPrivilege.canCreateRelation;
    }

    // Chat privilege

    public boolean canSendChatMessage() {
        // The chat flags live in the conversation holder, which is built from the role's chat
        // section; sending messages defaults to true.
        return conversationPrivilege.canSendMessage;
    }

    public boolean isReadReceiptShown() {
        return conversationPrivilege.showReadReceipt;
    }

    public boolean canShareScreen() {
        // Screen sharing, camera and file sharing during a meet come from the meet section, and
        // every meet flag defaults to true.
        return meetPrivilege.canShareScreen;
    }

    public boolean canTurnOnCamera() {
        return meetPrivilege.canTurnOnCamera;
    }

    public boolean canShareFile() {
        return meetPrivilege.canShareFile;
    }

    // FilePrivilege
    public boolean canAddFile() {
        return filePrivilege.canAddFile;
    }

    public boolean canCreateClip() {
        return filePrivilege.canCreateClip;
    }

    public boolean canShareExternally() {
        // Backed by can_share_publiclink, the only file flag whose default is a fixed false.
        return filePrivilege.canSharePublicLink;
    }

    public boolean canShareInternally() {
        return filePrivilege.canShareInternally;
    }

    public boolean canCreateNote() {
        return filePrivilege.canCreateNote;
    }

    public boolean canCreateLocation() {
        return filePrivilege.canCreateLocation;
    }

    public boolean canDownloadFile() {
        return filePrivilege.canDownloadFile;
    }

    public boolean canCreateSign() {
        // Defaults to isAdmin, whereas canSignFile, read from can_sign_files, defaults to true.
        return filePrivilege.canCreateSign;
    }

    public boolean canSignFile() {
        return filePrivilege.canSignFile;
    }

    public boolean canCreateWhiteboard() {
        return filePrivilege.canCreateWhiteboard;
    }

    // RoutingPrivilege
    public boolean canAcceptACD(){
        // Backed by the routing section's can_accept_acd, which defaults to true.
        return routingPrivilege.canAcceptACD;
    }

    public boolean canAccessBusinessDirectory() {
        // Both contact flags come from the contact section and default to true.
        return contactPrivilege.canAccessBusinessDirectory;
    }

    public boolean canViewAllClients() {
        return contactPrivilege.canViewAllClients;
    }

    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + defaultRole +
                ", mTemplate=" + template +
                ", mConversationPrivilege=" + conversationPrivilege +
                ", mMeetPrivilege=" + meetPrivilege +
                ", mRelationPrivilege=" + relationPrivilege +
                ", mFilePrivilege=" + filePrivilege +
                '}';
    }

    /**
     * Private, so every instance comes from from; the holders are stored exactly as given.
     */
    private UserRole(final boolean isDefault,
                    final int template,
                    final ConversationPrivilege conversationPrivilege,
                    final MeetPrivilege meetPrivilege,
                    final RelationPrivilege relationPrivilege,
                    final FilePrivilege filePrivilege,
                     final RoutingPrivilege routingPrivilege,
                     final ContactPrivilege contactPrivilege) {
        this.defaultRole = isDefault;
        this.template = template;
        this.conversationPrivilege = conversationPrivilege;
        this.meetPrivilege = meetPrivilege;
        this.relationPrivilege = relationPrivilege;
        this.filePrivilege = filePrivilege;
        this.routingPrivilege = routingPrivilege;
        this.contactPrivilege = contactPrivilege;
    }

    /**
     * A null roleData behaves like an empty object, so from(null, isAdmin) returns pure defaults.
     * Trace for from(null, false): can_start_chat, can_invite_from_contact, can_show_read_receipt,
     * can_add_local_user and can_create_sign become false. can_invite_by_email and
     * can_share_publiclink are false as well. Every other flag is true, the template is 1
     * (dashboard) and isDefault is true. With isAdmin true, the first five flags become true and
     * the template becomes 0.
     */
    public static UserRole from(final JsonResponseData roleData, boolean isAdmin) {

        // One empty object serves every missing section; it is only read from, never written.
        JsonResponseData emptyData = new JsonResponseData(new JSONObject());

        JsonResponseData roleDatanonNull = roleData != null ? roleData : emptyData;

        JsonResponseData chatData = roleDatanonNull.dataWithKey("chat");
        chatData = chatData != null ? chatData : emptyData;

        JsonResponseData meetData = roleDatanonNull.dataWithKey("meet");
        meetData = meetData != null ? meetData : emptyData;

        JsonResponseData relationData = roleDatanonNull.dataWithKey("relation");
        relationData = relationData != null ? relationData : emptyData;

        JsonResponseData fileData = roleDatanonNull.dataWithKey("file");
        fileData = fileData != null ? fileData : emptyData;

        JsonResponseData routingData =  roleDatanonNull.dataWithKey("routing");
        routingData = routingData != null ? routingData : emptyData;

        JsonResponseData contactData = roleDatanonNull.dataWithKey("contact");
        contactData = contactData != null ? contactData : emptyData;

        // Chat defaults: send-message and owner-remove-member default to true, invite-by-email to
        // false, and the remaining three follow isAdmin.
        final ConversationPrivilege conversationPrivilege = new ConversationPrivilege(
                readBoolOrDefault(chatData, "can_start_chat", isAdmin),
                readBoolOrDefault(chatData, "can_invite_from_contact", isAdmin),
                readBoolOrDefault(chatData, "can_invite_by_email", false),
                readBoolOrDefault(chatData, "can_send_message",true),
                readBoolOrDefault(chatData, "can_show_read_receipt", isAdmin),
                readBoolOrDefault(chatData, "can_owner_remove_member", true));

        final MeetPrivilege meetPrivilege = new MeetPrivilege(
                readBoolOrDefault(meetData, "can_start_instant_meet", true),
                readBoolOrDefault(meetData, "can_schedule_meet", true),
                readBoolOrDefault(meetData, "can_share_screen", true),
                readBoolOrDefault(meetData, "can_share_file", true),
                readBoolOrDefault(meetData, "can_turn_on_camera", true));

        final RelationPrivilege relationPrivilege = new RelationPrivilege(
                readBoolOrDefault(relationData, "can_add_local_user", isAdmin));

        final FilePrivilege filePrivilege = new FilePrivilege(
                readBoolOrDefault(fileData, "can_add_file", true),
                readBoolOrDefault(fileData, "can_create_clip", true),
                readBoolOrDefault(fileData, "can_share_publiclink", false),
                readBoolOrDefault(fileData, "can_share_internally", true),
                readBoolOrDefault(fileData, "can_create_note", true),
                readBoolOrDefault(fileData, "can_create_sign", isAdmin),
                readBoolOrDefault(fileData, "can_sign_files", true),
                readBoolOrDefault(fileData, "can_create_location", true),
                readBoolOrDefault(fileData, "can_download_file", true),
                readBoolOrDefault(fileData, "can_create_whiteboard", true));

        final RoutingPrivilege routingPrivilege = new RoutingPrivilege(
                readBoolOrDefault(routingData, "can_accept_acd", true));

        final ContactPrivilege contactPrivilege = new ContactPrivilege(
                readBoolOrDefault(contactData, "can_access_business_directory", true),
                readBoolOrDefault(contactData, "can_view_all_clients", true));

        // The default template follows isAdmin: admins get the timeline (0) and everyone else the
        // dashboard (1).
        int template = isAdmin ? 0 : 1;

        // A present, non-empty template string overrides the default; for example, "1" gives the
        // dashboard even for an admin. An empty string keeps the default. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException out of from.
        if (roleDatanonNull.hasKey("template")) {
            final String templateValue = roleDatanonNull.stringValueWithKey("template");
            if (!TextUtils.isEmpty(templateValue)) {
                template = Integer.parseInt(templateValue);
            }
        }

        return new UserRole(readBoolOrDefault(roleDatanonNull, "is_default", true),
                template, conversationPrivilege, meetPrivilege,
                relationPrivilege, filePrivilege, routingPrivilege, contactPrivilege);
    }

    /**
     * Key presence, not the value, decides the result. A present key yields its stored boolean
     * even when that is false, so an explicit false overrides a true default. Only an absent key
     * gives defaultVal.
     */
    private static boolean readBoolOrDefault(@NonNull JsonResponseData data,
                                       @NonNull String key,
                                       boolean defaultVal) {
        return data.hasKey(key) ? data.boolValueWithKey(key) : defaultVal;
    }

    /**
     * This holder and the ones below are immutable groups of flags, filled once by from and
     * exposed only through the outer class's accessors.
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptACD;

        RoutingPrivilege(boolean canAcceptACD){
            this.canAcceptACD = canAcceptACD;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + canAcceptACD +
                    '}';
        }
    }

    private static final class ContactPrivilege {

        final boolean canAccessBusinessDirectory;
        final boolean canViewAllClients;

        ContactPrivilege(boolean canAccessBusinessDirectory, boolean canViewAllClients){
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
            this.canViewAllClients = canViewAllClients;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + canAccessBusinessDirectory +
                    ", canViewAllClients=" + canViewAllClients +
                    '}';
        }
    }

    private static final class RelationPrivilege {

        final boolean canCreateRelation;

        RelationPrivilege(boolean create) {
            this.canCreateRelation = create;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + canCreateRelation +
                    '}';
        }
    }

    private static final class ConversationPrivilege {
        final boolean canCreate;

        final boolean canInviteFromContact;

        final boolean canInviteByEmail;

        final boolean canSendMessage;

        final boolean showReadReceipt;

        final boolean canOwnerRemoveMember;

        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact,
                              boolean canInviteByEmail, boolean canSendMessage,
                              boolean showReadReceipt, boolean canOwnerRemoveMember) {
            this.canCreate = canCreate;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    ", mCanInviteFromContact=" + canInviteFromContact +
                    ", mCanInviteByEmail=" + canInviteByEmail +
                    ", mCanSendMessage=" + canSendMessage +
                    ", mShowReadReceipt=" + showReadReceipt +
                    ", mCanOwnerRemoveMember=" + canOwnerRemoveMember +
                    '}';
        }
    }

    private static final class MeetPrivilege {
        final boolean canStartMeet;

        final boolean canScheduleMeet;

        final boolean canShareScreen;

        final boolean canShareFile;

        final boolean canTurnOnCamera;

        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen, boolean canShareFile, boolean canTurnOnCamera) {
            this.canStartMeet = canStart;
            this.canScheduleMeet = canSchedule;
            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
            this.canTurnOnCamera = canTurnOnCamera;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + canStartMeet +
                    ", mCanSchedule=" + canScheduleMeet +
                    ", mCanShareScreen=" + canShareScreen +
                    ", mCanShareFile=" + canShareFile +
                    ", mCanTurnOnCamera=" + canTurnOnCamera +
                    '}';
        }
    }

    private static final class FilePrivilege {

        final boolean canAddFile;

        final boolean canCreateClip;

        final boolean canSharePublicLink;

        final boolean canShareInternally;

        final boolean canCreateNote;

        final boolean canCreateSign;

        final boolean canSignFile;

        final boolean canCreateLocation;

        final boolean canDownloadFile;

        final boolean canCreateWhiteboard;

        FilePrivilege(boolean canAddFile, boolean canCreateClip,
                      boolean canSharePublicLink, boolean canShareInternally,
                      boolean canCreateNote, boolean canCreateSign,
                      boolean canSignFile, boolean canCreateLocation,
                      boolean canDownloadFile, boolean canCreateWhiteboard) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canSignFile = canSignFile;
            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("FilePrivilege{");
            sb.append("mCanAddFile=").append(canAddFile);
            sb.append(", mCanCreateClip=").append(canCreateClip);
            sb.append(", mCanSharePublicLink=").append(canSharePublicLink);
            sb.append(", mCanShareInternally=").append(canShareInternally);
            sb.append(", mCanCreateNote=").append(canCreateNote);
            sb.append(", mCanCreateSign=").append(canCreateSign);
            sb.append(", mCanSignFile=").append(canSignFile);
            sb.append(", mCanCreateLocation=").append(canCreateLocation);
            sb.append(", mCanDownloadFile=").append(canDownloadFile);
            sb.append(", mCanCreateWhiteboard").append(canCreateWhiteboard);
            sb.append('}');
            return sb.toString();
        }
    }
}
