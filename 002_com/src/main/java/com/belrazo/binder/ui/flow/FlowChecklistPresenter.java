/*
 * Declares what a presenter for a flow's checklist screen must offer: creating, renaming, deleting
 * and reloading checklists, and adding, editing, completing and removing their tasks; it pairs a
 * FlowChecklistView with a BinderFlow through MvpPresenter.
 */
package com.belrazo.binder.ui.flow;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;

import java.util.List;

public interface FlowChecklistPresenter extends MvpPresenter<FlowChecklistView, BinderFlow> {
    void createCheckList(@NonNull String checklistName, List<String> mentionedUserIds, List<DecorateChecklistTask> decorateChecklistTasks);
    void deleteChecklist(@NonNull BinderChecklist checklist);
    /**
     * Task changes arrive already split into separate add, update and delete lists, so callers
     * must sort edits before this single call.
     */
    void updateCheckListAndSubTask(@NonNull BinderChecklist checklist, @NonNull String checklistName, List<String> mentionedUserIds, List<DecorateChecklistTask> decorateAddTasks, List<DecorateChecklistTask> decorateUpdateTasks, List<DecorateChecklistTask> decorateDeletedTasks);
    void deleteChecklistTask(BinderChecklist checklist, DecorateChecklistTask task);
    void reload();
    /**
     * isCompleted carries the target state rather than toggling it.
     */
    void completedChecklistTask(DecorateChecklistTask task, boolean isCompleted);
    void createSubTask(@NonNull BinderChecklist checklist, @NonNull String subTaskName, List<String> mentionedUserIds);
    void updateChecklistTask(DecorateChecklistTask task);
}
