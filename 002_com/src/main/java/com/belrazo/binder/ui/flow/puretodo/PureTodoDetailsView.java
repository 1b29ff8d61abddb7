package com.belrazo.binder.ui.flow.puretodo;

import com.belrazo.binder.ui.flow.FlowDetailsView;

/**
 * View of the pure todo details screen: what its presenter asks of it.
 */
public interface PureTodoDetailsView extends FlowDetailsView {

    void selectTargetBinder(boolean isMove);

    void showCopySuccessMessage();

    void showMoveSuccessMessage();
}
