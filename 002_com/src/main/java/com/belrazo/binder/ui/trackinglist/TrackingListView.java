/*
 * Defines the calls a presenter makes on the tracking list screen: replacing or patching the list
 * of user flows, hiding the refresh indicator, showing alerts and pickers, and navigating to
 * flows, binders and attachments.
 */
package com.belrazo.binder.ui.trackinglist;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface TrackingListView extends MvpView {

    void setListItems(List<UserFlow> userFlows);
    /**
     * When updateNow is false, the fragment caches the flows as deleted rather than removing them
     * at once.
     */
    void notifyUserFlowsRemoved(List<UserFlow> userFlows, boolean updateNow);
    void notifyUserFlowsCreated(List<UserFlow> userFlows);
    void notifyUserFlowsUpdated(List<UserFlow> userFlows);
    void showDatePicker(BinderFlow binderFlow);
    void showFileWasDeletedError();
    void showGenericError();
    void showChecklist(BinderFlow binderFlow, boolean editable);
    void showAssigneeList(UserFlow flow);
    void hideRefreshIndicator();
    void showFlowDeletedAlert();
    void showAttachmentDeletedAlert();
    void openAttachmentList(BinderFeed feed, UserFlow flow);
    void openFlow(final UserFlow flow, final boolean autoShowKeyboard);
    void onTodoCompleted(BinderTodo todo);
    void openBinder(UserBinder binder, BinderFlow binderFlow);
    void showNewActivitiesLayout(boolean isShow);
}
