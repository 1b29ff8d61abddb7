package com.belrazo.binder.ui.chat;

import android.view.View;

/**
 * The add button of the chat input: opens or closes the add-file panel.
 */
class AddFileClickListener implements View.OnClickListener {

    final ChatFragment fragment;

    AddFileClickListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleAddBtn();
        fragment.toggleAddFilePanel();
    }
}
