package com.belrazo.binder.ui.flow.textmessage;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.flow.FlowDetailsView;

/**
 * View of the text message flow details screen: what its presenter asks of it.
 */
public interface TextMessageFlowDetailsView extends FlowDetailsView {

    void setFeed(BinderFeed feed);
}
