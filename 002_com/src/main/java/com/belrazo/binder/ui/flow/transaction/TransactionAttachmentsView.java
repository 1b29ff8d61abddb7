package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * View of the transaction attachments screen: what its presenter asks of it.
 */
public interface TransactionAttachmentsView extends MvpView {

    void showAttachmentList(List<EntityBase> entityBases);
}
