/*
 * Adapts a binder member into a chat member, keeping the superclass user data and computing the
 * access level once at construction.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.impl.UserImpl;

public class ChatMemberImpl extends UserImpl implements ChatMember {
    private final Chat.MemberAccessType accessType;

    public ChatMemberImpl(BinderMember member) {
        super(member);
        accessType = resolveAccessType(member);
    }

    @Override
    public Chat.MemberAccessType getAccessType() {
        return accessType;
    }

    /**
     * Owner is checked before editor and editor before viewer, so a member with several flags gets
     * the highest; with none it stays NONE.
     */
    private Chat.MemberAccessType resolveAccessType(BinderMember bm) {
        Chat.MemberAccessType type = Chat.MemberAccessType.NONE;
        if(bm.isOwner()) {
            type = Chat.MemberAccessType.OWNER;
        } else if(bm.isEditor()) {
            type = Chat.MemberAccessType.EDITOR;
        } else if(bm.isViewer()) {
            type = Chat.MemberAccessType.VIEWER;
        }
        return type;
    }
}
