/*
 * Gives BoardEventListener a body that ignores everything: each board, page and failure callback
 * returns at once. Callers can pass an instance where a listener is mandatory but no reaction is
 * wanted. They can also subclass it and override just the events they need, instead of writing
 * every interface method.
 */
package com.belrazo.binder.board;

import java.util.List;

public class EmptyMeetListener implements BoardEventListener {

	@Override
	public void onBoardsLoaded() {
		
	}

	@Override
	public void onBoardsReceived(List<BoardItem3> boards, String message) {

	}

	@Override
	public void onBoardNotFound(int code, String message, String detail) {

	}

	@Override
	public void onBoardCreated(BoardItem3 board) {

	}

	@Override
	public void onBoardUpdated(BoardItem3 board) {

	}

	@Override
	public void onBoardDeleted(BoardItem3 board) {

	}

	@Override
	public void onBoardMoved(BoardItem3 board) {

	}

	@Override
	public void onBoardRenamed(BoardItem3 board, String message) {

	}

	@Override
	public void onBoardOpened(BoardItem3 board) {

	}

	@Override
	public void onBoardRequestSuccess() {

		
	}

	/**
	 * Failures such as this one are dropped here too. A subclass that has to show errors must
	 * override each failure callback it cares about, including onOpenBoardFailed and
	 * onBoardListFailed.
	 */
	@Override
	public void onBoardRequestFailed(int code, String errMsg) {

		
	}

	@Override
	public void onPageAdded(ContactItem item) {
		
	}

	@Override
	public void onPageUpdated(ContactItem item) {
		
	}

	@Override
	public void onPageRemoved(ContactItem item) {
		
	}

	@Override
	public void onPageSelected(ContactItem item) {
		
	}

	@Override
	public void onPageAddedToBoard(BoardItem3 meet, ContactItem item) {
		
		
	}

	@Override
	public void onPageMovedInBoard(BoardItem3 meet, ContactItem item) {
		
		
	}

	@Override
	public void onPageDeletedFromBoard(BoardItem3 meet, ContactItem item) {
		
		
	}

	@Override
	public void onOpenBoardFailed(int rc, String reason) {
		
	}

	@Override
	public void onBoardListFailed(int rc, String reason) {
		
	}

	@Override
	public void onRenameBoardFailed(int rc, String reason, String message) {
		
	}

	@Override
	public void onSelectPageFailed(int rc, String reason) {
		
	}

	@Override
	public void onShareBoardFailed(int rc, String reason) {
		
	}

}
