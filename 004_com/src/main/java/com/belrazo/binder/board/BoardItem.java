package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.board.BoardTypes.BoardRole;
import com.belrazo.binder.board.BoardTypes.BoardStatus;
import com.belrazo.binder.board.BoardTypes.SessionType;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.model.AssigneeMessage;
import com.belrazo.protocol.model.CommentMessage;
import com.belrazo.protocol.model.DownloadCallback;
import com.belrazo.protocol.model.FeedMessage;
import com.belrazo.protocol.model.KeyValueMessage;
import com.belrazo.protocol.model.MemberMessage;
import com.belrazo.protocol.model.MemberRole;
import com.belrazo.protocol.model.PageCallback;
import com.belrazo.protocol.model.RequestMessage;
import com.belrazo.protocol.model.ResourceMessage;
import com.belrazo.protocol.model.ResultCode;
import com.belrazo.protocol.model.SessionStatus;
import com.belrazo.protocol.model.TodoUpdate;
import com.belrazo.protocol.model.UserBoard;
import com.belrazo.protocol.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class wraps the protocol buffer of board data structure.
 */
public class BoardItem implements ResponseCallback {
	private static final Logger2 LOG = Logger2.getLogger(BoardItem.class);

	private BinderClient session = null;

	private Object lock = null;

	private UserBoard board;

	private UrlResolver urlResolver;

	private OperationListener listener = null;

	private boolean resolveFailed;

	private boolean loaded = false;

	public BoardItem(BinderClient session) {
		this.session = session;
	}

	public void setUrlResolver(UrlResolver resolver) {
		this.urlResolver = resolver;
	}

	public void setBoard(UserBoard board) {
		this.board = board;
	}

	/**
	 * Build the board from the board data and mark it as loaded.
	 * 
	 * @param data
	 */
	public void setBoardFromProto(RequestMessage data) {
		// Set before the board is built. Items filled only through setBoard stay unloaded, so
		// canShowInList never shows them.
		loaded = true;
		UserBoard.Builder builder = UserBoard.newBuilder();
		builder.setBoard(data);
		this.board = builder.build();
	}

	/**
	 * 
	 * @return
	 */
	public UserBoard getBoard() {
		return board;
	}

	/**
	 * 
	 * @return
	 */
	public long getSequence() {
		long ret = 0;
		if (null != board) {
			ret = board.getSequence();
		}
		return ret;
	}

	/**
	 * Get the board creation time
	 * 
	 * @return
	 */
	public long getCreatedTime() {
		long ret = 0;
		if (null != board) {
			ret = board.getCreatedTime();
		}
		return ret;
	}

	/**
	 * Get the board status.
	 * 
	 * @return
	 */
	public BoardStatus getStatus() {
		BoardStatus ret = null;
		if ((null != board) && (board.hasStatus())) {
			// Maps the protocol enum to BoardStatus by constant name, so both enums must keep
			// matching names. valueOf throws on a name with no match.
			ret = BoardStatus.valueOf(board.getStatus().name());
		}
		return ret;
	}

	/**
	 * Get the access level of the current member
	 * 
	 * @return
	 */
	public BoardRole getAccessLevel() {
		// No session, no board data, or an empty member list all mean no access, and nothing is
		// logged.
		if ((null == session) || (null == board) || (false == board.hasBoard()) || (0 == board.getBoard().getMembersCount())) {
			return BoardRole.BOARD_NO_ACCESS;
		}
		// loop member list to find the access level of this member
		List<MemberMessage> list = board.getBoard().getMembersList();

		// Deleted members and entries without a user are skipped. The first live member whose user
		// id equals the session's unique id decides the role, mapped by name like the status.
		for (MemberMessage member : list) {
			if (member.getIsDeleted()) {
				continue;
			}
			if (!member.hasUser()) {
				continue;
			}
			// check the user id
			if (member.getUser().hasId() && member.getUser().getId().equals(session.getSession().getUniqueID())) {
				return BoardRole.valueOf(member.getRole().name());
			}
		}

		// Reached only when members exist but none is a live entry for this user.
		LOG.warn("user not in member list, user=" + session.getSession().getUniqueID() + ", board="
				+ board.getBoard().getId());
		return BoardRole.BOARD_NO_ACCESS;
	}

