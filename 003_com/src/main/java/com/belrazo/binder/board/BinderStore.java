package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;

import java.util.List;
import java.util.Map;

/**
 * Abstract store of groups and board items that also receives request, model and resource
 * callbacks. Subclasses supply the storage and the int results.
 */
public abstract class BinderStore extends UserPresenter implements RequestCallback, FeedParent, ResourceCallback {
	
	public BinderStore(BinderSession application) {
		super(application);
	}
	public abstract void setListener(BoardEventListener listener) ;

	public abstract List<ContactItem> getGroups();

	public abstract List<BoardItem3> getItems(ContactItem group) ;
	
	public abstract int countItems(ContactItem group);

	public abstract List<BoardItem3> getAllItems();
	
	public abstract ContactItem getGroupOf(BoardItem3 item) ;

	public abstract ContactItem getGroupById(long id);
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
	 * The add variants differ in what accompanies the item: users and emails, team previews, a
	 * path chain with a tag, or metadata with an action.
	 */
	public abstract int addItem(BoardItem3 previous, BoardAccess item, List<String> users, List<String> emails, boolean pending, String parentId);
	public abstract int addItemWithPreviews(BoardItem3 previous, BoardAccess item, List<String> simpleUserList, List<String> simpleEmailList, List<BinderGroup> teams, boolean pending, String parentId);
	public abstract int addItemByPath(String path, BoardAccess item, List<String> simpleUserList, List<String> simpleEmailList, List<String> parentChain, String tag, boolean pending) ;
	public abstract int addItemWithMetadata(BoardItem3 previous, BoardAccess item,Map<String, List<String>> metadata, String action, boolean pending) ;
	public abstract int createCategory(String name);
	public abstract int renameGroup(ContactItem group, String name);

	public abstract int deleteGroup(ContactItem group);
	public abstract int moveItem(BoardItem3 item, ContactItem contact);
	
	public abstract int searchBoards(String query, int page, int limit) ;
	public abstract int purgeItem(BoardItem3 item);
	public abstract int joinBoard(String boardId);
	public abstract int leaveBoard(String boardId);
}
