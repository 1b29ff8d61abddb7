/*
 * A user viewed as a chat member, adding the member's access type.
 */
package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

public interface ChatMember extends User {
    /**
     * Uses the access type enum nested in Chat.
     */
    Chat.MemberAccessType getAccessType();
}
