package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.BoardSubscriber;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.TodoUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy to provide access to the pages and todos of the board.
 */
public class BoardPageList extends BoardItemBase implements BoardSubscriber {
    private final static Logger2 LOG = Logger2.getLogger(BoardPageList.class);

    // the client handle to platform
    protected BinderClient client;
    // the id of the board that the list shows
    protected String boardId = null;
    // the board information
    protected BoardSnapshot board = null;

    // the list of pages
    protected List<PageItem> pages = new ArrayList<PageItem>();
    // the list of todos
    protected List<TodoItem2> todos = new ArrayList<TodoItem2>();


    /**
     * Only stores the client; nothing is subscribed until setBoardId or switchBoard is called, so
     * both lists start empty.
     */
    public BoardPageList(BinderClient c) {
        this.client = c;
    }

    @Override
    public void cleanup() {
        synchronized (pages) {
            pages.clear();
        }

        synchronized (todos) {
            todos.clear();
        }

        // The subscription is dropped only when a board was set; board and boardId keep their
        // values after cleanup.
        if (client != null && boardId != null) {
            client.getNotificationManager().unsubscribe(boardId, this);
        }
    }

    /**
     * Set the board id to show
     *
     * @param boardId
     */
    public void setBoardId(String boardId) {
        LOG.debug("boardid="+boardId);

        // A blank id or a missing client is ignored without touching the current subscription or
        // lists.
        if(boardId == null || boardId.length() <= 0 || client == null) {
            return;
        }

        this.boardId = boardId;
        // subscribe may hand back a snapshot at once; when it returns null the loads below leave
        // both lists empty until onObjectLoaded delivers one.
        board = client.getNotificationManager().subscribe(this.boardId, this);
        loadPages();
        loadTodos();
    }

    /**
     * Load the todos from the board
     *
     */
    public void loadTodos() {
        synchronized (todos) {
            todos.clear();
        }

        if (board == null) {
            return;
        }

        RequestMessage request = board.getRequest();
        if (request != null && request.getTodosCount() > 0) {
            for (TodoUpdate update : request.getTodosList()) {
                String clientUid = update.getClientUuid();
                if (StringUtils.isEmpty(clientUid)) {
                    LOG.warn("empty todo clientuuid, boardid=" + boardId + " todo sequence=" + update.getSequence());
                    continue;
                }

                // filter out todos that are deleted or trashed
                if (update.isDeleted() || update.isTrashed()) {
                    continue;
                }

                // A missing percentage counts as 0, so an empty string gives init a value of 0
                // while "50" gives 50.0.
                String strPercent = update.getPercentage();
                float percentage = 0;
                if (!StringUtils.isEmpty(strPercent)) {
                    percentage = Float.parseFloat(strPercent);
                }
                TodoItem2 todo = new TodoItem2();
                todo.init(update.getSequence(), clientUid, percentage);
                todo.setUpdate(update);

                synchronized (todos) {
                    todos.add(todo);
                }
            }
        }

        // Sorting runs once after all adds rather than once per item.
        synchronized(todos) {
            // sort the todos
            Collections.sort(todos, new TodoOrder());
        }
    }

    /**
     *  Load the pages from the board
     */
    public void loadPages() {
        synchronized (pages) {
            pages.clear();
        }

        if (board == null) {
            return;
        }

        RequestMessage request = board.getRequest();
        if (request == null || request.getPagesCount() <= 0) {
            return;
        }

        // Deleted assignees are skipped here; the rest go in unsorted, and reorderPages does the
        // single sort and grouping pass.
        for (AssigneeMessage assignee : request.getPagesList()) {
            if (assignee.isDeleted()) {
                continue;
            }

            // creates the page object and adds it to the list
            addPage(assignee, /*sort=*/false);
        }

        // reorder
        reorderPages();
    }

    /**
     * Reorder pages by parentId
     *
     */
    public void reorderPages() {
        // Pages that share a parentId become one contiguous block placed where the first of them
        // falls in PageOrder, while pages with no parentId keep their sorted places. Example:
        // sorted A (no parent), B (parent p), C (no parent), D (parent p) gives parentPages A, B,
        // C and then the final list A, B, D, C.
        Map<String, List<PageItem>> subPagesMap = new HashMap<String, List<PageItem>>();
        List<PageItem> parentPages = new ArrayList<PageItem>();

        synchronized (pages) {
            // sort the pages
            Collections.sort(pages, new PageOrder());

            for (PageItem item : pages) {
                AssigneeMessage assignee = item.getAssignee();
                if (assignee == null) {
                    continue;
                }
                String parentId = assignee.getParentId();
                if (StringUtils.isEmpty(parentId)) {
                    parentPages.add(item);
                } else {
                    List<PageItem> subPages = subPagesMap.get(parentId);
                    boolean firstSubPage = false;
                    if (subPages == null) {
                        subPages = new ArrayList<PageItem>();
                        subPagesMap.put(parentId, subPages);
                        firstSubPage = true;
                    }
                    subPages.add(item);
                    // The first sub page of each group stands in parentPages as a placeholder that
                    // marks where the whole group is inserted.
                    if (firstSubPage) {
                        parentPages.add(item);
                    }
                }
            }

            // Items whose assignee is null were skipped in both passes, so clearing here drops
            // them from the list.
            pages.clear();
            for (PageItem item : parentPages) {
                AssigneeMessage assignee = item.getAssignee();
                if (assignee == null) {
                    continue;
                }
                String parentId = assignee.getParentId();
                if (StringUtils.isEmpty(parentId)) {
                    pages.add(item);
                } else {
                    List<PageItem> subPages = subPagesMap.get(parentId);
                    if (subPages != null && subPages.size() > 0) {
                        Collections.sort(subPages, new PageOrder());
                        pages.addAll(subPages);
                    }
                }
            }
        }
    }

