/*
 * Opens a signature file in its viewer when run, after BinderQueryCallback posts it with a delay.
 * Before navigating it sets the entity's object id to the board id, matching the BinderObject it
 * was given, and it navigates using the adapter's context.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.Navigator;

class SignatureOpenTask implements Runnable {
    final BinderQueryCallback callback;
    final EntityBase entity;
    final BinderObject object;

    SignatureOpenTask(BinderQueryCallback callback, EntityBase entity, BinderObject object) {
        this.callback = callback;
        this.entity = entity;
        this.object = object;
    }

    @Override
    public void run() {
        entity.setObjectId(callback.clickListener.item.getBoardId());
        Navigator.navigateToViewSignAtFile(callback.clickListener.adapter.context,
                object, (SignatureFile) entity, false);
    }
}
