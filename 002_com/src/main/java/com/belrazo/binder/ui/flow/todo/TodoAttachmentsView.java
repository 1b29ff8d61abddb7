/*
 * Declares MvpView callbacks that pass attachment lists, typed as EntityBase, to the view.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface TodoAttachmentsView extends MvpView {

    void showAttachmentList(List<EntityBase> attachments);

    void notifyAttachmentsAdded(List<EntityBase> attachments);

    /**
     * Passes the full attachment list along with the added and removed subsets as separate lists.
     */
    void notifyAttachmentsChanged(List<EntityBase> allAttachments, List<EntityBase> addedAttachments, List<EntityBase> removedAttachments);
}
