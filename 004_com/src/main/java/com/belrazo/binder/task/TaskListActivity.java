package com.belrazo.binder.task;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardItem3;

public class TaskListActivity extends MXStackActivity {
	/**
	 * Static hand-off read on first creation and cleared once the activity finishes.
	 */
	private static BoardItem3 taskList;
	private TodoFragment listFragment;
	
	public static void setTaskList(BoardItem3 taskList) {
		TaskListActivity.taskList = taskList;
	}

	@Override
	protected void prepareAlertDialog(Bundle savedInstanceState) {
		// A fresh start builds and pushes the fragment; after re-creation the restored one is
		// found by tag, so none is pushed twice.
		if (savedInstanceState == null){
			if(TaskListActivity.taskList != null)
				listFragment = TodoFragment.newInstance(TaskListActivity.taskList);
			if(listFragment != null)
				push(listFragment, "tag_task_list");
		} else {
			listFragment = (TodoFragment) findFragmentByTag("tag_task_list");
		}
	}

	@Override
	protected boolean isTranslucent() {
		return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing())
			setTaskList(null);
	}

	@Override
	public void onBackPressed() {
		boolean shouldIntercept = false;
		// handleBack returning true consumes the press.
		if (listFragment != null)
			shouldIntercept = listFragment.handleBack();

		if (!shouldIntercept)
			super.onBackPressed();
	}
	
}