    /**
     * Switches to another board
     *
     * @param boardId
     */
    public void switchBoard(String boardId) {
        if (client == null) {
            return;
        }

        LOG.debug("boardid="+boardId);

        // The old subscription is dropped before the new one is made, and both lists are rebuilt
        // from the new snapshot.
        client.getNotificationManager().unsubscribe(this.boardId, this);

        this.boardId = boardId;
        this.board = client.getNotificationManager().subscribe(this.boardId, this);

        loadPages();
        loadTodos();
    }


    /**
     * Builds a separate BoardItem with no URL resolver from the current snapshot's request; with
     * no snapshot it returns an empty BoardItem.
     */
    public BoardItem buildSnapshot() {
        BoardItem pages = new BoardItem(client);
        pages.setUrlResolver(null);

        if (board != null) {
            pages.setBoardFromProto(board.getRequest());
        }

        return pages;
    }
    
    public int getPageCount() {
        return pages.size();
    }
    
    /**
     * An out-of-range position or a null entry gives null instead of throwing.
     */
    public String getPageKey(int position) {
        synchronized (pages) {
            if (position < 0 || position >= pages.size()) {
                return null;
            }

            PageItem item = pages.get(position);
            if (item == null) {
                return null;
            }
            return item.getKey();
        }
    }

    /**
     * Returns 0 for a bad position, the same value addPage stores when a page number is missing or
     * unparseable.
     */
    public float getPageNumber(int position) {
        synchronized (pages) {
            if (position < 0 || position >= pages.size()) {
                return 0;
            }
            PageItem item = pages.get(position);
            if (item == null) {
                return 0;
            }
            return item.getPageNumber();
        }
    }

    /**
     * Linear scan under the lock; returns the first position whose key matches, or -1.
     */
    public int indexOfPage(String key) {
    	if (key == null) {
    		return -1;
    	}

    	synchronized (pages) {
    		for (int i = 0; i < pages.size(); i++) {
    			PageItem item = pages.get(i);
    			if (key.equals(item.getKey())) {
    				return i;
    			}
    		}
    	}
    	return -1;
    }

    /**
     * Reads the raw snapshot rather than the filtered list, so a deleted page's client uuid still
     * resolves to its sequence; 0 means a blank key, no snapshot, or no match.
     */
    public long getPageSequence(String key) {
        if (key == null || key.equals("")) {
            return 0;
        }
        if (board == null || board.getRequest() == null || board.getRequest().getPagesCount() == 0) {
            return 0;
        }

        for (AssigneeMessage assignee : board.getRequest().getPagesList()) {
            String cuid = assignee.getClientUuid();
            if (key.equals(cuid)){
                return assignee.getSequence();
            }
        }
        return 0;
    }

    /**
     * sort=false lets bulk callers add many pages and then run reorderPages once; sort=true
     * applies PageOrder only and does not group by parent.
     */
    public void addPage(AssigneeMessage assignee, boolean sort) {
        if (assignee == null) {
            return;
        }

        float pageNumber = 0;
        if (!StringUtils.isEmpty(assignee.getPageNumber())) {
            try {
                // A non-numeric page number is logged and leaves the number at 0, so "3.5" gives
                // 3.5 but "abc" gives 0.
                pageNumber = Float.valueOf(assignee.getPageNumber());
            } catch (NumberFormatException e) {
                LOG.warn("no page number, page clientuuid=" + assignee.getClientUuid());
            }
        }
        PageItem item = new PageItem();
        item.init(assignee.getSequence(), assignee.getClientUuid(), pageNumber);
        item.setAssignee(assignee);

        synchronized (pages) {
            pages.add(item);
            if (sort) {
                // sort the pages
                Collections.sort(pages, new PageOrder());
            }
        }
    }

    public void removePage(AssigneeMessage assignee) {
        if (assignee == null) {
            return;
        }

        removePageByKey(assignee.getClientUuid());
    }

