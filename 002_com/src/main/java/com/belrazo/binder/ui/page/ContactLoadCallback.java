/*
 * Passes a parsed vCard from the background load task to the container held by the download
 * listener that started the load.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.ui.task.ContactFileLoadTask;

import ezvcard.VCard;

class ContactLoadCallback implements ContactFileLoadTask.CallBack {

    final ContactDownloadListener listener;

    ContactLoadCallback(ContactDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadSuccess(VCard vCard) {
        listener.container.setContactInfo(vCard);
    }

}
