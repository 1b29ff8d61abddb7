/*
 * Declares the abstract contract for a store of boards (BoardItem3) sorted into groups
 * (ContactItem). Callers read groups, the boards in a group and the group of a board, and ask for
 * board, group, membership and search operations. Each operation returns an int whose meaning is
 * left to the implementation. Subclasses are also a UserPresenter built on a BinderSession and
 * receive request, feed and resource callbacks through the three interfaces the class implements.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

import java.util.List;
import java.util.Map;

public abstract class BinderStore extends UserPresenter implements RequestCallback, FeedParent, ResourceCallback {
	
	public BinderStore(BinderSession application) {
		super(application);
	}
	/**
	 * Registers the listener that implementations notify of board events; the contract does not
	 * say whether a second call replaces the first.
	 */
	public abstract void setListener(BoardEventListener listener) ;

	public abstract List<ContactItem> getGroups();

	/**
	 * Lists the boards in one group, while countItems gives their number without building the
	 * list.
	 */
	public abstract List<BoardItem3> getItems(ContactItem group) ;
	
	public abstract int countItems(ContactItem group);

	public abstract List<BoardItem3> getAllItems();
	
	public abstract ContactItem getGroupOf(BoardItem3 item) ;

	public abstract ContactItem getGroupById(long id);
	/**
	 * The two createBoard overloads differ only in the extra source string; createHiddenBoard is a
	 * separate entry point rather than a flag on them.
	 */
	public abstract int createBoard(String name);
	public abstract int createBoard(String name, String source) ;
	public abstract int createHiddenBoard(String name);

	public abstract int updateName(BoardItem3 board, String value);
	public abstract int uploadBoardCover(BoardItem3 board, String filename);
	public abstract int duplicateBoard(BoardItem3 board, String name);
	public abstract int deleteItem(BoardItem3 item);
	public abstract int acceptInvitation(BoardItem3 item);
	public abstract int declineInvitation(BoardItem3 item);
	/**
	 * The invite variants differ in whom they invite: emails and users, also teams, also unique
	 * ids to a board given by id, or unique ids keyed by category name.
	 */
	public abstract int inviteMembers(BoardItem3 item, BoardAccess access, List<String> emails, List<String> users, boolean ms, String msg);
	public abstract int inviteMembersAndTeams(BoardItem3 item, BoardAccess access, List<String> emails, List<String> users, List<BinderGroup> groups, boolean ms, String msg);
	/**
	 * Unlike the other invite variants, this one takes a board id string rather than a BoardItem3
	 * and ends with a notify flag instead of the ms flag.
	 */
	public abstract int inviteMembersToBoard(String boardId, BoardAccess access, List<String> emails, List<String> users, List<String> uniqueIds, String msg, boolean notify) ;
	/**
	 * The metadata map holds category names as keys and the unique ids to invite under each name
	 * as values.
	 */
	public abstract int inviteMembersToCategories(BoardItem3 item, BoardAccess access,Map<String, List<String>> metadata, String msg, boolean ms) ;
	public abstract int createCategory(String name);
	public abstract int renameGroup(ContactItem group, String name);

	public abstract int deleteGroup(ContactItem group);
	/**
	 * Moves a board into the given group, which getGroupOf should then report for it.
	 */
	public abstract int moveItem(BoardItem3 item, ContactItem contact);
	
	public abstract int searchBoards(String query, int page, int limit) ;
	/**
	 * Kept apart from deleteItem, so implementations can treat purging and deleting as different
	 * requests.
	 */
	public abstract int purgeItem(BoardItem3 item);
	public abstract int joinBoard(String boardId);
	public abstract int leaveBoard(String boardId);
}
