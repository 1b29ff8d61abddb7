/*
 * Keeps a client-side cache of the user's categories, user boards and conversation boards, and
 * tells a BoardCallback when entries are added, updated or deleted. reload clears the cache and
 * fills it again from the session's board state; onDataChanged then applies pushed changes through
 * updateCategories and updateBoards. Three concurrent maps hold the items. A synthetic default
 * category with ID 0 collects boards whose category is not cached, and a virtual conversation
 * category with ID 1 exists only while conversations are enabled. Request methods build protocol
 * messages and pass them to the chat or presence manager, with this object as the callback and a
 * string or map as the tag. onResponse later switches on that tag to call the matching success or
 * failure callback, but only after reload has installed a listener.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.board.BoardService.BoardRole;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.AccessLevel;
import com.belrazo.proto.Protocol.BoardListProto;
import com.belrazo.proto.Protocol.BoardProto;
import com.belrazo.proto.Protocol.BoardProto.BoardProtoBuilder;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.CategoryProto;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.Item;
import com.belrazo.proto.Protocol.MemberProto;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.ParamType;
import com.belrazo.proto.Protocol.PermissionProto;
import com.belrazo.proto.Protocol.PermissionProto.PermissionProtoBuilder;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.RequestMessage.RequestMessageBuilder;
import com.belrazo.proto.Protocol.ResourceProto;
import com.belrazo.proto.Protocol.ResultCode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>BoardManager</code> represents the manager to handle boards and
 * their categories and to keep them up to date with data updates from
 * the server.
 * 
 * @see BoardItem
 * @see CategoryItem
 */
public class BoardManager extends Binder {
    private static final Logger2 log = Logger2
            .getLogger(BoardManager.class);
    // BoardCallback for UI notifications
    private BoardCallback listener = null;

    // CategoryItems indexed by category ID
    private ConcurrentHashMap<Long, CategoryItem> categories = new ConcurrentHashMap<Long, CategoryItem>();
    // BoardItems indexed by board ID
    private ConcurrentHashMap<Long, BoardItem> boards = new ConcurrentHashMap<Long, BoardItem>();
    // Default category contains all boards without a category
    private CategoryItem defaultCategory = null;

    // Conversation boards indexed by ID
    private ConcurrentHashMap<Long, BoardItem> conversationBoards = new ConcurrentHashMap<Long, BoardItem>();
    // Virtual category to contain all of conversation boards
    private CategoryItem conversationCategory = null;

    /**
     * Create a new <code>BoardManager</code> with specified binder client.
     * 
     * @param client
     *            the binder client object
     */
    public BoardManager(BinderClient client) {
        // No items are loaded here; all three maps stay empty until reload runs.
        super(client);
    }

    @Override
    public void reload(BoardCallback listener) {
        // Binder's own init runs with no callback; board events go to the separate listener field
        // set below.
        super.init((BinderCallback) null);
        // Stores this instance in the manager field inherited from Binder.
        manager = this;
        // A null listener leaves any adapter installed by an earlier reload in place; it does not
        // detach it.
        if (listener != null)
            this.listener = new BoardCallbackAdapter(listener);

        // Clearing first means a reload never merges with earlier entries, so anything gone from
        // the session disappears, and BoardItems handed out before are no longer in the maps.
        this.categories.clear();
        this.boards.clear();
        this.conversationBoards.clear();

        // Initialize default category
        CategoryProto.CategoryProtoBuilder builder = CategoryProto.newBuilder();
        // ID 0 is also the category value that deleteCategory writes into boards, so those boards
        // then match this default category in getBoardsInCategory.
        builder.setId(0L);
        builder.setName("Undefined category");

        // The default category is deliberately kept out of the categories map; getCategories adds
        // it separately, and the orphan test in getBoardsInCategory relies on it being absent from
        // the map.
        this.defaultCategory = new CategoryItem();
        this.defaultCategory.setCategory(builder.build());
        // Create conversation category when conversations are enabled
        if (isConversationEnabled()) createConversationCategory();

        // Load binder from current binder client session.
        syncFromSession();
    }

    /**
     * Update the boards and categories from available sessions'.
     */
    private void syncFromSession() {
        // Without session state or client info nothing is loaded, and the maps stay as reload
        // cleared them.
        if (boardState == null || boardState.getClientInfo() == null)
            return;

        // Init user categories
        if (boardState.getClientInfo().getCategoriesCount() > 0) {
            // Categories are keyed by their ID, and deleted ones are skipped so they never reach
            // the UI.
            for (CategoryProto category : boardState.getClientInfo().getCategoriesList()) {
                if (category.isDeleted()) {
                    // Deleted categories
                    continue;
                } else {
                    CategoryItem i = new CategoryItem();
                    i.setCategory(category);
                    this.categories.put(category.getId(), i);
                }
            }
        }

        // Init user boards
        if (boardState.getClientInfo().getBoardsCount() > 0) {
            // Boards that isVisibleBoard rejects are skipped, and the rest are keyed by
            // getSequence rather than by board ID; updateCategories looks boards up with the same
            // sequence key.
            for (BoardProto board : boardState.getClientInfo().getBoardsList()) {
                if (!isVisibleBoard(board)) {
                    // Deleted boards
                    continue;
                }

                BoardItem b = new BoardItem(client);
                b.setManager(this);
                b.setBoard(board);
                this.boards.put(board.getSequence(), b);
            }
        }

        // Init conversation boards
        if (isConversationEnabled() && boardState.getBoardList().getItemsCount() > 0) {
            // Conversation boards are keyed by the member entry's ID, the same key updateBoards
            // uses, and entries that are deleted or whose board is archived are skipped.
            for (MemberProto c : boardState.getBoardList().getItemsList()) {
                // Skip deleted and archived boards
                if (c.isDeleted() || c.hasBoard() && c.getBoard().isArchived())
                    continue;

                BoardItem b = new BoardItem(client);
                b.setManager(this);
                b.setBoard(c.getBoard());
                this.conversationBoards.put(c.getId(), b);
            }
        }
    }

