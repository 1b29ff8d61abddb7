/*
 * Holds a checklist task row for editing: a row type (normal, add or delete), an editable copy of
 * the task name, a completion flag and mentioned user ids. initTask snapshots the task's name and
 * completion state, and isChanged later compares those fields against the wrapped task to detect
 * edits.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.ChecklistTask;

import java.util.List;

public class DecorateChecklistTask {
    public final static int TYPE_TASK_NORMAL = 0;
    public final static int TYPE_TASK_ADD = 1;
    public final static int TYPE_TASK_DELETE = 2;
    private ChecklistTask task;
    private int type = TYPE_TASK_NORMAL;
    private boolean completed = false;
    private List<String> mentionedUserIds;
    private String taskName;

    public static DecorateChecklistTask wrap(ChecklistTask task) {
        return new DecorateChecklistTask(task);
    }

    /**
     * Rows built without a task, such as add or delete placeholders, must not call isChanged,
     * which reads the task.
     */
    public DecorateChecklistTask() {

    }

    public DecorateChecklistTask(int type) {
        this.type = type;
    }

    public DecorateChecklistTask(ChecklistTask task) {
        initTask(task);
    }

    /**
     * The task must be non-null. The name and completion are copied here so later edits change
     * only this wrapper.
     */
    public void initTask(ChecklistTask task) {
        this.task = task;
        this.taskName = task.getName();
        this.completed = task.isCompleted();
    }

    public ChecklistTask getTask() {
        return task;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * While a task is set, this returns the task's own state and ignores setCompleted. isChanged,
     * however, compares the local completed field.
     */
    public boolean isCompleted() {
        if (task != null) {
            return task.isCompleted();
        }
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List<String> getMentionedUserIds() {
        return mentionedUserIds;
    }

    public void setMentionedUserIds(List<String> mentionedUserIds) {
        this.mentionedUserIds = mentionedUserIds;
    }

    /**
     * Never returns null, even before a name is set.
     */
    public String getTaskName() {
        return taskName == null ? "" : taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * The task must be non-null. TextUtils.equals treats two nulls as equal. For example, renaming
     * "Buy" to "Buy milk", or flipping completed, returns true.
     */
    public boolean isChanged() {
        if (TextUtils.equals(this.taskName, getTask().getName()) &&
                completed == getTask().isCompleted()) {
            return false;
        }
        return true;
    }

}