    /**
     * Removes only the first entry with this key; a null key is ignored.
     */
    public void removePageByKey(String key) {
        if (key == null) {
            return;
        }

        synchronized (pages) {
            for (int i = 0; i < pages.size(); ++i) {
                PageItem item = pages.get(i);
                if (key.equals(item.getKey())) {
                    pages.remove(i);
                    break;
                }
            }
        }
    }

    // BoardSubscriber


    @Override
    public void onObjectLoaded(String buid, BoardSnapshot board) {
        // A freshly loaded snapshot replaces the old one, and both lists are rebuilt from scratch.
        this.board = board;
        loadPages();
        loadTodos();
    }

    @Override
    public void onObjectUnloaded(String buid, BoardSnapshot snapshot) {

    }

    @Override
    public void onObjectLoadFailed(String boardId, DownloadCallback callback) {
        LOG.warn("onObjectLoadFailed, key=" + boardId);
    }

    /**
     * Applies only the delta in builder, not the stored snapshot. A page entry that is created, or
     * has a page number but no sequence, is treated as a replace: the item with the same client
     * uuid is removed, then re-added unless the entry is deleted or lacks a page number. An entry
     * with a sequence and the deleted flag is only removed; any other page change is ignored.
     */
    @Override
    public void onObjectUpdated(String boardId, BoardRequestBuilder builder) {
        if (builder == null || builder.getRequest() == null) {
            return;
        }

        RequestMessage request = builder.getRequest();
        if (request.getPagesCount() > 0) {
            for (AssigneeMessage assignee : request.getPagesList()) {
                if (assignee.isCreated() || (assignee.hasSequence() == false && assignee.hasPageNumber() == true)) {
                    removePage(assignee);
                    if (!assignee.isDeleted() && assignee.hasPageNumber() == true) {
                        addPage(assignee, /*sort=*/false);
                    }
                    // Regrouping runs after each matching entry, so parent blocks stay correct at
                    // the cost of one full pass per changed page.
                    reorderPages();
                    continue;
                }

                if (assignee.hasSequence() && assignee.isDeleted()) {
                    removePage(assignee);
                    reorderPages();
                }
            }
        }

        if (request.getTodosCount() > 0) {
            for (TodoUpdate todo : request.getTodosList()) {
                if (todo.isCreated() || (todo.hasSequence() == false && todo.hasPercentage() == true)) {
                    removeTodo(todo);
                    if (!todo.isDeleted() && todo.hasPercentage() == true) {
                        addTodo(todo);
                    }
                    synchronized (todos) {
                        Collections.sort(todos, new TodoOrder());
                    }
                    continue;
                }

                if (todo.hasSequence() && todo.isDeleted()) {
                    removeTodo(todo);
                    synchronized (todos) {
                        Collections.sort(todos, new TodoOrder());
                    }
                }
            }
        }
    }

    /**
     * Applies the same filters as loadTodos (no client uuid, deleted, trashed) but drops skipped
     * entries without logging; the caller sorts afterwards.
     */
    private void addTodo(TodoUpdate update) {
        if (update == null) {
            return;
        }

        if (update.isDeleted()) {
            return;
    	}

        String clientUid = update.getClientUuid();
        if (StringUtils.isEmpty(clientUid)) {
            return;
        }

        // filter todos that are deleted or trashed
        if (update.isTrashed()) {
            return;
        }

        float percent = 0;
        String strPercent = update.getPercentage();
        if (StringUtils.isNotEmpty(strPercent)) {
            percent = Float.parseFloat(strPercent);
        }
        TodoItem2 todo = new TodoItem2();
        todo.init(update.getSequence(), clientUid, percent);
        todo.setUpdate(update);

        synchronized (todos) {
            todos.add(todo);
        }
    }

    private void removeTodo(TodoUpdate update) {
        String clientUid = update.getClientUuid();
        if (StringUtils.isEmpty(clientUid)) {
            return;
        }

        synchronized (todos) {
            for (int i = 0; i < todos.size(); i++) {
                TodoItem2 todo = todos.get(i);
                if (clientUid.equals(todo.getKey())) {
                    todos.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Request progress and failure callbacks are accepted but have no effect on this list.
     */
    @Override
    public void onRequestProgress(PageCallback pageCallback, long readBytes, long totalBytes) {

    }

    @Override
    public void onResponseProgress(PageCallback pageCallback, long readBytes, long totalBytes) {

    }

    @Override
    public void onRequestFailed(PageCallback pageCallback, DownloadCallback callback) {

    }



    // todo methods

    public int indexOfTodo(String key) {
        if (key == null) {
            return -1;
        }

        synchronized (todos) {
            for (int i = 0; i < todos.size(); i++) {
                TodoItem2 todo = todos.get(i);
                if (key.equals(todo.getKey())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public float getTodoProgress(int position) {
        synchronized (todos) {
            if (position < 0 || position >= todos.size()) {
                return 0;
            }

            TodoItem2 todo = todos.get(position);
            if (todo == null) {
                return 0;
            }
            return todo.getProgress();
        }
    }

}