    /**
     * Unregister this manager from the binder client and detach the UI
     * callback.
     */
    @Override
    public void release() {
        // Removes this manager from the presence manager's listeners so it gets no further
        // presence events.
        this.client.getPresenceManager().removeListener(this);
        // The adapter stays in listener and only its inner callback is cleared, so later responses
        // still find a non-null listener but reach no UI callback; the cast holds because reload
        // is the only place that sets listener.
        if (listener != null) ((BoardCallbackAdapter)listener).setCallback(null);
        // Binder's own release runs last, after this manager's local unhooking.
        super.release();
    }

    /**
     * Routes a push update: client info, which carries categories and user boards, goes to
     * updateCategories, and a board list, which carries conversation boards, goes to updateBoards.
     * Both run for one response when both are present, categories first.
     */
    @Override
    public void onDataChanged(String type, BoardRequestBuilder response) {
        if (type == null || response == null)
            return;
        if (response.hasClientInfo())
            updateCategories(type, response);
        if (response.hasBoardList())
            updateBoards(type, response);
    }

    /**
     * Compares the pushed member list with conversationBoards by member ID. An unknown and deleted
     * entry is ignored, an unknown one is added and reported with onBoardAdded, a known deleted
     * one is reported and then removed, and a known live one gets its proto replaced and is
     * reported with onBoardUpdated.
     */
    private void updateBoards(String type, BoardRequestBuilder response) {
        BoardListProto boardList = response.getBoardList();
        // An empty or missing list changes nothing and raises no callbacks.
        if (boardList == null || boardList.getItemsCount() == 0)
            return;

        for (MemberProto c : boardList.getItemsList()) {
            // Archived entries are skipped completely, so an already cached board that becomes
            // archived is neither updated nor removed here.
            if (c.hasBoard() && c.getBoard().isArchived()) continue;

            long id = c.getId();
            BoardItem board =  conversationBoards.get(id);
            if (board == null) {
                if (c.isDeleted()) {
                    continue;
                }
                board = new BoardItem(client);
                board.setManager(this);
                board.setBoard(c.getBoard());
                this.conversationBoards.put(id, board);

                if (listener != null)
                    listener.onBoardAdded(board);

            } else {
                // The listener is told before removal, so a callback that queries the manager
                // still finds the board in the conversation category.
                if (c.isDeleted()) {
                    if (listener != null)
                        listener.onBoardDeleted(board);
                    this.conversationBoards.remove(id);
                } else {
                    board.setBoard(c.getBoard());
                    if (listener != null)
                        listener.onBoardUpdated(board);
                }
            }
        }
    }

    /**
     * Runs in four phases: it snapshots each category's sorted board list, applies category
     * changes, applies user-board changes, and compares the new lists with the snapshot to raise
     * onCategoryUpdated for changed categories. It then adds or drops the conversation category to
     * match the current setting.
     */
    private void updateCategories(String type, BoardRequestBuilder response) {
        // Cache old related access lists
        HashMap<Long, List<BoardItem>> oldBoardsInCategories = new HashMap<Long, List<BoardItem>>();
        {
            List<CategoryItem> clist = getCategories();
            if (clist == null) return;
            for (CategoryItem c : clist) {
                // Each snapshot is a fresh Vector, so later map changes do not alter it; the
                // comparison below is by BoardItem reference, and setBoard mutates the same object
                // in place.
                List<BoardItem> blist = getBoardsInCategory(c);
                if (blist != null)
                    oldBoardsInCategories.put(c.getCategoryId(), blist);
            }
        }

        // Update or create categories
        ClientInfo clientInfo = response.getClientInfo();
        // Category changes are applied only when session client info exists; without it the pushed
        // categories are ignored.
        if (clientInfo != null && clientInfo.getCategoriesCount() != 0
                && boardState != null && boardState.getClientInfo() != null) {

            for (CategoryProto category : clientInfo.getCategoriesList()) {
                long id = category.getId();
                CategoryItem i = categories.get(id);
                if (i == null) {
                    // Create new category
                    if (category.isDeleted()) {
                        // Ignore deleted categories
                        continue;
                    }
                    // A new category goes into the map before onCategoryAdded, so the listener can
                    // already find it through getCategories.
                    i = new CategoryItem();
                    i.setCategory(category);
                    this.categories.put(id, i);

                    if (listener != null)
                        listener.onCategoryAdded(i);

                } else {
                    // Update old category
                    i.setCategory(category);
                    // The item already holds the new proto at this point, so onCategoryDeleted
                    // sees the deleted state; removal follows the callback.
                    if (category.isDeleted()) {
                        if (listener != null)
                            listener.onCategoryDeleted(i);

                        // Remove deleted categories
                        categories.remove(id);
                    } else {
                        if (listener != null)
                            listener.onCategoryUpdated(i);
                    }
                }
            }
        }

        // Update or create boards
        if (clientInfo != null && clientInfo.getBoardsCount() != 0
                && boardState != null && boardState.getClientInfo() != null) {

            // User boards are matched by sequence, the key syncFromSession used.
            for (BoardProto board : clientInfo.getBoardsList()) {
                long id = board.getSequence();
                BoardItem b = boards.get(id);
                if (b == null) {
                    // Create new board
                    if (!isVisibleBoard(board)) {
                        // Ignore deleted boards
                        continue;
                    }

                    // The board is put into the map before setBoardSequence, because that method
                    // reads the category's board list and must see the new board in it.
                    b = new BoardItem(client);
                    b.setBoard(board);
                    this.boards.put(id, b);
                    b.setManager(this);
                    // Asks the server to place a newly seen board first in its category; this runs
                    // only for boards added through push data, not for those loaded by
                    // syncFromSession.
                    setBoardSequence(b);

                    if (listener != null)
                        listener.onBoardAdded(b);

                } else {
                    // Update old board
                    if (!isVisibleBoard(board)) {
                        // A cached board that is no longer visible is removed before the listener
                        // is told, unlike conversation boards, and its proto is replaced only
                        // after onBoardDeleted, so the callback sees the old data.
                        log.warn("board deleted, name="
                                + b.getBoardName());
                        boards.remove(id);

                        if (listener != null)
                            listener.onBoardDeleted(b);

                        b.setBoard(board);
                    } else {
                        b.setBoard(board);
                        if (listener != null)
                            listener.onBoardUpdated(b);
                    }
                }
            }
        }

        // Find boards to move between categories
        {
            // Categories deleted in the earlier phase are no longer listed and get no event here.
            // A category with no snapshot, such as a new one, or with a different board count
            // always gets onCategoryUpdated, so it may get it a second time in the same update.
            List<CategoryItem> clist = getCategories();
            if (clist != null) {
                for (CategoryItem c : clist) {
                    List<BoardItem> blist = getBoardsInCategory(c);
                    List<BoardItem> oblist = oldBoardsInCategories.get(c
                            .getCategoryId());
                    if (blist == null)
                        continue;
                    // Same-size lists are compared position by position; for example, a snapshot
                    // [A, B] against a new [B, A] after a reorder differs at position 0 and raises
                    // one onCategoryUpdated.
                    if (oblist != null && blist.size() == oblist.size()) {
                        for (int i = 0; i < blist.size(); i++) {
                            BoardItem b = blist.get(i);
                            BoardItem ob = oblist.get(i);
                            if (b != ob) {
                                if (listener != null)
                                    listener.onCategoryUpdated(c);
                                // Breaking after the first difference limits this comparison to
                                // one notification per category.
                                break;
                            }
                        }
                    } else {
                        if (listener != null)
                            listener.onCategoryUpdated(c);
                    }
                }
            }
        }

        // Update conversation category
        if (isConversationEnabled()) {
            // Show conversation category always in case
            // it is empty
            if (conversationCategory == null) {
                // The conversation category is created lazily the first time conversations are
                // seen enabled and is announced once; it stays non-null afterwards, so later
                // updates do not announce it again.
                createConversationCategory();

                if (listener != null)
                    listener.onCategoryAdded(conversationCategory);
            }
        } else {
            // Remove conversation category when conversations are disabled
            if (conversationCategory != null && listener != null) {
                // This removal runs only when a listener is attached; with none, the category and
                // its boards stay cached, though getCategories still hides them while
                // conversations are disabled.
                listener.onCategoryDeleted(conversationCategory);
                conversationCategory = null;
                this.conversationBoards.clear();
            }
        }
    }

