/*
 * Hosts a TaskListFragment built from a task-group list that the caller stores statically through
 * setPendingTasks before starting this activity. The list is cleared when the activity finishes.
 * The back key first lets the fragment close its drawer.
 */
package com.belrazo.binder.task;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardItem3;

import java.util.List;

public class TaskListActivity2 extends MXStackActivity {
    private static List<BoardItem3> pendingTasks = null;
    private TaskListFragment taskListFragment = null;

    public static void setPendingTasks(List<BoardItem3> tasks) {
        TaskListActivity2.pendingTasks = tasks;
    }

    @Override
    protected void prepareAlertDialog(Bundle savedInstanceState) {
        // On a fresh start, the fragment is created only if a list was set; after recreation, the
        // pushed fragment is found again by its tag.
        if (savedInstanceState == null) {
            if (pendingTasks != null) {
                taskListFragment = TaskListFragment.newInstance(pendingTasks);
            }
            if (taskListFragment != null) {
                super.push(taskListFragment, "tag_task_list");
            }
        } else {
            taskListFragment = (TaskListFragment) super.findFragmentByTag("tag_task_list");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only when finishing, so a pause from going to the background keeps the list for
        // a later rebuild.
        if (super.isFinishing()) {
            setPendingTasks(null);
        }
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Override
    public void onBackPressed() {
        boolean intercept = false;
        if (taskListFragment != null) {
            intercept = taskListFragment.handleBack();
        }
        if (intercept) {
            return;
        }

        super.onBackPressed();
    }
}
