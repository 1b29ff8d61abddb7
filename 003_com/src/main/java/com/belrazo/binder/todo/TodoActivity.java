/*
 * Shows a task list fragment in a translucent stacked activity, fed by a task stored in a static
 * field before launch. On first creation the fragment is built from that task and pushed under a
 * tag. On recreation it is looked up by the same tag, so back presses can still reach it.
 */
package com.belrazo.binder.todo;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardItem3;

public class TodoActivity extends MXStackActivity {

    /**
     * Static, so it outlives any single instance of the activity; it is cleared in onPause once
     * the activity is finishing.
     */
    private static BoardItem3 pendingTask = null;
    public static void setPendingTask(BoardItem3 task) {
        pendingTask = task;
    }
    
    private TaskListFragment taskFragment;

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Override
    protected void prepareAlertDialog(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (pendingTask != null) {
                taskFragment = TaskListFragment.newInstance(pendingTask);
            }
            if (taskFragment != null) {
                super.push(taskFragment, "tag_task_list");
            }
        } else {
            taskFragment = (TaskListFragment)super.findFragmentByTag("tag_task_list");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (super.isFinishing()) {
            setPendingTask((BoardItem3) null);
        }
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        if (taskFragment != null) {
            consumed = taskFragment.handleBack();
        }
        if (consumed) {
            return;
        }
        super.onBackPressed();
    }
}
