/*
 * Callbacks a screen implements to show one checklist with its tasks and template, to hear how its
 * own edit and delete requests ended, and to hear of checklist and task changes in batches.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface FlowChecklistView extends MvpView {
    /**
     * The checklist and its tasks arrive together in one call.
     */
    void setChecklistAndTasks(BinderChecklist checklist, List<ChecklistTask> tasks);
    void onEditSuccess();
    void onEditFailed();
    void onDeleteSuccess();
    void notifyChecklistUpdated();
    void notifyChecklistDeleted();
    void notifyChecklistTaskAdded(List<ChecklistTask> addedTasks);
    void notifyChecklistTaskUpdated(List<ChecklistTask> updatedTasks);
    void notifyChecklistTaskDeleted(List<ChecklistTask> deletedTasks);
    void setTemplateData(ChecklistTemplate template);
}
