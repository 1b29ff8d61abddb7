/*
 * Declares what a to-do editor screen offers callers: filling in the to-do's fields, reporting
 * copy and move results, picking a destination binder, and switching editing by role.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.ui.base.MvpView;

public interface TodoFlowEditorView extends MvpView {

    void setTitle(String title);

    void setDescription(String description);

    void setDueDate(long dueDate);

    void setMarked(boolean highPriority);

    void setAssigneeName(String assigneeName);

    void setRemindOn(long remindOn);

    void setTotalAttachmentCount(int count);

    void showCopySuccessMessage();

    /**
     * The flag tells the view whether the chosen binder is for a move rather than a copy.
     */
    void selectTargetBinder(boolean isMove);

    void showMoveSuccessMessage();

    void closeView();

    void enableEditing(boolean enabled);

    void updateViewsAfterRoleChange(boolean active, boolean canWrite);
}