    /**
     * Create a virtual category for the conversation boards.
     */
    private void createConversationCategory() {
        // The fixed ID 1 is what getBoardsInCategory and countBoardsInCategory compare against to
        // serve conversationBoards instead of user boards; the category is marked virtual and
        // never enters the categories map.
        CategoryProto.CategoryProtoBuilder builder = CategoryProto.newBuilder();
        builder.setId(1L);
        builder.setName(getConversationCategoryName());

        this.conversationCategory = new CategoryItem();
        this.conversationCategory.setCategory(builder.build());
        this.conversationCategory.setVirtual();
    }

    /**
     * Progress notifications are ignored; only text notifications carrying a BoardItem lead to any
     * action.
     */
    @Override
    public void onNotifyLong(Object reserved, String reserved1, long current, long total) {
        // Nothing here
    }

    /**
     * Plain notifications are ignored as well.
     */
    @Override
    public void onNotify(Object reserved, String reserved1) {
        // Nothing here
    }

    /**
     * The item refreshes its own state before onBoardUpdated, so the listener sees the refreshed
     * data; notifications about any other object type are dropped.
     */
    @Override
    public void onNotifyText(Object obj, String reserved, String text) {
        if (obj == null || !(obj instanceof BoardItem))
            return;

        BoardItem board = (BoardItem) obj;
        board.refresh();

        if (listener != null)
            listener.onBoardUpdated(board);
    }

    /**
     * Forwards the invocation to the presence manager with this object as handler, and returns
     * null when there is no client.
     */
    @Override
    public String onInvoke(String reserved, String type, Object data) {
        if (client != null) {
            return client.getPresenceManager().invoke(reserved, type, this, data);
        } else {
            return null;
        }
    }

    /**
     * Always returns null, whatever the ID.
     */
    @Override
    public ResourceProto getBoardById(long id) {
        // Nothing here
        return null;
    }

    /**
     * Always returns null, whatever the name.
     */
    @Override
    public ResourceProto getBoardByName(String name) {
        // Nothing here
        return null;
    }
    
