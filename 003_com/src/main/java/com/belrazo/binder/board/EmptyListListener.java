package com.belrazo.binder.board;

/**
 * No-op ListListener. Every callback ignores its arguments, so it can be passed where a list
 * listener is required but no reaction is wanted. Subclasses override only what they need.
 */
public class EmptyListListener implements ListListener {
	public static BinderGroup sharedBoard;
	public EmptyListListener(){
		
	}
	@Override
	public void onListReady() {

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
	public void onMemberChanged(MemberItem member) {


	}

	@Override
	public void onInviteSuccess() {


	}

	@Override
	public void onInviteFailed(int rc, String reason) {

	}

	@Override
	public void onRemoveSuccess() {


	}

	@Override
	public void onRemoveFailed(int rc, String reason) {

	}

	@Override
	public void onUpdateSuccess() {


	}

	@Override
	public void onUpdateFailed(int rc, String reason) {

	}

	@Override
	public void onJoinSuccess() {


	}

	@Override
	public void onJoinFailed(int rc, String reason) {

	}

	@Override
	public void onLeaveSuccess() {


	}

	@Override
	public void onLeaveFailed(int rc, String reason) {

	}
	@Override
	public void onBoardAdded(BoardItem3 b) {

	}
	@Override
	public void onBoardUpdated(BoardItem3 b) {

	}
	@Override
	public void onBoardRemoved(BoardItem3 b) {

	}
}
