package com.belrazo.binder.ui.flow.position;

import com.belrazo.binder.ui.flow.FlowDetailsView;

/**
 * View of the position flow details screen: what its presenter asks of it.
 */
public interface PositionFlowDetailsView extends FlowDetailsView {
}
