/*
 * A listener that does nothing. Every ListListener callback has an empty body, from member and
 * board item changes to status, warning and trace reports. An instance can be registered where a
 * listener is required, or extended to override only the callbacks that are needed.
 */
package com.belrazo.binder.board;

public class EmptyListListener implements ListListener {
	/**
	 * Static, so one value is shared by every instance and by all callers of the class.
	 */
	public static BinderGroup sharedBoard;
	public EmptyListListener(){
		
	}
	@Override
	public void onRefresh() {

	}

	@Override
	public void onMemberAdded(MemberItem member) {

	}

	@Override
	public void onMemberUpdated(MemberItem member) {

	}

	@Override
	public void onMemberRemoved(MemberItem member) {

	}

	@Override
	public void onMemberSelected(MemberItem member) {


	}

	@Override
	public void onEmpty() {


	}

	@Override
	public void onWarning(int rc, String reason) {

	}

	@Override
	public void onDone() {


	}

	@Override
	public void onDebug(int rc, String reason) {

	}

	@Override
	public void onLoadComplete() {


	}

	@Override
	public void onStatusChanged(int rc, String reason) {

	}

	@Override
	public void onReset() {


	}

	@Override
	public void onTrace(int rc, String reason) {

	}

	@Override
	public void onClear() {


	}

	@Override
	public void onInfo(int rc, String reason) {

	}
	@Override
	public void onItemAdded(BoardItem3 b) {

	}
	@Override
	public void onItemUpdated(BoardItem3 b) {

	}
	@Override
	public void onItemRemoved(BoardItem3 b) {

	}
}
