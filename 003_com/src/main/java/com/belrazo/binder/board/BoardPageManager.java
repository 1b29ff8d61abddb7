package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.sync.QueueListener;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo3;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardTag;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardPageManager extends CleanupBase implements QueueListener {
	private final static TagLogger LOG = TagLogger.forClass(BoardPageManager.class);

	protected BinderSession session;
	protected String boardId = null;
	/**
	 * Queue returned by subscribe for boardId; the load methods, getPageId and getProperties all
	 * read its getBinder(), and onQueueUpdated replaces it.
	 */
	protected RequestQueue boardObject = null;
	/**
	 * Page rows in display order after sortPages; the methods here synchronize on this list around
	 * each change and positional read.
	 */
	protected List<PageEntry> pages = new ArrayList<PageEntry>();
	protected List<TodoEntry> todos = new ArrayList<TodoEntry>();

	public BoardPageManager(BinderSession session) {
		this.session = session;
	}

	@Override
	public void cleanup() {

		synchronized (pages) {
			pages.clear();
		}

		synchronized (todos) {
			todos.clear();
		}

		// The lists are emptied even when nothing was subscribed; unsubscribe runs only once a
		// session exists and a non-null id has been stored.
		if (session == null || boardId == null)
			return;
		session.getRequestSender().unsubscribe(boardId, this);
	}

	// ID of current board.
	public void setBoardId(String boardId) {
		LOG.debug("boardid=" + boardId);
		// A null or empty id, or no session, leaves the current id, subscription and lists as they
		// were.
		if (boardId == null || boardId.length() <= 0)
			return;
		if (session == null)
			return;

		this.boardId = boardId;
		// Subscribing must come before loading, because both load methods read boardObject and
		// would otherwise see the previous board or nothing.
		this.boardObject = session.getRequestSender().subscribe(boardId, this);
		loadPages();
		loadTodos();
	}

	/**
	 * Get the list of existing TODO.
	 */
	public void loadTodos() {
		// Cleared first, so a missing queue or binder ends with an empty list rather than stale
		// to-dos.
		synchronized (todos) {
			todos.clear();
		}

		if (boardObject == null)
			return;
		BoardInfo7 board = boardObject.getBinder();
		if (board == null || board.getStrokesCount() <= 0)
			return;

		for (final BoardInfo3 todo : board.getStrokesList()) {
			if (StringUtils.isEmpty(todo.getName())) {
				// invalid todo.
				LOG.error("empty todo clientuuid, boardid=" + boardId + " todo sequence=" + todo.getStartTime());
				continue;
			}

			// To-dos with the enabled flag set are left out, as are archived ones; addTodo applies
			// the same filters to single updates.
			if (todo.getEnabled()) {
				continue;
			}

			if (todo.getArchived()) {
				continue;
			}

			float number = todoNumber(todo);

			TodoEntry tr = new TodoEntry();
			tr.set(todo.getStartTime(), todo.getName(), number);
			tr.setBoard(todo);

			synchronized (todos) {
				todos.add(tr);
			}
		}

		synchronized (todos) {
			Collections.sort(todos, new TodoComparator());
		}
	}

	public void loadPages() {

		synchronized (pages) {
			pages.clear();
		}

		if (boardObject == null)
			return;
		BoardInfo7 board = boardObject.getBinder();
		if (board == null || board.getTagsCount() <= 0)
			return;

		for (final Page page : board.getTagsList()) {

			if (page.getEnabled()) {
				continue;
			}

			// Added unsorted, because sortPages below does both the plain sort and the signature
			// grouping.
			addPage(page, false);
		}

		sortPages();
	}

	/**
	 * Sorts pages with PageComparator, then moves every page sharing a non-empty signature to
	 * where the first of its group sits. Example: a sorted list A (no signature), B (X), C (none),
	 * D (X) gives pageList A, B, C and a result of A, B, D, C. Entries whose Page is null are not
	 * put back, so they drop out of the list.
	 */
	public void sortPages() {

		Map<String, List<PageEntry>> pageGroups = new HashMap<String, List<PageEntry>>();
		List<PageEntry> pageList = new ArrayList<PageEntry>();

		synchronized (pages) {
			Collections.sort(pages, new PageComparator());

			//
			// Classify page by the signature, which links a group of pages together.
			//
			for (final PageEntry pe : pages) {
				Page page = pe.getPage();
				if (page == null) {
					continue;
				}
				String signature = page.getSignature();
				if (StringUtils.isEmpty(signature)) {
					// ungrouped page.
					pageList.add(pe);
					continue;
				}

				// Each group is linked to its first page.
				boolean firstPage = false;
				// The first page seen for a signature is the earliest in sorted order, so it marks
				// where the whole group will be placed.
				List<PageEntry> pageGroup = pageGroups.get(signature);
				if (pageGroup == null) {
					firstPage = true;
					pageGroup = new ArrayList<PageEntry>();
					pageGroups.put(signature, pageGroup);
				}

				pageGroup.add(pe);

				if (firstPage) {
					pageList.add(pe);
				}
			}

			//
			// Sort each page group and append the page groups together.
			//
			pages.clear();
			// Rebuilds pages from pageList: ungrouped entries go in as they are, and each group's
			// first page is replaced by its full sorted group.
			for (final PageEntry pe : pageList) {
				Page page = pe.getPage();
				if (page == null) {
					continue;
				}
				String signature = page.getSignature();
				if (StringUtils.isEmpty(signature)) {
					pages.add(pe);
					continue;
				}
				List<PageEntry> pageGroup = pageGroups.get(signature);
				if (pageGroup != null && pageGroup.size() > 0) {
					Collections.sort(pageGroup, new PageComparator());
					pages.addAll(pageGroup);
				}
			}
		}
	}

	/**
	 * Unlike setBoardId, this unsubscribes from the old id first and does not check the new id
	 * before subscribing and rebuilding both lists.
	 */
	public void changeBoardId(String boardid) {
		if (session == null)
			return;

		LOG.debug("boardid=" + boardid);
		session.getRequestSender().unsubscribe(boardId, this);
		boardId = boardid;
		boardObject = session.getRequestSender().subscribe(boardId, this);
		loadPages();
		loadTodos();
	}

	/**
	 * Looks first for the page sequence stored for boardId in the current board's emails list,
	 * then for the comment sequence in the org group's board list, where the found item is also
	 * marked ready. A sequence of 0 or less skips that lookup, and a missing org group returns
	 * null before the comment sequence is used.
	 */
	public BoardItem3 findCurrentEntry() {
		RequestQueue queue = session.getSession().getRequestQueue();
		if (queue == null)
			return null;

		long sequence = 0;

		sequence = RequestQueue.getPageSequence(boardId);
		if (sequence > 0) {
			final BoardMember2 prop = OfflineSync.findBySequence(queue.getCurrentBoard().getEmailsList(), sequence);
			if (prop != null) {
				BoardItem3 item = new BoardItem3(session);
				item.setUrlResolver((FeedParent) null);
				item.setBoard(prop);
				return item;
			}
		}

		sequence = RequestQueue.getCommentSequence(boardId);
		BoardOwner org = session.getTaskManager().getOrgGroup();
		if (org == null) {
			return null;
		}
		if (sequence > 0) {
			final BoardMemberInfo3 prop = OfflineSync.findBySequence(org.getBoardList(), sequence);
			if (prop != null) {
				BoardItem3 item = new BoardItem3(session);
				item.setUrlResolver((FeedParent) null);
				item.setBoard(prop.getMember());
				item.setReady(true);
				return item;
			}
		}

		return null;
	}

	// *************************************************************************
	// Implementation
	// *************************************************************************

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Positions are 0-based indexes into the sorted list; an index out of range or a null entry
	 * gives null.
	 */
	public String getPageKey(int position) {
		synchronized (pages) {
			if (position < 0 || position >= pages.size())
				return null;

			PageEntry data = pages.get(position);
			if (data == null)
				return null;
			return data.getName();
		}
	}

	public float getPageNumber(int position) {
		synchronized (pages) {
			if (position < 0 || position >= pages.size())
				return 0f;

			PageEntry data = pages.get(position);
			if (data == null)
				return 0f;
			return data.getScore();
		}
	}

	/**
	 * @return the 0-based position of the page or -1 if not found.
	 */
	public int indexOfPage(String key) {
		if (key == null)
			return -1;

		synchronized (pages) {
			for (int pos = 0; pos < pages.size(); pos++) {
				if (key.equals(pages.get(pos).getName()))
					return pos;
			}
		}
		return -1;

	}

	/**
	 * Searches the binder's raw tag list, not pages, so pages left out for being enabled still
	 * match; returns the timeout of the page whose caption matches, or 0.
	 */
	public long getPageId(String pagename) {
		if (pagename == null || pagename.equals(""))
			return 0;
		if (boardObject == null || boardObject.getBinder() == null || boardObject.getBinder().getTagsCount() == 0)
			return 0;

		for (final Page page : boardObject.getBinder().getTagsList()) {
			if (pagename.equals(page.getCaption())) {
				return page.getTimeout();
			}
		}

		return 0;
	}

	public void addPage(final Page page, boolean reSort) {
		if (page == null)
			return;

		float number = 0f;
		// The comment holds the page number: "2.5" gives 2.5f, while an empty comment or text
		// Float.valueOf rejects leaves 0.
		if (!StringUtils.isEmpty(page.getComment())) {
			try {
				number = Float.valueOf(page.getComment());
			} catch (NumberFormatException e) {
				LOG.error("no page number, page clientuuid=" + page.getCaption());
			}
		}

		PageEntry pr = new PageEntry();
		pr.set(page.getTimeout(), page.getCaption(), number);
		pr.setPage(page);

		synchronized (pages) {
			pages.add(pr);
			// reSort applies only PageComparator; signature grouping needs a later sortPages call.
			if (reSort) {
				Collections.sort(pages, new PageComparator());
			}
		}
	}

	public void removePage(final Page prop) {
		if (prop == null)
			return;
		removePageByKey(prop.getCaption());
	}

	public void removePageByKey(String key) {
		if (key == null)
			return;

		synchronized (pages) {
			for (int pos = 0; pos < pages.size(); pos++) {
				// Only the first entry with this name is removed.
				if (key.equals(pages.get(pos).getName())) {
					pages.remove(pos);
					break;
				}
			}
		}
	}

	// ******************************************************************************************
	// QueueListener
	//
	@Override
	public void onQueueUpdated(String key, RequestQueue queue) {
		// A full rebuild from the updated queue, which discards the incremental changes
		// onRequestReceived made.
		boardObject = queue;
		loadPages();
		loadTodos();
	}

	@Override
	public void onQueueSynced(String key, RequestQueue queue) {

	}

	@Override
	public void onStateReceived(String key, ConnectResponse state) {
		LOG.error("onObjectLoadFailed, key=" + key);
	}

	@Override
	public void onRequestReceived(String key, AccountInfo request) {
		if (request == null)
			return;
		BoardInfo7 board = request.getBoard();
		if (board == null) {
			return;
		}
		if (board.getTagsCount() > 0) {
			for (final Page page : board.getTagsList()) {
				// A page with seconds, or without a timeout, is replaced and comes back only if
				// not enabled; a page with a timeout and the enabled flag is only removed. One
				// with a timeout, no seconds and the flag clear is left alone. sortPages runs
				// after each change to keep the groups together.
				if (page.hasSeconds() || !page.hasTimeout()) {
					removePage(page);
					if (!page.getEnabled()) {
						addPage(page, false);
					}
					sortPages();
				} else if (page.hasTimeout() && page.getEnabled()) {
					removePage(page);
					sortPages();
				}
			}
		}

		if (board.getStrokesCount() > 0) {
			// The lock is held across the whole loop; removeTodo and addTodo take the same monitor
			// again, which Java's reentrant locks allow.
			synchronized (todos) {
				for (final BoardInfo3 todo : board.getStrokesList()) {
					// Reads as hasDuration() || (!hasStartTime() && hasLabel()) because && binds
					// tighter than ||.
					if (todo.hasDuration() || !todo.hasStartTime() && todo.hasLabel()) {
						removeTodo(todo);
						if (!todo.getEnabled()) {
							addTodo(todo);
						}
						Collections.sort(todos, new TodoComparator());
					} else if (todo.hasStartTime() && todo.getEnabled()) {
						removeTodo(todo);
						Collections.sort(todos, new TodoComparator());
					}
				}
			}
		}
	}

	/**
	 * Applies the same filters as loadTodos but logs nothing for an empty name; the caller sorts
	 * afterwards.
	 */
	private void addTodo(final BoardInfo3 todo) {
		if (todo == null)
			return;
		if (todo.getEnabled()) {
			return;
		}
		if (StringUtils.isEmpty(todo.getName())) {
			// invalid todo.
			return;
		}

		if (todo.getArchived()) {
			// Archived todo
			return;
		}

		float number = todoNumber(todo);

		TodoEntry tr = new TodoEntry();
		tr.set(todo.getStartTime(), todo.getName(), number);
		tr.setBoard(todo);

		synchronized (todos) {
			todos.add(tr);
		}
	}

	/**
	 * The to-do's label as a number; an empty or unparsable label is 0 (the latter is logged).
	 */
	private static float todoNumber(BoardInfo3 todo) {
		String stamp = todo.getLabel();
		if (StringUtils.isNotEmpty(stamp)) {
			try {
				return Float.parseFloat(stamp);
			} catch (NumberFormatException e) {
				LOG.error("no todo number, todo clientuuid=" + todo.getName());
			}
		}
		return 0f;
	}

	/**
	 * Matches on name like indexOfTodo; an empty name removes nothing, and only the first match
	 * goes.
	 */
	private void removeTodo(final BoardInfo3 todo) {
		String key = todo.getName();
		if (StringUtils.isEmpty(key))
			return;

		synchronized (todos) {
			for (int pos = 0; pos < todos.size(); pos++) {
				if (key.equals(todos.get(pos).getName())) {
					todos.remove(pos);
					break;
				}
			}
		}
	}

	@Override
	public void onRequestCompleted(BoardItem request, ConnectResponse response) {
	}

	@Override
	public void onRequestFailed(BoardItem request, long status, long errors) {

	}

	@Override
	public void onRequestSent(BoardItem request, long status, long errors) {
	}

	@Override
	public void onRequestError(BoardItem request, int status, String description) {
	}

	/**
	 * Maps attachment title to subtitle, so a repeated title keeps the last subtitle; the map is
	 * empty when no binder is loaded.
	 */
	public Map<String, String> getProperties() {
		Map<String, String> map = new HashMap<String, String>();

		if (boardObject == null || boardObject.getBinder() == null)
			return map;

		BoardInfo7 bi = boardObject.getBinder();
		if (bi.getAttachmentsCount() > 0) {
			for (BoardTag temp : bi.getAttachmentsList()) {
				map.put(temp.getTitle(), temp.getSubtitle());
			}
		}

		return map;
	}

	public boolean isRecordingStart() {
		Map<String, String> map = getProperties();
		String value = map.get("START_WITH_RECORDING");
		// Only the exact string "1" counts; a missing key or any other value gives false.
		if ("1".equals(value)) {
			return true;
		}
		return false;

	}

	public int indexOfTodo(String key) {
		if (key == null)
			return -1;

		synchronized (todos) {
			for (int pos = 0; pos < todos.size(); pos++) {
				if (key.equals(todos.get(pos).getName()))
					return pos;
			}
		}
		return -1;
	}

	public float getTodoValue(int position) {
		synchronized (todos) {
			if (position < 0 || position >= todos.size())
				return 0f;

			TodoEntry data = todos.get(position);
			if (data == null)
				return 0f;
			return data.getScore();
		}
	}
}
