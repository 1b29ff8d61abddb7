/*
 * Forwards a loaded VCard from ContactFileLoadTask to the fragment's showContact, which ignores
 * null cards.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.ui.task.ContactFileLoadTask;

import ezvcard.VCard;

class VCardLoadCallback implements ContactFileLoadTask.CallBack {
    final ContactFileDetailsFragment fragment;

    VCardLoadCallback(ContactFileDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadSuccess(VCard vCard) {
        fragment.showContact(vCard);
    }
}
