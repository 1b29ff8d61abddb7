package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.BinderObject;

/**
 * What the binder settings list shows of its binder, and the send-notification switch it holds.
 */
public interface BinderSettingsProvider {

    BinderObject getBinder();

    String getTitle();

    String getDescription();

    boolean hasBinderDescription();

    boolean isBinderOwner();

    boolean isTeamBinder();

    boolean isConversation();

    boolean isIndividualConversation();

    boolean canWrite();

    boolean hasLeave();

    boolean isNotificationOff();

    boolean isEmailVerified();

    void setSendNotificationOff(boolean isOff);
}
