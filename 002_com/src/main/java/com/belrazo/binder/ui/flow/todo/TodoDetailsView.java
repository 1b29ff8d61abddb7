package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.flow.FlowDetailsView;

/**
 * View of a to-do's details: what its presenter asks of it besides the flow details.
 */
public interface TodoDetailsView extends FlowDetailsView {

    void onBinderDataReady(BinderTodo todo);

    void updateUI();

    void closeView();

    void setReminderDate(long time);

    void selectTargetBinder(boolean containsCurrent);

    void showCopySuccessMessage();

    void showMoveSuccessMessage();
}