	/**
	 * Check whether current user is board member.
	 * 
	 * @return true if current user is board member.
	 */
	public boolean isUserMember() {
		// This matches the contact id against the session's user id and does not skip deleted
		// members, unlike isCurrentUserMember.
		String user_id = session.getSession().getUserId();
		if (StringUtils.isEmpty(user_id)) {
			return false;
		}

		if (board != null && board.getBoard() != null && board.getBoard().getMembersCount() > 0) {
			for (MemberMessage member : board.getBoard().getMembersList()) {
				if (member.getContact() != null && member.getContact().getId().equals(user_id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the ID of the board. There is one and only one ID for each board regardless the number of
	 * the members.
	 * 
	 * @return
	 */
	public String getBoardId() {
		String ret = null;
		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getId();
		}
		return ret;
	}

	/**
	 * Get the name of the board.
	 * 
	 * @return
	 */
	public String getBoardName() {
		// A name held by the keep-alive timer for this board id takes precedence over the name in
		// the board data.
		String ret = getBoardId();
		if (StringUtils.isNotEmpty(ret)) {
			String name = session.getKeepAliveTimer().getBoardName(ret);
			if (StringUtils.isNotEmpty(name)) {
				return name;
			}
		}

		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getName();
		}

		return ret;
	}

	public String getThumbnailUrl() {
		// check new thumbnail
		String newThumbUrl = session.getKeepAliveTimer().getThumbnailUrl(getBoardId());
		if ((null != board) && (board.hasBoard())) {
			RequestMessage requestMessage = board.getBoard();
			// The thumbnail is the resource whose sequence equals the board's thumbnail sequence.
			// With no such resource the result is null, even if the timer has a URL.
			ResourceMessage feed = SyncMerger.findResource(requestMessage.getResourcesList(), requestMessage.getThumbnailSequence());
			if (feed != null) {
				if (!feed.hasUrl() || feed.getUrl().length() == 0) {
					return newThumbUrl;
				}

				if (null == urlResolver) {
					// no resolver, resolve through the client
					if (this.session != null) {
						return session.getPresenceManager().resolveUrl(feed.getUrl());
					}
					return null;
				} else {
					// set tag
					String tag = "";
					String rid = "";
					if (board.hasSequence()) {
						// For example, board sequence 12 and resource sequence 5 give
						// "/user/board/12/5". Without a board sequence, the board id takes its
						// place.
						rid = "/user/board/" + board.getSequence() + "/" + feed.getSequence();
					} else {
						rid = "/board/" + requestMessage.getId() + "/" + feed.getSequence();
					}

					// let me resolve it
					String url = urlResolver.resolve(feed.getUrl(), rid, this);
					// A null result sets resolveFailed, which stays set until resetResolveFailed
					// clears it.
					if (null == url) {
						this.resolveFailed = true;
					}
					return StringUtils.isNotEmpty(newThumbUrl) ? newThumbUrl : url;
				}
			}
		}

		return null;
	}

	/**
	 * Get the owner of the board.
	 * 
	 * @return
	 */
	public BoardMember getOwner() {
		BoardMember owner = null;

		if ((null != board) && (board.hasBoard()) && (0 != board.getBoard().getMembersCount())) {
			RequestMessage data = board.getBoard();
			for (MemberMessage member : data.getMembersList()) {
				if (member.getIsDeleted()) {
					continue;
				}
				// The first live member with the owner role is returned. Returns null when there
				// is none.
				if (member.getRole() == MemberRole.BOARD_OWNER) {
					owner = new BoardMember(session);
					owner.setContext(this.urlResolver, this);
					owner.setMember(member, data.getId());
					break;
				}
			}
		}

		return owner;
	}

	/**
	 * Check whether current user is board owner.
	 * 
	 * @return true if current user is board owner.
	 */
	public boolean isOwner() {
		if (board == null || !board.hasBoard()) {
			return false;
		}

		for (MemberMessage member : board.getBoard().getMembersList()) {
			if (member.getIsDeleted()) {
				continue;
			}
			if (!member.hasUser()) {
				continue;
			}
			if (member.hasUser() && member.getUser().hasId()) {
				if (session != null) {
					LOG.debug("user id=" + member.getUser().getId() + ", type=" + member.getUser().getType() + ", name="
							+ member.getUser().getName() + ", currentUserId=" + session.getSession().getUniqueID());

					// Only the first live owner with a user id is checked. The answer is whether
					// that owner is the current user.
					if (member.getRole() == MemberRole.BOARD_OWNER) {
						return member.getUser().getId().equals(session.getSession().getUniqueID()) ? true : false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check whether current user is board member.
	 * 
	 * @return true if current user is board member.
	 */
	public boolean isCurrentUserMember() {
		if (board == null || !board.hasBoard()) {
			return false;
		}

		String user_id = session.getSession().getUniqueID();
		if (StringUtils.isEmpty(user_id)) {
			return false;
		}

		for (MemberMessage member : board.getBoard().getMembersList()) {
			if (member.getIsDeleted()) {
				continue;
			}
			if (!member.hasUser()) {
				continue;
			}
			if (member.hasUser() && member.getUser().hasId()) {
				if (session != null) {
					LOG.debug("user id=" + member.getUser().getId() + ", type=" + member.getUser().getType() + ", name="
							+ member.getUser().getName() + ", currentUserId=" + session.getSession().getUniqueID());

					if (member.getUser().getId().equals(user_id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check whether current user can edit this board or not.
	 * 
	 * @return true if current user can edit this board.
	 */
	public boolean canEdit() {
		// Owners can edit even when their role does not map to read-write.
		return isOwner() || getAccessLevel() == BoardRole.BOARD_READ_WRITE;
	}

	/**
	 * Get the number of the messages in the board.
	 * 
	 * @return
	 */
	public long getMessageCount() {
		long ret = 0;
		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getTotalMessages();
		}
		return ret;
	}

	/**
	 * Get the number of files in the board.
	 * 
	 * @return
	 */
	public long getFileCount() {
		long ret = 0;
		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getTotalFiles();
		}
		return ret;
	}

	/**
	 * Get the number of the notes in the board.
	 * 
	 * @return
	 */
	public long getNoteCount() {
		long ret = 0;
		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getTotalNotes();
		}
		return ret;
	}

	/**
	 * Get the total disk size all the files in the board.
	 * 
	 * @return
	 */
	public long getTotalSize() {
		long ret = 0;
		if ((null != board) && (board.hasBoard())) {
			ret = board.getBoard().getTotalSize();
		}
		return ret;
	}

	/**
	 * Get the list of the board members.
	 * 
	 * @return
	 */
	public List<BoardMember> getMembers() {
		List<BoardMember> list = null;
		if ((null != board) && (board.hasBoard()) && (0 != board.getBoard().getMembersCount())) {
			// Returns null, not an empty list, when there are no members. Deleted members are left
			// out, so the list can still be empty.
			list = new Vector<BoardMember>();
			RequestMessage data = board.getBoard();
			for (MemberMessage member : data.getMembersList()) {
				if (member.getIsDeleted()) {
					continue;
				}
				BoardMember item = new BoardMember(session);
				item.setContext(this.urlResolver, this);
				item.setMember(member, data.getId());
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Get the current member
	 * 
	 * @return
	 */
	public BoardMember getCurrentMember() {
		if ((null == board) || (!board.hasBoard()) || (0 == board.getBoard().getMembersCount())) {
			return null;
		}

		RequestMessage data = board.getBoard();
		for (MemberMessage member : data.getMembersList()) {
			if (member.getIsDeleted()) {
				continue;
			}
			if (member.getUser().getId().equals(session.getSession().getUniqueID())) {
				BoardMember item = new BoardMember(session);
				item.setContext(this.urlResolver, this);
				item.setMember(member, data.getId());
				return item;
			}
		}

		return null;
	}

	/**
	 * Reset the resolved flag
	 */
	public void resetResolveFailed() {
		this.resolveFailed = false;
	}

	/**
	 * Get the sort order of the board
	 * 
	 * @return
	 */
	public float getSortOrder() {
		if (board == null) {
			return 0.0f;
		}

		if (board.hasOrder()) {
			return Float.valueOf(board.getOrder());
		} else {
			// Without an explicit order, the board sequence is the sort key; for example, sequence
			// 42 sorts as 42.0.
			return board.getSequence();
		}
	}

	/**
	 * Get the last modified data of the board.
	 * 
	 * @return
	 */
	public long getLastModified() {
		return BoardUtils.getLastModified(session, this);
	}

	/**
	 * Compare to others
	 * 
	 * @param other
	 * @return if return value < 0, "this" item should be ahead of the "other". If return value ==
	 *         0, "this" equals to "other". if return value > 0, "other" item should be ahead of
	 *         "this".
	 *
	 */
	public int compareTo(BoardItem other) {
		if (other == null) {
			// A null other always gives 1.
			return 1;
		}

		if (getSortOrder() < other.getSortOrder()) {
			return -1;
		} else if (getSortOrder() > other.getSortOrder()) {
			return 1;
		}

		// Equal sort orders fall back to a case-insensitive name comparison.
		return compareByName(other);
	}

	/**
	 * Comapare by board name
	 * 
	 * @param other
	 * @return
	 */
	public int compareByName(BoardItem other) {
		// A nameless item always gives -1, checked before other is looked at.
		if (getBoardName() == null)
			return -1;
		if (other == null || other.getBoardName() == null)
			return 1;

		return getBoardName().compareToIgnoreCase(other.getBoardName());
	}

	/**
	 * Check whether it's the same board
	 * 
	 * @param other
	 * @return
	 */
	public boolean isSameBoard(BoardItem other) {
		if (other == null) {
			return false;
		}

		// Items with empty or missing ids are never the same board, even when both ids are empty.
		if (StringUtils.isEmpty(this.getBoardId()) || StringUtils.isEmpty(other.getBoardId())) {
			return false;
		}

		return this.getBoardId().equals(other.getBoardId());
	}

	/**
	 * Get T/F whether board is fully loaded or not.
	 * 
	 * @return true if board is fully loaded.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Check whether the board is archived
	 * 
	 * @return
	 */
	public boolean isArchived() {
		if ((null == board) || (!board.hasBoard())) {
			return false;
		}
		return board.getBoard().getIsArchived();
	}

	/**
	 * Check whether the board is recording
	 * 
	 * @return
	 */
	public boolean isRecording() {
		if ((null == board) || (!board.hasBoard())) {
			return false;
		}

		return board.getBoard().getIsRecording();
	}

	/**
	 * Get the id of the first page
	 * 
	 * @return
	 */
	public long getFirstPageId() {
		if ((null == board) || (!board.hasBoard()) || (0 >= board.getBoard().getFeedsCount())) {
			return 0;
		}

		// The first feed is the first page, and its sequence is the page id. 0 means there are no
		// feeds.
		return board.getBoard().getFeeds(0).getSequence();
	}

	/**
	 * Merge the board
	 * 
	 * @return
	 */
	public FeedItem buildMergedPage() {
		// Builds a copy of the first feed whose embedded board lists are rebuilt from the board's
		// own entries where they match. Returns null when there are no feeds.
		if ((null == board) || (!board.hasBoard()) || (0 >= board.getBoard().getFeedsCount())) {
			return null;
		}

		// get the the first feed json
		FeedMessage feed = board.getBoard().getFeeds(0);

		// build the merged feed
		FeedMessage.Builder newFeedBuilder = FeedMessage.newBuilder();
		newFeedBuilder.mergeFrom(feed);

		// fetch owner
		if ((null != feed.getActor()) && (feed.getActor().hasId()) && (0 < board.getBoard().getMembersCount())) {
			for (MemberMessage member : board.getBoard().getMembersList()) {
				if (member.getUser().getId().equals(feed.getActor().getId())) {
					// copy
					newFeedBuilder.setActor(member.getUser());
					break;
				}
			}
		}

		// 2. merge board
		RequestMessage.RequestMessageBuilder boardBuilder = RequestMessage.newBuilder();
		// Starts from the whole board, then empties the list fields so only entries named by the
		// feed come back, in feed order.
		boardBuilder.mergeFrom(board.getBoard());

		String boardId = this.getBoardId();
		if (boardId != null && boardId.length() > 0) {
			boardBuilder.setId(boardId);
		}
		// clear all, then concat incrementally
		{
			boardBuilder.clearComments();
			boardBuilder.clearAssignees();
			boardBuilder.clearResources();
			boardBuilder.clearMembers();
			boardBuilder.clearTodos();
		}

		// O(n^2) lookup of the feed members in the board members
		for (int i = 0; i < feed.getBoard().getMembersCount(); i++) {
			MemberMessage feedMember = feed.getBoard().getMembers(i);
			// Feed members that already hold user or contact data are left out of the merged
			// member list, not copied.
			if (feedMember.hasUser() || feedMember.hasContact()) {
				// user or contact info, skip
				continue;
			}
			// Members match by sequence only. A feed member with no board match is kept as it
			// stands.
			MemberMessage boardMember = SyncMerger.findMember(board.getBoard().getMembersList(), feedMember.getSequence());
			if (null == boardMember) {
				boardBuilder.addMember(feedMember);
			} else {
				boardBuilder.addMember(boardMember);
			}
		}

		for (int i = 0; i < feed.getBoard().getCommentsCount(); i++) {
			CommentMessage fcm = feed.getBoard().getComments(i);
			boolean found = false;
			for (CommentMessage bcm : board.getBoard().getCommentsList()) {
				if ((fcm.hasSequence() && (bcm.getSequence() == fcm.getSequence()))
						|| (fcm.hasClientUuid() && bcm.getClientUuid().equals(fcm.getClientUuid()))) {
					boardBuilder.addComment(bcm);
					found = true;
					break;
				}
			}
			if (!found) {
				boardBuilder.addComment(fcm);
			}
		}

		for (int i = 0; i < feed.getBoard().getAssigneesCount(); i++) {
			AssigneeMessage fam = feed.getBoard().getAssignees(i);
			boolean found = false;
			for (AssigneeMessage bam : board.getBoard().getAssigneesList()) {
				if ((fam.hasSequence() && (bam.getSequence() == fam.getSequence()))
						|| (fam.hasClientUuid() && (bam.getClientUuid().equals(fam.getClientUuid())))) {
					boardBuilder.addAssignee(bam);
					found = true;
					break;
				}
			}
			if (!found) {
				boardBuilder.addAssignee(fam);
			}
		}

		for (int i = 0; i < feed.getBoard().getResourcesCount(); i++) {
			ResourceMessage ffi = feed.getBoard().getResources(i);
			boolean found = false;
			for (ResourceMessage bfi : board.getBoard().getResourcesList()) {
				if ((ffi.hasSequence() && (bfi.getSequence() == ffi.getSequence()))
						|| (ffi.hasClientUuid() && (bfi.getClientUuid().equals(ffi.getClientUuid())))) {
					boardBuilder.addResource(bfi);
					found = true;
					break;
				}
			}
			if (!found) {
				boardBuilder.addResource(ffi);
			}
		}

		for (int i = 0; i < feed.getBoard().getTodosCount(); i++) {
			TodoUpdate fti = feed.getBoard().getTodos(i);
			boolean found = false;
			for (TodoUpdate bti : board.getBoard().getTodosList()) {
				if ((fti.hasSequence() && (bti.getSequence() == fti.getSequence()))
						|| (fti.hasClientUuid() && (bti.getClientUuid().equals(fti.getClientUuid())))) {
					boardBuilder.addTodo(bti);
					found = true;
					break;
				}
			}
			if (!found) {
				boardBuilder.addTodo(fti);
			}
		}

		newFeedBuilder.setBoard(boardBuilder.build());

		// return the new page
		FeedItem mergedPage = new FeedItem(session);
		// The merged page is built without a callback.
		mergedPage.setCallback((FeedCallback) null);
		mergedPage.setFeed(newFeedBuilder.build());
		return mergedPage;
	}

	public boolean hasCurrentUserPermission() {
		if (board != null && board.hasBoard() && board.getBoard().getMembersList() != null) {
			for (MemberMessage member : board.getBoard().getMembersList()) {
				if (member.getIsDeleted()) {
					continue;
				}
				if (member.getUser().getId().equals(session.getSession().getUniqueID())) {
					return member.getHasPermission();
				}
			}
		}
		return false;
	}

	/**
	 * @return the count of unread message in the board
	 */
	public int getNotificationCount() {
		String boardId = getBoardId();
		// While the keep-alive timer marks the board as updating, the unread count reads as 0.
		if (StringUtils.isNotEmpty(boardId) && session.getKeepAliveTimer().isUpdating(boardId)) {
			return 0;
		}

		if (board != null && board.hasUnreadCount()) {
			// The unread count is narrowed from long to int.
			return (int) board.getUnreadCount();
		}

		return 0;
	}

	/**
	 * @return true if the board is read only, false otherwise
	 */
	public boolean isReadOnly() {
		if (board != null && board.hasBoard()) {
			if (isActiveSessionData(board.getBoard())) {
				return board.getBoard().getIsReadOnly() || (board.getBoard().getSessionsCount() > 0 && board.getBoard().getSessions(0).getIsDeleted());
			} else {
				return board.getBoard().getIsReadOnly();
			}
		}
		// Without board data the board counts as read-only.
		return true;
	}

	/**
	 * check whether the board is session activited or not
	 * 
	 * @param board
	 * @return
	 */
	public static boolean isActiveSession(UserBoard board) {
		if (board == null) {
			return false;
		}

		return isActiveSessionData(board.getBoard());
	}

	/**
	 * check whether the board is activited or not
	 * 
	 * @param board
	 * @return
	 */
	public static boolean isActiveSessionData(RequestMessage board) {
		if (null == board) {
			return false;
		}

		// active session should not be read only and
		// the top session item should not be deleted
		if (board.getIsReadOnly()) {
			return false;
		} else if (board.getIsSessionBoard() && board.getSessionsCount() > 0 && !board.getSessions(0).getIsDeleted()) {
			return true;
		}

		return false;
	}

	public boolean isSessionActive() {
		if ((null == board) || (!board.hasBoard())) {
			return false;
		}
		return isActiveSessionData(board.getBoard());
	}

	/**
	 * Check whether the board is session ended or not
	 * 
	 * @param board
	 * @return
	 */
	public static boolean isSessionEnded(RequestMessage board) {
		// Returns true unless an active session has a status other than ended. A board with no
		// active session counts as ended.
		if (null != board && isActiveSessionData(board)) {
			// check session ended
			if (board.getSessions(0).getDetail().getStatus() != SessionStatus.SESSION_ENDED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Check whether the board is session started or not
	 * 
	 * @param board
	 * @return
	 */
	public static boolean isSessionStarted(RequestMessage board) {
		// Returns true unless an active session has a status other than started, so a board with
		// no active session counts as started.
		if (null != board && isActiveSessionData(board)) {
			// check session started
			if (board.getSessions(0).getDetail().getStatus() != SessionStatus.SESSION_STARTED) {
				return false;
			}
		}

		return true;
	}

	public boolean isSessionStarted() {
		if ((null == board) || (!board.hasBoard())) {
			return false;
		}

		return isSessionStarted(board.getBoard());
	}

	public boolean isSessionNotEnded() {
		if ((null == board) || (!board.hasBoard())) {
			return true;
		}

		return isSessionEnded(board.getBoard());
	}

	public SessionType getSessionType() {
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		if (!isSessionActive()) {
			return null;
		}

		// The session type comes from the numeric value of the first session's status.
		return SessionType.fromValue(board.getBoard().getSessions(0).getDetail().getStatus().getNumber());
	}

	public String getSessionName() {
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		if (!isSessionActive()) {
			return null;
		}

		return board.getBoard().getSessions(0).getDetail().getSessionKey();
	}

	public long getSessionStartTime() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		if (!isSessionActive()) {
			return 0;
		}

		return board.getBoard().getSessions(0).getDetail().getStartTime();
	}

	public long getSessionEndTime() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		if (!isSessionActive()) {
			return 0;
		}

		return board.getBoard().getSessions(0).getDetail().getEndTime();
	}

	public long getSessionDuration() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		if (!isSessionActive()) {
			return 0;
		}

		return board.getBoard().getSessions(0).getDetail().getDuration();
	}

	public long getSessionParticipants() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		if (!isSessionActive()) {
			return 0;
		}

		return board.getBoard().getSessions(0).getDetail().getParticipantCount();
	}

	public String getSessionOwnerName() {
		if ((null == board) || (!board.hasBoard())) {
			return "";
		}

		// Needs only one session, not an active one.
		if (board.getBoard().getSessionsCount() > 0) {
			return board.getBoard().getSessions(0).getDetail().getOwnerName();
		}
		return "";
	}

	public String getBoardUrl() {
		if ((null == board) || (!board.hasBoard())) {
			return "";
		}

		if (board.getBoard().getSessionsCount() > 0) {
			// For example, a key "abc" gives BOARD_DOMAIN_URL followed by "/abc". An empty key
			// gives "".
			String url = board.getBoard().getSessions(0).getDetail().getSessionKey();
			if (url != null && url.length() > 0)
				return SDKConstant.BOARD_DOMAIN_URL + "/" + url;
			else
				return "";
		}
		return "";
	}

	public long getVersion() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		return board.getRevision();
	}

	public boolean isPublic() {
		if ((null == board) || (!board.hasBoard())) {
			return false;
		}

		return board.getIsPublic();
	}

	public long getBoardLastUpdate() {
		if ((null == board) || (!board.hasBoard())) {
			return 0;
		}

		return board.getBoard().getUpdatedTime();
	}

	public List<TodoItem> getBoardFiles() {
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		List<TodoItem> list = new ArrayList<TodoItem>();

		if (0 == board.getBoard().getTodosCount()) {
			return null;
		}

		// loop todos
		for (TodoUpdate todoUpdate : board.getBoard().getTodosList()) {
			if (todoUpdate.getIsDeleted()) {
				continue;
			}
			long assigneeId = todoUpdate.getAssigneeId();
			// only keep the items assigned to the current member
			if (assigneeId > 0) {
				BoardMember curMember = getCurrentMember();
				if (curMember != null && curMember.getSequence() == assigneeId) {
					// The creator is null when no live member has that sequence.
					BoardMember postedMember = findMemberById(todoUpdate.getCreatorSequence());
					TodoItem item = new TodoItem(session);
					item.setContext(this.urlResolver, postedMember, board.getBoard().getId());
					item.setTodo(todoUpdate);
					list.add(item);
				}
			}
		}

		// Sort the list
		Collections.sort(list, new TodoComparator());

		return list;
	}

	/**
	 * Find board member according to its id
	 * 
	 * @param id
	 * @return
	 */
	private BoardMember findMemberById(long id) {
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		RequestMessage data = board.getBoard();
		if (data.getMembersCount() == 0) {
			return null;
		}

		for (MemberMessage member : data.getMembersList()) {
			if (member.getIsDeleted()) {
				continue;
			}
			if (member.getSequence() == id) {
				BoardMember item = new BoardMember(session);
				item.setContext(this.urlResolver, this);
				item.setMember(member, data.getId());
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns the email address of the board.
	 * 
	 * @return
	 */
	public String getOwnerEmail() {
		String email = null;
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		if (board.getBoard().hasId()) {
			email = board.getBoard().getId() + "@" + "boards.example";
		} else {
			email = null;
		}

		return email;
	}

	/**
	 * Check whether board id is empty or hidden by the client
	 * 
	 * @return
	 */
	public boolean isBoardIdEmpty() {
		String boardId = getBoardId();

		if (StringUtils.isEmpty(boardId)) {
			return true;
		}

		// A non-empty id still counts as empty when the keep-alive timer hides the board.
		return session.getKeepAliveTimer().isHidden(boardId);
	}

	/**
	 * Get the category item in the board
	 * 
	 * @return
	 */
	public Attachment getCategoryItem() {
		if ((null == board) || (!board.hasBoard())) {
			return null;
		}

		if (board.getBoard().getSessionsCount() > 0) {
			long attId = board.getBoard().getSessions(0).getDetail().getResourceSequence();

			// find the attachment
			if (attId > 0 && board.getBoard().getResourcesCount() > 0) {
				for (ResourceMessage fi : board.getBoard().getResourcesList()) {
					if (fi.getSequence() != attId) {
						continue;
					}
					Attachment item = new Attachment(session);
					item.setUrlResolver(urlResolver);
					item.setResource(fi, board.getBoard().getId());
					return item;
				}
			}
		}

		return null;
	}

	public boolean canShowInList() {
		// Only boards built through setBoardFromProto, where the current user is a live member,
		// can be shown.
		if (!isLoaded()) {
			return false;
		}

		if (!isCurrentUserMember()) {
			return false;
		}

		// if board id is empty or not
		String boardId = this.getBoardId();
		if (StringUtils.isEmpty(boardId)) {
			return false;
		}

		// Do not show the board while the client marks it as updating.
		if (session.getKeepAliveTimer().isUpdating(boardId)) {
			return false;
		}

		// Show the board only if its first page is newer than the stored value.
		BoardSnapshot snapshot = session.getSession().getBoardSnapshot();
		if (snapshot == null || snapshot.getData() == null) {
			return false;
		}

		UserData description = snapshot.getData();
		// The snapshot keeps one entry per board, named "Board_" plus the board id and matched
		// ignoring case, holding the first-page id last fetched. For example, a stored 100 with a
		// first page of 120 shows the board, but a first page of 100 hides it.
		String key = "Board_" + boardId;
		long fetched = 0;
		List<KeyValueMessage> checksumList = description.getKeyValuesList();
		if (checksumList != null) {
			if (checksumList.size() > 0) {
				// find the stored entry of this board
				for (KeyValueMessage item : checksumList) {
					if (item.getName().equalsIgnoreCase(key)) {
						String value = item.getValue();
						if (!StringUtils.isEmpty(value)) {
							// An empty value counts as 0. A non-numeric value makes parseLong
							// throw NumberFormatException out of this method.
							fetched = Long.parseLong(value);
						}
						return getFirstPageId() > fetched;

					}
				}
			}
		}
		// A board with no stored entry is shown. A missing snapshot or snapshot data hides every
		// board instead.
		return true;
	}

	/**
	 * Interface to notify the caller the operation result
	 * 
	 *
	 */
	public interface OperationListener {
		/**
		 * on the operation success
		 */
		public void onSuccess();

		/**
		 * on error occurred
		 */
		public void onError(int errCode, String errMsg);
	}

	@Override
	public void onResponse(DownloadCallback response, PageCallback request, Object next) {

		if (!(next instanceof String)) {
			return;
		}

		// only board requests are handled
		String data = (String) next;
		// Only responses tagged with the string "BOARD" reach the listener, and nothing happens
		// when no listener is set.
		if (data.equals("BOARD")) {
			if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
				if (listener != null) {
					listener.onSuccess();
				}
			} else {
				// notify callback
				if (listener != null) {
					listener.onError(response.getCode().getNumber(), response.getMessage());
				}
			}
		}
	}

}
