package com.belrazo.binder.ui.conversation.settings;

/**
 * Settings of a conversation, opened from its timeline item. A conversation is not filed under a
 * category, so no category is shown.
 */
public class ConversationSettingsFragment extends BinderSettingsFragment {

    @Override
    protected boolean isCategoryVisible() {
        return false;
    }
}
