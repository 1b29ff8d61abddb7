package com.belrazo.binder.ui.flow.sign;

import com.belrazo.binder.ui.flow.FlowDetailsView;

/**
 * View of the signature flow's details: what its presenter asks of it.
 */
public interface SignFlowDetailsView extends FlowDetailsView {

    void notifyUI();

    void showFileWasDeletedError();

    void showGenericError();
}
