package com.belrazo.binder;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.BoardStatusType;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.UserInfo;

import java.util.List;
import java.util.Vector;

/**
 * Each method puts one BoardInfo7, AccountInfo or user (BoardInfo5) in an AccountInfo request object and hands it to the session's
 * request sender under a fixed RequestType. Every method first checks the login state and returns
 * 10102 without sending anything when the session is not logged in. Otherwise it returns whatever
 * sendRequest returns. The UserState read at the top is used only for the error log.
 */
public class BoardRequestSender extends BoardRequests {
	/**
	 * Shared by all instances; each rejected call logs the UserState at error level.
	 */
	private final static TagLogger log = TagLogger.forClass(BoardRequestSender.class);
	
	/**
	 * The session field read by every method is inherited from BoardRequests and set through this
	 * call, so it must be non-null before any request method runs.
	 */
	public BoardRequestSender(BinderSession session) {
		super(session);
	}
	
	public int updateBoard(BoardInfo7 newboard) {
		UserState ust = session.getUserState();
		// Every public method either repeats this guard or delegates to one that does, so no path
		// reaches getRequestSender while logged out.
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// A fresh builder per call, so nothing carries over from one request to the next; the
		// board is the only field set.
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newboard);
		// A null status list means no extra hints are attached to the request.
		return session.getRequestSender()
				.sendRequest(RequestType.BOARD_REQUEST_UPDATE_BOARD, boardb.build(), null);
	}

	public int createPage(BoardInfo7 newpage) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newpage);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_PAGE, boardb.build(), null);
	}

	public int updatePage(BoardInfo7 newpage) {
		// Shares its guard and request type with updatePageWithList; only the status list is fixed
		// to null.
		return updatePageWithList(newpage, null);
	}

	public int updatePageWithList(BoardInfo7 newpage, List<BoardStatus> changed) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newpage);
		// The caller's list is passed straight through without being read here, so both null and
		// empty reach sendRequest as given.
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_PAGE, boardb.build(), changed);
	}

	/**
	 * Takes its status list from the caller, unlike createPage and updateBoard, which always send
	 * null.
	 */
	public int deletePage(BoardInfo7 newpage, List<BoardStatus> changed) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newpage);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_PAGE, boardb.build(), changed);
	}

	/**
	 * No overload of createPageElement omits silentMode, so callers always choose it.
	 */
	public int createPageElement(BoardInfo7 newelement, List<BoardStatus> changed, boolean silentMode) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newelement);
		// The four-argument sendRequest also carries silentMode; its effect is decided by the
		// request sender, not here.
		return session.getRequestSender()
				.sendRequest(RequestType.BOARD_REQUEST_CREATE_PAGE_ELEMENT, boardb.build(), changed, silentMode);
	}

	public int uploadPageElement(BoardInfo7 newelement, List<BoardStatus> changed) {
		// Forwards silentMode=false to updatePageElementWithFlag, so this request goes out as
		// BOARD_REQUEST_UPDATE_PAGE_ELEMENT, not under the upload type used by the three-argument
		// overload below.
		return updatePageElementWithFlag(newelement, changed, false);
	}

	/**
	 * silentMode is forwarded unchanged; the two-argument uploadPageElement reaches this method
	 * with false.
	 */
	public int updatePageElementWithFlag(BoardInfo7 newelement, List<BoardStatus> changed, boolean silentMode) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newelement);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_PAGE_ELEMENT, boardb.build(),
				changed, silentMode);
	}

	public int deletePageElement(BoardInfo7 newelement) {
		return deletePageElementWithList(newelement, null);
	}

	/**
	 * Sends the caller's list under the delete-element type through the three-argument
	 * sendRequest, so no silentMode is forwarded.
	 */
	public int deletePageElementWithList(BoardInfo7 newelement, List<BoardStatus> changed) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newelement);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_PAGE_ELEMENT, boardb.build(),
				changed);
	}

	/**
	 * Overload resolution picks this method only when a boolean is given as the third argument; it
	 * sends BOARD_REQUEST_UPLOAD_PAGE_ELEMENT with the caller's silentMode.
	 */
	public int uploadPageElement(BoardInfo7 newelement, List<BoardStatus> changed, boolean silentMode) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newelement);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_PAGE_ELEMENT, boardb.build(),
				changed, silentMode);
	}

	/**
	 * The three page-group methods that follow differ only in request type; none attaches a status
	 * list.
	 */
	public int createPageGroup(BoardInfo7 newBoard) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newBoard);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_PAGE_GROUP, boardb.build(), null);
	}

	public int updatePageGroup(BoardInfo7 newBoard) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newBoard);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_PAGE_GROUP, boardb.build(), null);
	}

	public int deletePageGroup(BoardInfo7 newBoard) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newBoard);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP, boardb.build(), null);
	}

	public int deletePageGroupSilently(BoardInfo7 newBoard) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// A single SUPPRESS_FEED entry is the only difference from deletePageGroup: the request
		// type and board payload are the same.
		List<BoardStatus> changed = new Vector<BoardStatus>();
		BoardStatus.Builder statusb = BoardStatus.newBuilder();
		statusb.setType(BoardStatusType.BOARD_REQUEST_SUPPRESS_FEED);
		changed.add(statusb.build());
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(newBoard);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP, boardb.build(), changed);
	}

	/**
	 * Page-comment update and delete send no list, whereas the page-comment upload and create
	 * methods further down can add PUSH_NOTIFICATION_OFF.
	 */
	public int updatePageComment(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_PAGE_COMMENT, boardb.build(),
				null);
	}

	public int deletePageComment(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT, boardb.build(),
				null);
	}

	/**
	 * Overloaded with updateUserName(BoardInfo5); the compiler picks by the argument's static
	 * type, so a bare null argument does not compile.
	 */
	public int updateUserName(AccountInfo user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		// mergeFrom copies every set field of the caller's AccountInfo into the new builder, so
		// whatever the caller filled in travels with the request; the caller's message itself is
		// left as it was.
		boardb.mergeFrom(user);
		return session.getRequestSender().sendRequest(RequestType.USER_REQUEST_UPDATE_NAME, boardb.build(), null);
	}

	public int updateUserPhone(AccountInfo user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.mergeFrom(user);
		return session.getRequestSender().sendRequest(RequestType.USER_REQUEST_UPDATE_PHONE, boardb.build(), null);
	}

	/**
	 * updateUserPictures and uploadUserProfilePictures copy the same AccountInfo and differ only
	 * in request type.
	 */
	public int updateUserPictures(AccountInfo user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.mergeFrom(user);
		return session.getRequestSender().sendRequest(RequestType.USER_REQUEST_UPDATE_PICTURES, boardb.build(), null);
	}

	public int uploadUserProfilePictures(AccountInfo user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.mergeFrom(user);
		return session.getRequestSender()
				.sendRequest(RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES, boardb.build(), null);
	}

	/**
	 * This form sends whatever the caller put in the AccountInfo, while the BoardInfo5 overload
	 * sets only info and user.
	 */
	public int updateUserBoard(AccountInfo user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.mergeFrom(user);
		return session.getRequestSender().sendRequest(RequestType.USER_REQUEST_UPDATE_USER_BOARD, boardb.build(), null);
	}

	public int createComment(BoardInfo7 comment, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		List<BoardStatus> changed = null;
		// With selectedUserOnly false the list stays null rather than empty, so no hints are sent;
		// with true it holds exactly one PUSH_NOTIFICATION_OFF entry.
		if (selectedUserOnly) {
			changed = new Vector<BoardStatus>();
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_COMMENT, boardb.build(), changed);
	}

	/**
	 * Same list rule as createComment, under the upload-comment type.
	 */
	public int uploadComment(BoardInfo7 comment, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		List<BoardStatus> changed = null;
		if (selectedUserOnly) {
			changed = new Vector<BoardStatus>();
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_COMMENT, boardb.build(), changed);
	}

	public int deleteComment(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		// The only call in this class that uses the two-argument sendRequest, which takes no
		// status list.
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_COMMENT, boardb.build());
	}

	/**
	 * The push entry is the only possible hint here; uploadNamedResource and uploadCoverResource
	 * share this request type and can add a RESOURCE_TYPE entry.
	 */
	public int uploadResource(BoardInfo7 resource, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		List<BoardStatus> changed = null;
		if (selectedUserOnly) {
			changed = new Vector<BoardStatus>();
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(resource);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, boardb.build(), changed);
	}

	public int uploadNamedResource(BoardInfo7 resource, String filename, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// Unlike uploadResource, the list is created up front, so with no flag and no name an
		// empty list, not null, is sent.
		List<BoardStatus> changed = new Vector<BoardStatus>();
		if (selectedUserOnly) {
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		// Example: selectedUserOnly=true and filename "report.pdf" give [PUSH_NOTIFICATION_OFF,
		// RESOURCE_TYPE "report.pdf"]; a name that StringUtils.isNotEmpty rejects adds nothing,
		// leaving at most the push entry.
		if (StringUtils.isNotEmpty(filename)) {
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE);
			statusb.setMessage(filename);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(resource);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, boardb.build(), changed);
	}

	public int uploadCoverResource(BoardInfo7 resource, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		List<BoardStatus> changed = new Vector<BoardStatus>();
		if (selectedUserOnly) {
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		// The RESOURCE_TYPE entry with message "cover" is always appended after the optional push
		// entry, so the list holds one or two entries and is never empty.
		BoardStatus.Builder statusb = BoardStatus.newBuilder();
		statusb.setType(BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE);
		statusb.setMessage("cover");
		changed.add(statusb.build());
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(resource);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, boardb.build(), changed);
	}

	public int deleteResource(BoardInfo7 resource, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// The list is always allocated, so with selectedUserOnly false an empty list is sent.
		List<BoardStatus> changed = new Vector<BoardStatus>();
		if (selectedUserOnly) {
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(resource);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_RESOURCE, boardb.build(), changed);
	}

	public int uploadPageComment(BoardInfo7 comment, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// Null list when selectedUserOnly is false, as in createComment.
		List<BoardStatus> changed = null;
		if (selectedUserOnly) {
			changed = new Vector<BoardStatus>();
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT, boardb.build(),
				changed);
	}

	public int createPageComment(BoardInfo7 comment, boolean selectedUserOnly) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		List<BoardStatus> changed = null;
		if (selectedUserOnly) {
			changed = new Vector<BoardStatus>();
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT, boardb.build(),
				changed);
	}

	public int createTodo(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_TODO, boardb.build(), null);
	}

	public int deleteTodo(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_DELETE_TODO, boardb.build(), null);
	}

	public int updateTodo(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO, boardb.build(), null);
	}

	/**
	 * Reminder and due-date changes each have their own request type instead of going through
	 * updateTodo.
	 */
	public int updateTodoReminder(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO_REMINDER, boardb.build(),
				null);
	}

	public int setTodoDueDate(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_SET_TODO_DUE_DATE, boardb.build(), null);
	}

	public int createTodoComment(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT, boardb.build(), null);
	}

	public int setTodoAssignee(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_SET_TODO_ASSIGNEE, boardb.build(), null);
	}

	public int setTodoCompleted(BoardInfo7 comment) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(comment);
		return session.getRequestSender()
				.sendRequest(RequestType.BOARD_REQUEST_SET_TODO_COMPLETED, boardb.build(), null);
	}

	public int updateTodoAttachment(BoardInfo7 todo) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(todo);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT, boardb.build(),
				null);
	}

	public int uploadPage(BoardInfo7 content, String pageid, boolean pushOff) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// Example: pushOff=true and pageid "p1" give [PUSH_NOTIFICATION_OFF, CREATE_NEW_FILE
		// "p1"]; pushOff=false gives only the CREATE_NEW_FILE entry. pageid must not be null,
		// since protobuf string setters reject null with NullPointerException.
		List<BoardStatus> changed = new Vector<BoardStatus>();
		if (pushOff) {
			BoardStatus.Builder statusb = BoardStatus.newBuilder();
			statusb.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
			changed.add(statusb.build());
		}
		BoardStatus.Builder statusb = BoardStatus.newBuilder();
		statusb.setType(BoardStatusType.BOARD_REQUEST_CREATE_NEW_FILE);
		statusb.setMessage(pageid);
		changed.add(statusb.build());
		AccountInfo.Builder boardb = AccountInfo.newBuilder();
		boardb.setBoard(content);
		return session.getRequestSender().sendRequest(RequestType.BOARD_REQUEST_UPLOAD_PAGE, boardb.build(), changed);
	}

	/**
	 * These BoardInfo5 overloads share sendUserRequest, which builds the AccountInfo itself
	 * instead of copying one from the caller.
	 */
	public int updateUserName(BoardInfo5 user) {
		return sendUserRequest(RequestType.USER_REQUEST_UPDATE_NAME, user);
	}

	public int updateUserPhone(BoardInfo5 user) {
		return sendUserRequest(RequestType.USER_REQUEST_UPDATE_PHONE, user);
	}

	/**
	 * The user carries local picture paths, so the request takes the upload path.
	 */
	public int updateUserPicture(BoardInfo5 user) {
		return sendUserRequest(RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES, user);
	}

	public int clearUserPicture(BoardInfo5 user) {
		// Uses the update-pictures type rather than the upload type that updateUserPicture uses;
		// both send the same wrapped user.
		return sendUserRequest(RequestType.USER_REQUEST_UPDATE_PICTURES, user);
	}

	/**
	 * The user's board entries (hidden, marked) carried in the user's member list.
	 */
	public int updateUserBoard(BoardInfo5 user) {
		return sendUserRequest(RequestType.USER_REQUEST_UPDATE_USER_BOARD, user);
	}

	/**
	 * The user requests are keyed by the user id (AccountInfo.user), the key of the user's queue.
	 */
	private int sendUserRequest(RequestType type, BoardInfo5 user) {
		UserState ust = session.getUserState();
		if (!session.isLoggedIn()) {
			log.error("user state=" + ust);
			return 10102;
		}
		// The user record goes in as info and its id is copied again into the user field, so both
		// carry the same id; user must be non-null, since getId is called on it.
		AccountInfo.Builder userb = AccountInfo.newBuilder();
		userb.setInfo(user);
		userb.setUser(UserInfo.newBuilder().setId(user.getId()));
		return session.getRequestSender().sendRequest(type, userb.build(), null);
	}
}
