/*
 * Hosts an AssignedTodoFragment built from the boards handed over through the static
 * setPendingItems before launch, and passes back presses to it first so an open drawer closes
 * before the activity does.
 */
package com.belrazo.binder.todo;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardItem3;

import java.util.List;

public class TodoListActivity extends MXStackActivity {

    private AssignedTodoFragment listFragment = null;

    /**
     * Set by the launching screen before the activity starts, and read only on first creation.
     */
    private static List<BoardItem3> pendingItems = null;

    public static void setPendingItems(List<BoardItem3> items) {
        pendingItems = items;
    }

    @Override
    protected void prepareAlertDialog(Bundle savedInstanceState) {
        // On first creation a fragment is pushed only if boards were supplied. After recreation
        // the existing fragment is found by its tag.
        if(savedInstanceState == null) {
            if(pendingItems != null) {
                listFragment = AssignedTodoFragment.newInstance(pendingItems);
            }
            if(listFragment != null) {
                push(listFragment,"tag_task_list");
            }
        }
        else {
            listFragment = (AssignedTodoFragment) findFragmentByTag("tag_task_list");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isFinishing()) {
            // Cleared only when the activity is really finishing, so a pause from recreation keeps
            // the boards.
            pendingItems = null;
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // The fragment gets the first chance to handle back, which closes its drawer.
        if(listFragment != null) {
            handled = listFragment.handleBack();
        }
        if(handled) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }
}
