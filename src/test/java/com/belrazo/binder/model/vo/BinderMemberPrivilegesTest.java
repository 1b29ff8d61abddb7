package com.belrazo.binder.model.vo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BinderMemberPrivilegesTest {

    @Test
    public void viewerMayOnlyCopyAndDownload() {
        BinderMemberPrivileges viewer = new BinderMemberPrivileges(BinderMemberPrivileges.VIEWER_PRIVILEGES);
        assertTrue(viewer.canCopyToOtherBinder());
        assertTrue(viewer.canDownload());
        assertFalse(viewer.canChat());
        assertFalse(viewer.canUploadFile());
        assertFalse(viewer.canInviteMembers());
        assertFalse(viewer.canAnnotate());
    }

    @Test
    public void editorLacksHistoryFromJoinTimeAndOthersMessages() {
        BinderMemberPrivileges editor = new BinderMemberPrivileges(BinderMemberPrivileges.EDITOR_PRIVILEGES);
        assertTrue(editor.canChat());
        assertTrue(editor.canSignFile());
        assertFalse(editor.canHistoryFromJoinTime());
        assertFalse(editor.canDeleteOthersMsg());
        assertFalse(editor.canDelOthersFileComment());
        assertTrue(new BinderMemberPrivileges(BinderMemberPrivileges.OWER_PRIVILEGES).canHistoryFromJoinTime());
    }
}
