/*
 * Wraps a privilege bit mask given at construction and answers each permission question by testing
 * one bit, so a flag is granted exactly when its bit is set.
 */
package com.belrazo.binder.model.vo;

public class BinderMemberPrivileges {

    public BinderMemberPrivileges(long privileges) {
        this.privileges = privileges;
    }

    /**
     * The checks below never read these masks; passing one to the constructor yields its flags.
     * For example 0x3000 sets only 0x2000 and 0x1000, so canDownload and canCopyToOtherBinder are
     * true and every other check false, and EDITOR_PRIVILEGES differs from OWER_PRIVILEGES only in
     * bit 0x10, the canHistoryFromJoinTime bit.
     */
    public static final int OWER_PRIVILEGES = 0x3ffc;
    public static final int EDITOR_PRIVILEGES = 0x3fec;
    public static final int VIEWER_PRIVILEGES = 0x3000;

    private long privileges;

    public boolean canDeleteOthersMsg() {
        return (privileges & 0x1L) != 0;
    }

    public boolean canDelOthersFile() {
        return (privileges & 0x4L) != 0;
    }

    public boolean canDelOthersFileComment() {
        return (privileges & 0x2L) != 0;
    }

    public boolean canDelOthersAnnotation() {
        return (privileges & 0x8L) != 0;
    }

    public boolean canInviteMembers() {
        return (privileges & 0x20L) != 0;
    }

    public boolean canShareContent() {
        return (privileges & 0x40L) != 0;
    }

    public boolean canCopyToOtherBinder() {
        return (privileges & 0x1000L) != 0;
    }

    public boolean canDownload() {
        return (privileges & 0x2000L) != 0;
    }

    public boolean canChat() {
        return (privileges & 0x80L) != 0;
    }

    public boolean canUploadFile() {
        return (privileges & 0x200L) != 0;
    }

    public boolean canCommentFile() {
        return (privileges & 0x100L) != 0;
    }

    public boolean canSignFile() {
        return (privileges & 0x400L) != 0;
    }

    public boolean canAnnotate() {
        return (privileges & 0x800L) != 0;
    }

    public boolean canHistoryFromJoinTime() {
        return (privileges & 0x10L) != 0;
    }
}