    /**
     * Responses are dropped when no listener is installed. A Map context carries a "type" and a
     * "source" entry and comes from createBoardWithSource and copyBoardToUser, while a String
     * context is the plain tag passed by the other request methods.
     */
    @Override
    public void onResponse(DownloadCallback response, PageCallback request, Object obj) {
        if (listener == null) {
            return;
        }

        if (obj != null && obj instanceof Map) {
            Map map = (Map) obj;
            Object object = map.get("type");
            // A successful COPYBOARD starts a second request: the board ID returned by the server
            // becomes the target name for copyBoardToUser, whose response comes back tagged
            // CREATEANDCOPYBOARD.
            if ("COPYBOARD".equals(object)) {
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    // Copy the source board to the returned board
                    BoardItem source = (BoardItem) map.get("source");
                    String userName = response.getData().getBoard().getId();
                    copyBoardToUser(source, userName);
                } else if (response.getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    this.listener.onBoardRequestFailed(response.getDetailCode().getValue(), response.getMessage());
                } else {
                    this.listener.onBoardRequestFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("CREATEANDCOPYBOARD".equals(object)) {
                // Here "source" holds the target name that copyBoardToUser stored, and
                // handleCopyBoardResponse uses it as the fallback name when the response board has
                // no ID.
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    // callback with board;
                    String boardName = (String) map.get("source");
                    handleCopyBoardResponse(response, boardName);
                } else {
                    this.listener.onCopyBoardFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("DUPLICATEBOARD".equals(object)) {
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    // The name falls back to an empty string when the response has no board, and
                    // handleCopyBoardResponse checks it with StringUtils.isEmpty before looking
                    // for a cached board.
                    String name = "";
                    if (response.hasData() && response.getData().getBoard() != null) {
                        name = response.getData().getBoard().getId();
                    }
                    handleCopyBoardResponse(response, name);
                } else {
                    this.listener.onCopyBoardFailed(response.getCode().getValue(), response.getMessage());
                }
            }else if ("CREATEBOARD".equals(object)) {
                // The source board name from the map sends both success and failure to the
                // WithSource callbacks.
                String boardName = (String) map.get("source");
                handleCreateBoardResponse(response, boardName);
            }
        } else if (obj != null && obj instanceof String) {
            String msgType = (String) obj;
            // BOARD is the tag setBoardFavorite uses when the user owns the board.
            if ("BOARD".equals(msgType)) {
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onBoardRequestSuccess();
                } else {
                    this.listener.onBoardRequestFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("CREATEBOARD".equals(msgType)) {
                // A null source picks the plain onBoardCreated or onCreateBoardFailed callbacks;
                // createBoard and createBoardForMe use this string tag.
                handleCreateBoardResponse(response, null);
            } else if ("BOARDMEMBER".equals(msgType)) {
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onMemberRequestSuccess();
                } else if (response
                        .getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    this.listener.onMemberRequestFailed(response.getDetailCode().getValue(), response.getMessage());
                } else {
                    this.listener.onMemberRequestFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("CATEGORY".equals(msgType)) {
                // CATEGORY covers creating, renaming and deleting categories and moving boards,
                // and on success each goes through handleCategoryResponse.
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    handleCategoryResponse(response);
                } else {
                    this.listener.onCategoryRequestFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("SEARCH".equals(msgType)) {
                // The search text is taken from the first BOARD_REQUEST_SEARCH_TEXT parameter of
                // the original request, so both the result and the failure callback can name the
                // query; it stays null when that parameter is absent.
                String filter = null;

                if (request.getParamsCount() > 0) {
                    for (Item item : request.getParamsList()) {
                        if (item.getName() == ParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            filter = item.getStringValue();
                            break;
                        }
                    }
                }

                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    handleSearchResponse(response, filter);
                } else {
                    this.listener.onSearchFailed(response.getCode().getValue(), response.getMessage(), filter);
                }
            } else if ("SET_ISCONVERSATION".equals(msgType)) {
                // SET_ISCONVERSATION reports through the same success and failure callbacks as
                // BOARD.
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onBoardRequestSuccess();
                } else {
                    this.listener.onBoardRequestFailed(response.getCode().getValue(), response.getMessage());
                }
            } else if ("DUPLICATEBOARD".equals(msgType)) {
                // The string-tagged form, used by duplicateBoard, behaves exactly like the
                // map-tagged DUPLICATEBOARD branch above.
                if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    String name = "";
                    if (response.hasData() && response.getData().getBoard() != null) {
                        name = response.getData().getBoard().getId();
                    }
                    handleCopyBoardResponse(response, name);
                } else {
                    this.listener.onCopyBoardFailed(response.getCode().getValue(), response.getMessage());
                }
            }
        }
    }

    /**
     * Chooses the callback from the result code and from whether a source name is present; for
     * example, a limit error with source "Plan" calls onCreateBoardFailedWithSource with the
     * detail code, the message and "Plan".
     */
    private void handleCreateBoardResponse(DownloadCallback response, String sourceBoardName) {
        if (this.listener == null) {
            log.warn(
                    "onResponseCreateBoard(), board_list_view object is null");
            return;
        }

        if (response.getCode() == ResultCode.RESPONSE_SUCCESS) {
            // A null or empty source takes the plain path, so onBoardCreatedWithSource is only
            // reached with a non-empty name.
            if (StringUtils.isEmpty(sourceBoardName)) {
                this.onBoardCreated(response);
            } else {
                onBoardCreatedWithSource(response, sourceBoardName);
            }
        } else if (response
                .getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
            if (StringUtils.isEmpty(sourceBoardName)) {
                this.listener.onCreateBoardFailed(response.getDetailCode().getValue(), response.getMessage());
            } else {
                this.listener.onCreateBoardFailedWithSource(response.getDetailCode().getValue(), response.getMessage(), sourceBoardName);
            }
        } else {
            if (StringUtils.isEmpty(sourceBoardName)) {
                this.listener.onCreateBoardFailed(response.getCode().getValue(), response.getMessage());
            } else {
                this.listener.onCreateBoardFailedWithSource(response.getCode().getValue(), response.getMessage(), sourceBoardName);
            }
        }
    }

    /**
     * Reports the cached user board whose board ID equals the response board's ID, or the fallback
     * boardName when that ID is empty. Only user boards are searched, and when none matches, a
     * fresh BoardItem with no board data is reported instead.
     */
    private void handleCopyBoardResponse(DownloadCallback response, String boardName) {
        if (response != null && response.hasData()
                && response.getData().hasBoard() && !StringUtils.isEmpty(boardName)) {
            if (this.listener != null) {
                String name = response.getData().getBoard().getId();
                if (StringUtils.isEmpty(name)) {
                    name = boardName;
                }
                // This is a linear scan, and the first match in the map's iteration order wins.
                for (Long boardId : this.boards.keySet()) {
                    BoardItem board = this.boards.get(boardId);
                    if (!StringUtils.isEmpty(board.getBoardId()) && board.getBoardId().equals(name)) {
                        this.listener.onBoardCopied(board);
                        return;
                    }
                }
                BoardItem boardItem = new BoardItem(this.client);
                boardItem.setManager(this);
                this.listener.onBoardCopied(boardItem);
            }
        } else {
            // A response without board data, or an empty boardName, is reported with the fixed
            // code 500 and a generic message.
            this.listener.onCopyBoardFailed(500, "copy board failed");
        }
    }

    /**
     * Reports the first category in the response that is already cached; a category the response
     * names but no push update has added yet counts as not found and yields onCategoryNotFound
     * with code 500.
     */
    private void handleCategoryResponse(DownloadCallback response) {
        ClientInfo c = response.getData().getClientInfo();
        if (c.getCategoriesList() == null) {
            return;
        }

        for (CategoryProto category : c.getCategoriesList()) {
            CategoryItem i = this.categories.get(category.getId());
            if (i != null) {
                this.listener.onCategoryChanged(i);
                return;
            }
        }

        this.listener.onCategoryNotFound(500, "category not found in dict");
    }

    /**
     * Shares onBoardCreatedWithSource with a null source, which picks the plain onBoardCreated
     * callback.
     */
    public void onBoardCreated(DownloadCallback response) {
        this.onBoardCreatedWithSource(response, null);
    }

    /**
     * Wraps the response board in a new BoardItem for the callback only; it is not added to
     * boards, which change only through session or push data.
     */
    public void onBoardCreatedWithSource(DownloadCallback response, String sourceBoardName) {
        // if board_list_view instance is nil ,return direct.
        if (listener == null) {
            return;
        }

        // Any missing part of the response returns quietly, with no callback at all.
        if (response == null || response.getData() == null
                || response.getData().getBoard() == null
                || response.getData().getBoard().getId() == null) {
            return;
        }

        BoardItem boardItem = new BoardItem(this.client);
        boardItem.setManager(this);
        boardItem.setBoard(response.getData().getBoard());
        // notify ui to update local boards if needed.
        if (listener != null) {
            if (sourceBoardName == null) {
                this.listener.onBoardCreated(boardItem);
            } else {
                this.listener.onBoardCreatedWithSource(boardItem, sourceBoardName);
            }
        }
    }

    /**
     * Builds a fresh list on each call with the default category, every cached category and, while
     * conversations are enabled, the conversation category; CategoryComparator then decides the
     * final order, so insertion order does not fix positions.
     */
    @Override
    public List<CategoryItem> getCategories() {
        Vector<CategoryItem> list = new Vector<CategoryItem>();

        // defaultCategory is null only before the first reload.
        if (defaultCategory != null) {
            list.add(defaultCategory);
        }

        for (Long id : categories.keySet()) {
            list.add(categories.get(id));
        }

        // Add conversation category finally if have
        if (isConversationEnabled() && conversationCategory != null) {
            list.add(conversationCategory);
        }

        Collections.sort(list, new CategoryComparator());

        return list;
    }

    /**
     * The conversation category, matched by ID 1, returns every conversation board. Any other
     * category gets the user boards with the same category ID. When the category reports
     * isDefault(), it also gets boards whose category ID is not cached; for example, a board still
     * pointing at a deleted category 7 shows up under the default category.
     */
    @Override
    public List<BoardItem> getBoardsInCategory(CategoryItem category) {
        Vector<BoardItem> list = new Vector<BoardItem>();

        if (category == null)
            return list;
        if (conversationCategory != null
                && category.getCategoryId() == conversationCategory
                        .getCategoryId()) {
            for (Long id : conversationBoards.keySet()) {
                list.add(conversationBoards.get(id));
            }
        } else {
            for (Long id : boards.keySet()) {
                BoardItem b = boards.get(id);
                if (b.getCategoryId() == category.getCategoryId()) {
                    list.add(b);
                } else if (category.isDefault()
                        && categories.get(b.getCategoryId()) == null) {
                    list.add(b);
                }
            }
        }

        // The list is a fresh, sorted Vector, so callers may change it without touching the maps.
        Collections.sort(list, new BoardComparator());

        return list;
    }

    /**
     * Counts with the same matching rules as getBoardsInCategory without building or sorting a
     * list, so the two must be changed together.
     */
    @Override
    public int countBoardsInCategory(CategoryItem category) {
        int result = 0;

        if (category == null)
            return result;

        if (conversationCategory != null
                && category.getCategoryId() == conversationCategory
                        .getCategoryId()) {
            result += this.conversationBoards.size();
        } else {
            for (Long id : this.boards.keySet()) {
                BoardItem b = this.boards.get(id);
                if (b.getCategoryId() == category.getCategoryId()) {
                    ++result;
                } else if (category.isDefault()
                        && categories.get(b.getCategoryId()) == null) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Merges user and conversation boards into one list sorted by BoardNameComparator, with no
     * category filter.
     */
    @Override
    public List<BoardItem> getAllBoards() {
        Vector<BoardItem> list = new Vector<BoardItem>();

        for (Long id : boards.keySet()) {
            list.add(boards.get(id));
        }

        for (Long id : conversationBoards.keySet()) {
            list.add(conversationBoards.get(id));
        }

        Collections.sort(list, new BoardNameComparator());
        return list;
    }

    /**
     * A loaded board is mapped to the conversation category, which is null while it does not
     * exist. Otherwise the lookup uses the categories map, which never holds the default category,
     * so boards with ID 0 or an uncached category get null.
     */
    @Override
    public CategoryItem getCategoryOf(BoardItem board) {
        if (board == null) return null;
        if (board.isLoaded()) return this.conversationCategory;
        long id = board.getCategoryId();
        return this.categories.get(id);
    }

    /**
     * Same as createBoardWithSource with no source.
     */
    @Override
    public int createBoard(String name) {
        return createBoardWithSource(name, null);
    }

    /**
     * Returns 400 for a null name and 500 without a client, and otherwise whatever the chat
     * manager returns. Each request carries a fresh random client UUID. A non-empty source
     * switches the tag from the string to a map, so onResponse reports the result through the
     * WithSource callbacks.
     */
    @Override
    public int createBoardWithSource(String name, String source) {
        if (name == null)
            return 400;
        if (client == null)
            return 500;

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setClientUuid(UUID.randomUUID().toString());
        func.setName(name);

        if (StringUtils.isEmpty(source))
            return client.getChatManager().createBoard(
                    func.build(), this, "CREATEBOARD");
        else {
            Map map = new HashMap();
            map.put("type", "CREATEBOARD");
            map.put("source", source);
            return client.getChatManager().createBoardWithContext(func.build(), this, map);
        }
    }

    /**
     * Differs from createBoard only by the personal flag, and uses the same CREATEBOARD tag, so
     * its result arrives through onBoardCreated or onCreateBoardFailed.
     */
    @Override
    public int createBoardForMe(String name) {
        if (name == null) {
            return 400;
        }
        if (client == null) {
            return 500;
        }

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setClientUuid(UUID.randomUUID().toString());
        func.setName(name);
        func.setPersonal(true);

        return client.getChatManager().createBoard(func.build(), this, "CREATEBOARD");
    }

    /**
     * Any missing input, including a null name, returns 500. updateBoardName is called on the
     * keep-alive timer before sending, so it happens whether or not the server later accepts the
     * rename. No callback is passed, so onResponse never sees this request.
     */
    @Override
    public int renameBoard(BoardItem board, String newName) {
        if ((client == null) || (board == null) || (board.getBoardId() == null)
                || (newName == null))
            return 500;

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setClientUuid(UUID.randomUUID().toString());
        func.setId(board.getBoardId());
        // Set the new name
        func.setName(newName);

        client.getKeepAliveTimer().updateBoardName(newName, board.getBoardId());

        return client.getChatManager().updateBoard(func.build());
    }

    /**
     * 复制白板
     */
    @Override
    public int duplicateBoard(BoardItem board, String name) {
        // The source board ID is nested as RequestMessage inside BoardProto inside ClientInfo,
        // while func carries only the new name and a fresh UUID; the string tag DUPLICATEBOARD
        // routes the result to onBoardCopied or onCopyBoardFailed.
        if ((client == null) || (board == null) || (name == null))
            return 500;
        
        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setClientUuid(UUID.randomUUID().toString());
        func.setName(name);

        RequestMessageBuilder request = RequestMessage.newBuilder();
        request.setId(board.getBoardId());

        BoardProto.BoardProtoBuilder board1 = BoardProto.newBuilder();
        board1.setBoard(request.build());

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo.newBuilder();

        client1.addBoard(board1.build());

        return client.getChatManager().duplicateBoard(client1.build(), func.build(), this,
                "DUPLICATEBOARD");
    }

    /**
     * The target name goes into func's ID and the source board ID is nested inside ClientInfo, as
     * in duplicateBoard. The map tag stores the target name as "source", so the CREATEANDCOPYBOARD
     * branch can fall back to it when reporting.
     */
    public int copyBoardToUser(BoardItem board, String name) {
        if ((client == null) || (board == null) || (board.getBoardId() == null) || (name == null)) {
            return 500;
        }

        log.info("copy user board " + board.getBoardId() + " to " + name);

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(name);

        RequestMessageBuilder request = RequestMessage.newBuilder();
        request.setId(board.getBoardId());

        BoardProto.BoardProtoBuilder board1 = BoardProto.newBuilder();
        board1.setBoard(request.build());

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo.newBuilder();
        client1.addBoard(board1.build());

        HashMap map = new HashMap();
        map.put("type", "CREATEANDCOPYBOARD");
        map.put("source", name);
        return client.getChatManager().copyBoard(client1.build(), func.build(),
                false, null, null, this, map);
    }

    /**
     * Owners send a board request tagged BOARD and other users a member request tagged
     * BOARDMEMBER, each with the board's push-off flag from the keep-alive timer; only the board
     * ID goes into the message.
     */
    @Override
    public int setBoardFavorite(BoardItem board) {
        if ((client == null) || (board == null) || (board.getBoardId() == null))
            return 500;

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(board.getBoardId());

        boolean pushNotification = client.getKeepAliveTimer().isPushNotificationOff(
                board.getBoardId());
        if (board.isOwner())
            return client.getChatManager().sendBoardRequest(
                    func.build(), this, "BOARD", pushNotification);
        else
            return client.getChatManager().sendMemberRequest(
                    func.build(), this, "BOARDMEMBER", pushNotification);
    }

    /**
     * Sends a member update carrying only the board ID, tagged BOARDMEMBER, with the board's
     * push-off flag.
     */
    public int removeBoardMember(BoardItem board) {
        if ((client == null) || (board == null) || (board.getBoardId() == null))
            return 500;

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(board.getBoardId());
        boolean pushNotification = client.getKeepAliveTimer().isPushNotificationOff(
                board.getBoardId());
        return client.getChatManager().sendMemberUpdate(
                func.build(), this, "BOARDMEMBER", pushNotification);
    }

    /**
     * 删除白板
     *
     * @param board 要删除的白板
     */
    @Override
    public int deleteBoard(BoardItem board) {
        // Deleting a board issues exactly the same request as removeBoardMember, so its result
        // also arrives through the member callbacks.
        return this.removeBoardMember(board);
    }

    /**
     * The email serves both as the request ID and as the key for the push-off lookup, and the
     * request goes out as a member update.
     */
    @Override
    public int addBoardMemberByEmail(String email) {
        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(email);
        boolean pushNotification = client.getKeepAliveTimer().isPushNotificationOff(
                email);
        return client.getChatManager().sendMemberUpdate(
                func.build(), this, "BOARDMEMBER", pushNotification);
    }

    /**
     * Same message as addBoardMemberByEmail, but sent through sendMemberRequest.
     */
    @Override
    public int removeBoardMemberByEmail(String email) {
        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(email);
        boolean pushNotification = client.getKeepAliveTimer().isPushNotificationOff(
                email);
        return client.getChatManager().sendMemberRequest(
                func.build(), this, "BOARDMEMBER", pushNotification);
    }

    /**
     * The leave request carries only the board ID and no push-off flag, and its result comes back
     * tagged BOARDMEMBER.
     */
    @Override
    public int leaveBoard(BoardItem board) {
        if ((client == null) || (board == null) || (board.getBoardId() == null)) {
            return 500;
        }

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(board.getBoardId());

        return client.getChatManager().sendLeaveRequest(
                func.build(), this, "BOARDMEMBER");
    }

    /**
     * The checks run in order: a missing client, board, board ID or role returns 500, both lists
     * null returns 500, and any role other than read or read-write returns 400. Then one
     * permission is added per user ID and per email; for example, two IDs and one email give three
     * permissions.
     */
    @Override
    public int addBoardMembersWithRole(BoardItem board, BoardRole role,
            List<String> userIds, List<String> emails, boolean sendNotifications,
            String message) {
        if ((client == null) || (board == null)
                || (board.getBoardId() == null) || role == null) {
            return 500;
        }

        if ((userIds == null) && (emails == null)) {
            return 500;
        }

        if ((role != BoardRole.BOARD_READ)
                && (role != BoardRole.BOARD_READ_WRITE)) {
            return 400;
        }

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(board.getBoardId());

        if (userIds != null) {
            for (String c : userIds) {
                ClientInfo.CommentAuthorMessageBuilder b = ClientInfo
                        .newBuilder();
                b.setId(c);

                PermissionProtoBuilder cmd = PermissionProto.newBuilder();
                cmd.setUser(b.build());
                // AccessLevel.valueOf needs a constant with exactly the role's name, or it throws
                // IllegalArgumentException; the role check above limits this to the two accepted
                // roles.
                cmd.setAccessType(AccessLevel.valueOf(role.name()));
                func.addPermission(cmd.build());
            }
        }

        if (emails != null) {
            for (String c : emails) {
                ClientInfo.CommentAuthorMessageBuilder b = ClientInfo
                        .newBuilder();
                b.setEmail(c);

                PermissionProtoBuilder cmd = PermissionProto.newBuilder();
                cmd.setUser(b.build());
                cmd.setAccessType(AccessLevel.valueOf(role.name()));
                func.addPermission(cmd.build());
            }
        }

        boolean pushNotification = client.getKeepAliveTimer()
                .isPushNotificationOff(board.getBoardId());

        // sendNotifications is passed through, and the final argument is false here, where
        // addBoardMembersByEmail passes true.
        return client.getChatManager().inviteMembers(func.build(), message, this,
                "BOARDMEMBER", pushNotification, sendNotifications, false);
    }

    /**
     * Works from a raw binder ID rather than a BoardItem and rejects a null or "" ID with 500. It
     * accepts a third list, extra emails, and returns 500 only when all three lists are null.
     */
    @Override
    public int addBoardMembersByEmail(String binderId, BoardRole role,
            List<String> userIds, List<String> emails, List<String> extraEmails,
            String message, boolean requirePro) {
        if ((client == null) || (binderId == null)
                || binderId.equals("") || role == null) {
            return 500;
        }

        if ((userIds == null) && (emails == null) && (extraEmails == null)) {
            return 500;
        }

        if ((role != BoardRole.BOARD_READ)
                && (role != BoardRole.BOARD_READ_WRITE)) {
            return 400;
        }

        RequestMessageBuilder func = RequestMessage.newBuilder();
        func.setId(binderId);

        if (userIds != null) {
            for (String c : userIds) {
                ClientInfo.CommentAuthorMessageBuilder b = ClientInfo
                        .newBuilder();
                b.setId(c);

                PermissionProtoBuilder cmd = PermissionProto.newBuilder();
                cmd.setUser(b.build());
                cmd.setAccessType(AccessLevel.valueOf(role.name()));
                func.addPermission(cmd.build());
            }
        }

        if (emails != null) {
            for (String c : emails) {
                ClientInfo.CommentAuthorMessageBuilder b = ClientInfo
                        .newBuilder();
                b.setEmail(c);

                PermissionProtoBuilder cmd = PermissionProto.newBuilder();
                cmd.setUser(b.build());
                cmd.setAccessType(AccessLevel.valueOf(role.name()));
                func.addPermission(cmd.build());
            }
        }

        if (extraEmails != null) {
            for (String c : extraEmails) {
                ClientInfo.CommentAuthorMessageBuilder b = ClientInfo
                        .newBuilder();
                // Extra emails go into a separate field of the user entry, so the server can tell
                // them apart from plain emails.
                b.setExtraEmail(c);

                PermissionProtoBuilder cmd = PermissionProto.newBuilder();
                cmd.setUser(b.build());
                cmd.setAccessType(AccessLevel.valueOf(role.name()));
                func.addPermission(cmd.build());
            }
        }

        boolean pushNotification = client.getKeepAliveTimer()
                .isPushNotificationOff(binderId);

        // requirePro takes the argument position that addBoardMembersWithRole uses for
        // sendNotifications, and the final argument is true.
        return client.getChatManager().inviteMembers(func.build(), message, this,
                "BOARDMEMBER", pushNotification, requirePro, true);
    }

    /**
     * A new category is sent with only a name, since the server assigns the ID; the CATEGORY tag
     * sends the result to handleCategoryResponse.
     */
    @Override
    public int createCategory(String name) {
        if (client == null || name == null)
            return 500;

        CategoryProto.CategoryProtoBuilder category = CategoryProto.newBuilder();
        category.setName(name);

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo
                .newBuilder();
        client1.addCategory(category.build());

        return client.getChatManager().createCategory(
                client1.build(), this, "CATEGORY");
    }

    /**
     * Sends the category's ID with the new name; the local item keeps its old name until a push
     * update arrives.
     */
    @Override
    public int renameCategory(CategoryItem category, String newName) {
        if (client == null || category == null || newName == null)
            return 500;

        CategoryProto.CategoryProtoBuilder category1 = CategoryProto.newBuilder();
        category1.setId(category.getCategoryId());
        category1.setName(newName);

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo
                .newBuilder();
        client1.addCategory(category1.build());

        return client.getChatManager().updateCategory(
                client1.build(), this, "CATEGORY");
    }

    /**
     * One request both deletes the category and resets every board currently listed in it to
     * category 0, so those boards fall back to the default category. For the default category
     * itself, the listed boards include uncached-category boards, and an empty category sends only
     * the category entry.
     */
    @Override
    public int deleteCategory(CategoryItem category) {
        if (client == null || category == null)
            return 500;

        CategoryProto.CategoryProtoBuilder category1 = CategoryProto.newBuilder();
        category1.setId(category.getCategoryId());

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo
                .newBuilder();
        client1.addCategory(category1.build());

        // Clear the category ID of the boards in this category.
        List<BoardItem> boards = getBoardsInCategory(category);
        if (boards != null) {
            for (BoardItem b : boards) {
                // Boards are identified by sequence only, the same key the boards map uses.
                BoardProtoBuilder board = BoardProto.newBuilder();
                board.setSequence(b.getSequence());
                board.setCategory(0L);
                client1.addBoard(board.build());
            }
        }

        return client.getChatManager().deleteCategory(
                client1.build(), this, "CATEGORY");
    }

    /**
     * Runs only for boards added by push, and only for non-conversation boards with a cached
     * category, since getCategoryOf returns null otherwise. It sets the board's order to the first
     * listed board's order minus 100; for example, a first board at 250.0 gives "150.0".
     */
    private void setBoardSequence(BoardItem board) {
        if (client == null || board == null)
            return;
        if (board.getBoardInfo() == null || board.getBoardInfo().isConversation())
            return;

        CategoryItem category = getCategoryOf(board);
        if (category == null)
            return;
        List<BoardItem> list = getBoardsInCategory(category);
        if (list == null || list.size() == 0)
            return;
        // When the new board already sorts first, nothing is sent.
        if (list.get(0).getSequence() == board.getSequence())
            return;

        // Place the board before the first board of its category
        float order = list.get(0).getOrder() - 100;
        BoardProtoBuilder board1 = BoardProto.newBuilder();
        board1.setSequence(board.getSequence());
        board1.setOrder(String.valueOf(order));

        log.info(
                "set board sequence=" + board.getSequence()
                        + ", order=" + board1.getOrder());

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo
                .newBuilder();
        client1.addBoard(board1.build());
        // This update is sent with no callback and no tag, so onResponse gets nothing for it.
        client.getChatManager().updateUserBoards(client1.build(),
                null, null);
    }

    /**
     * Identifies the board by sequence when it is non-zero and otherwise by its board ID nested in
     * a RequestMessage; the cached board keeps its old category until a push update changes it.
     */
    @Override
    public int moveBoardToCategory(BoardItem board, CategoryItem category) {
        if (client == null || board == null || category == null)
            return 500;

        BoardProtoBuilder board1 = BoardProto.newBuilder();
        if (board.getSequence() != 0) {
            board1.setSequence(board.getSequence());
        } else {
            RequestMessageBuilder request1 = RequestMessage.newBuilder();
            request1.setId(board.getBoardId());
            board1.setBoard(request1.build());
        }
        board1.setCategory(category.getCategoryId());

        ClientInfo.CommentAuthorMessageBuilder client1 = ClientInfo
                .newBuilder();
        client1.addBoard(board1.build());

        return client.getChatManager().updateUserBoards(
                client1.build(), this, "CATEGORY");
    }

    /**
     * Keeps only the server hits that match a cached user board by board ID, in response order,
     * and drops entries without an ID. Conversation boards are not matched, and an empty list is
     * still delivered with the keywords.
     */
    private void handleSearchResponse(DownloadCallback response, String keywords) {
        Vector<BoardItem> list = new Vector<BoardItem>();

        if (response.getData() != null && response.getData().getClientInfo() != null) {
            ClientInfo c = response.getData().getClientInfo();
            if (c.getBoardsCount() != 0) {
                for (BoardProto b : c.getBoardsList()) {
                    if (b.getBoard() == null)
                        continue;
                    String id2 = b.getBoard().getId();
                    if ((id2 == null) || (id2.length() == 0))
                        continue;
                    for (BoardItem i : boards.values()) {
                        if (id2.equals(i.getBoardId()))
                            list.add(i);
                    }
                }
            }
        }

        if (this.listener != null) {
            this.listener.onSearchResult(list, keywords);
        }
    }

    /**
     * Only the UploadBoardCover tag is handled; the response object is not read, and a matching
     * tag alone calls onBoardRequestSuccess.
     */
    @Override
    public void onRequestDone(Object obj, String reserved1, String reserved2, PageCallback func, DownloadCallback response) {
        if (obj instanceof String && ((String) obj).equals("UploadBoardCover")) {
            if (listener != null) {
                listener.onBoardRequestSuccess();
            }
        }
    }

    /**
     * Always returns null, whatever the ID.
     */
    @Override
    public ResourceProto getBoardByIdOrNull(long boardId) {
        // Nothing here
        return null;
    }

    /**
     * Returns 400 for an empty path or null board and 404 when the path is not a non-empty regular
     * file. It wraps the file as a named resource with a fresh UUID and timestamp inside an upload
     * request, and sends it through the presence manager; completion arrives at onRequestDone.
     */
    @Override
    public int uploadBoardCover(BoardItem board, String path) {

        if (StringUtils.isEmpty(path) || board == null) {
            return 400;
        }
        File file = new File(path);
        // isFile already fails for a missing path, so the extra checks mainly reject zero-length
        // files.
        if (!file.isFile()
                || !file.exists()
                || file.length() == 0) {
            return 404;
        }

        String filename = file.getName();

        // Build resource for file
        ResourceProto.ResourceProtoBuilder resource = ResourceProto.newBuilder();
        resource.setName(filename);
        resource.setPath(path);
        String uid = UUID.randomUUID().toString();
        resource.setClientUuid(uid);
        resource.setCreatedTime(System.currentTimeMillis());

        // Build board request
        RequestMessageBuilder board1 = RequestMessage.newBuilder();
        board1.setId(board.getBoardId());
        board1.addResource(resource.build());

        // Wrap in upload request
        BoardRequestBuilder.Builder uploadRequest = BoardRequestBuilder.newBuilder();
        uploadRequest.setBoard(board1.build());

        boolean pushNotification = client.getKeepAliveTimer().isPushNotificationOff(board.getBoardId());
        List<Item> items = new Vector<Item>();
        // The push-off parameter is added only when the keep-alive timer reports notifications off
        // for this board.
        if (pushNotification) {
            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            items.add(item.build());
        }

        Item.Builder item = Item.newBuilder();
        item.setName(ParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
        // The resource type "cover" is added on every call, so the parameter list is never empty
        // and the size check below always passes.
        item.setStringValue("cover");
        items.add(item.build());

        //Wrap in page request
        PageCallback.RequestBuilder req = PageCallback.newBuilder();
        req.setType(MessageType.BOARD_REQUEST_UPLOAD_RESOURCE);
        // The page request gets its own random sequence, separate from the resource's client UUID.
        req.setSequence(UUID.randomUUID().toString());
        req.setObject(uploadRequest.build());
        if (items.size() > 0) {
            req.addAllParams(items);
        }

        // And send it
        return this.client.getPresenceManager().sendRequest(
                req.build(), this, "UploadBoardCover");
    }
}
