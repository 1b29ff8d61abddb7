/*
 * Keeps a local cache of one board page's elements and comments, and sends the requests that
 * create, rename, delete, rotate and upload page content through the session's message manager.
 * insertPage fills elementMap and commentMap once from the stored page. Later onPageUpdated calls
 * bring the maps in line with the page and report additions, updates and removals to the listener.
 * The mutating methods never change the maps themselves: after a request returns, they read the
 * maps back to check whether the change has arrived. A separate editor-lock flow sends editor
 * requests, renews them from onTick while editing is true, and resolves them in onResponse.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Annotation;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.BoardStatusType;
import com.belrazo.board.BoardProto.BoardTag;
import com.belrazo.board.BoardProto.BoardUser;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Item;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Board page store that also serves as its own cache, its upload callback target and its request
 * response handler, so the same instance is passed as callback to the upload manager and message
 * manager.
 */
public class PageContentManager extends BinderStore2 {

    private static final TagLogger LOG = TagLogger.forClass(PageContentManager.class);

    /**
     * Assigned only as a PostingListener wrapping the caller's handler, which is why clearCache
     * can cast it; it stays null until a non-null handler is supplied.
     */
    private BinderListener listener;
    /**
     * Used by getPageId to obtain a page id when the superclass has none, and passed to every
     * PageComment built here; clearCache sets it to null.
     */
    private FeedProvider provider;
    /**
     * Elements keyed by the item's owner name, which is the element key that the create methods
     * generate as a random UUID; locked items are never kept.
     */
    private ConcurrentHashMap<String, PageElement> elementMap;
    /**
     * Comments keyed by comment key; its size is what countVisibleItems reports, so every put or
     * remove can change the status count.
     */
    private ConcurrentHashMap<String, PageComment> commentMap;
    /**
     * Set by insertPage; a value of 0 makes element requests also ask for the board cover to be
     * updated.
     */
    private int pageIndex;
    private int pageSequence;
    /**
     * Guards loadInitialElements so that it runs only on the first insertPage after construction
     * or after setStateWithType.
     */
    private boolean loaded;
    /**
     * True while this page holds the editor; onTick renews the request only while it is set.
     */
    private boolean editing;
    /**
     * Counts onTick calls since the last setEditing call or timed renewal; setEditing resets it to
     * 0.
     */
    private int editTicks;

    /**
     * Starts with no listener or provider and empty maps, then registers with the session so that
     * session events reach this instance.
     */
    public PageContentManager(BinderSession client) {
        super(client);

        this.listener = null;
        this.provider = null;
        this.elementMap = new ConcurrentHashMap<>();
        this.commentMap = new ConcurrentHashMap<>();
        this.loaded = false;

        client.addListener(this);
    }

    /**
     * Rebinds to a new provider and optional handler and empties both maps; loaded is reset so the
     * next insertPage rebuilds them from the page.
     */
    @Override
    public void setStateWithType(BinderListener handler, FeedProvider access) {

        // Clears the superclass cache reference before this instance is installed as its own
        // cache.
        super.setCache((FeedParent)null);

        cache = this;
        provider = access;

        // A null handler keeps whatever listener was set before rather than clearing it.
        if (handler != null) {
            listener = new PostingListener(handler);
        }

        elementMap.clear();
        commentMap.clear();
        loaded = false;
    }

    /**
     * Replaces only the listener, leaving maps and provider unchanged; passing null does nothing.
     */
    @Override
    public void setState(BinderListener handler) {

        if (handler != null) {
            listener = new PostingListener(handler);
        }
    }

    /**
     * Detaches this instance from upload callbacks, the provider and session events, and clears
     * the PostingListener's delegate so no further events reach the old handler.
     */
    @Override
    public void clearCache() {

        client.getUploadManager().removeCallbacks(this);

        provider = null;
        // The cast holds because listener is only ever assigned a PostingListener.
        if (listener != null) {
            ((PostingListener) listener).setDelegate(null);
        }

        client.removeListener(this);
    }

    /**
     * Unregisters from the session when the object is finalized, the same as the last step of
     * clearCache.
     */
    @Override
    public void finalize() {

        client.removeListener(this);
    }

    /**
     * Stores the page and revision through the superclass, then records index and sequence; the
     * element and comment maps are filled only on the first call.
     */
    @Override
    public void insertPage(Page page, String revision, int index, int sequence) {

        super.setPageWithBoardId(page, revision);

        pageIndex = index;
        pageSequence = sequence;

        if (!loaded) {
            loaded = true;
            loadInitialElements();
        }
    }

    /**
     * Builds cache objects for every live item and annotation in the stored page, skipping locked
     * items and deleted annotations, without notifying the listener.
     */
    private void loadInitialElements() {

        if (this.page == null) {
            return;
        }
        if (this.page.getItemCount() > 0) {
            for (Item element : this.page.getItemList()) {
                if (element.getLocked()) {
                    continue;
                }

                PageElement elementObj = new PageElement();

                elementObj.setCache(this);
                // The page id comes from getPageId, which may ask the provider for an id when the
                // superclass has none.
                elementObj.setElement(element, this.boardId, this.getPageId());

                this.elementMap.put(element.getOwnerName(), elementObj);
            }
        }
        if (this.page.getLayerCount() > 0) {
            for (Annotation2 ano : this.page.getLayerList()) {
                if (ano.getDeleted()) {
                    continue;
                }
                PageComment comment = new PageComment(this.client);

                comment.bind(this, this.provider);
                comment.setSource(ano, this.boardId, this.page.getTimeout());

                // Stored under getCommentKey here, while onPageUpdated and getComments look
                // entries up with PageComment.keyOf.
                this.commentMap.put(comment.getCommentKey(), comment);
            }
        }
    }

    /**
     * Brings the maps in line with a page update. The incoming page names the items and
     * annotations to check, but item state is read from the stored page; each change is reported
     * to the listener as an add, update or remove.
     */
    @Override
    public void onPageUpdated(Page page) {

        if (page == null) {
            return;
        }
        // An enabled page only triggers the listener's count callback and returns before any items
        // or comments are compared.
        if (page.getEnabled()) {
            if (this.listener != null) {
                this.listener.countVisibleItems();
            }
            return;
        }
        // Having the seconds field set asks the listener for a refresh, and the item and comment
        // checks still run afterwards.
        if (page.hasSeconds()) {
            if (this.listener != null) {
                this.listener.onRefresh();
            }
        }
        // check elements
        if (page.getItemCount() > 0) {
            for (Item element : page.getItemList()) {
                String key = element.getOwnerName();
                // Looks the item up by owner name in the stored page's item list, not the incoming
                // one; an item missing there is logged and skipped.
                Item info = OfflineSync.findByClientUuid(this.page.getItemList(), key);
                if (info == null) {
                    LOG.error("element clientuuid=" + key + " not found");
                    continue;
                }
                PageElement cached = this.elementMap.get(key);
                // A locked item that was never cached is ignored, so deletions of unknown elements
                // produce no callback.
                if (cached == null) {
                    if (info.getLocked()) {
                        continue;
                    }
                    cached = new PageElement();
                    cached.setCache(this);
                    cached.setElement(info, this.boardId, this.getPageId());
                    this.elementMap.put(key, cached);
                    if (this.listener != null) {
                        this.listener.onBoardAdded(cached);
                    }
                } else {
                    // The cached object is refreshed before the locked check so that the removal
                    // callback receives the final state.
                    cached.setElement(info, this.boardId, this.getPageId());
                    if (info.getLocked()) {
                        // element deleted
                        if (this.listener != null) {
                            this.listener.onBoardRemoved(cached);
                        }
                        this.elementMap.remove(key);
                    } else {
                        // update existed element
                        if (this.listener != null) {
                            this.listener.onBoardUpdated(cached);
                        }
                    }
                }
            }
        }

        // check comments
        int prevCount = this.countVisibleItems();
        if (page.getLayerCount() > 0) {
            for (Annotation2 ano : page.getLayerList()) {
                // The incoming annotation's key decides whether this is a new, updated or deleted
                // comment.
                String key = PageComment.keyOf(ano);
                PageComment comment = this.commentMap.get(key);
                if (comment == null) {
                    // A deleted annotation with no cached comment is skipped, so no removal is
                    // reported for a comment the listener never saw.
                    if (ano.getDeleted()) {
                        continue;
                    }
                    comment = new PageComment(this.client);

                    comment.bind(this, this.provider);
                    comment.setSource(ano, this.boardId, this.page.getTimeout());

                    this.commentMap.put(key, comment);
                    if (this.listener != null) {
                        this.listener.onPageAdded(comment);  // comment added
                    }
                } else {
                    // The existing comment is refreshed before the deleted check, so onPageRemoved
                    // sees its last state.
                    comment.setSource(ano, this.boardId, this.page.getTimeout());
                    if (ano.getDeleted()) {
                        if (this.listener != null) {
                            this.listener.onPageRemoved(comment);    // comment deleted
                        }
                        this.commentMap.remove(comment.getCommentKey());
                    } else {
                        if (this.listener != null) {
                            this.listener.onPageUpdated2(comment);   // comment updated
                        }
                    }
                }
            }
        }
        // The status callback fires only when the net comment count changes. For example, with 3
        // comments before, one added and one deleted gives 3 again, so no onStatusChanged is sent;
        // one added alone gives 4 and sends onStatusChanged(4).
        int nowCount = this.countVisibleItems();
        if (prevCount != nowCount) {
            if (this.listener != null) {
                this.listener.onStatusChanged(nowCount);  // status changed
            }
        }
    }

    /**
     * Returns the superclass page id, or asks the provider for one when it is 0; the provider's
     * result is returned but not stored by this class, so each call that finds 0 asks again.
     */
    @Override
    public long getPageId() {
        long result = super.getPageId();
        if ((result == 0) && (this.provider != null)) {
            result = this.provider.saveRecord(this);
        }
        return result;
    }

    public int getPageIndex() {

        return this.pageIndex;
    }

    /**
     * Counts cached comments only; elements are not included.
     */
    @Override
    public int countVisibleItems() {

        return this.commentMap.size();
    }

    /**
     * Returns cached elements in the stored page's item order, leaving out locked items and any
     * item with no cache entry; it is empty when there is no page or no items.
     */
    @Override
    public List<PageElement> getElements() {

        List<PageElement> result = new Vector<PageElement>();

        if ((this.page == null) || (this.page.getItemCount() <= 0)) {
            return result;
        }
        for (Item element : this.page.getItemList()) {
            if (element.getLocked()) {
                continue;
            }
            PageElement cached = this.elementMap.get(element.getOwnerName());
            if (cached != null) {
                result.add(cached);
            }
        }

        return result;
    }

    /**
     * Returns cached comments in the stored page's layer order, leaving out deleted annotations
     * and any annotation with no cache entry.
     */
    @Override
    public List<PageComment> getComments() {

        List<PageComment> result = new Vector<PageComment>();

        if ((page == null) || (page.getLayerCount() <= 0)) {
            return result;
        }
        for (Annotation2 ano : page.getLayerList()) {
            if (ano.getDeleted()) {
                continue;
            }
            PageComment cached = commentMap.get(PageComment.keyOf(ano));
            if (cached != null) {
                result.add(cached);
            }
        }
        return result;
    }

    /**
     * Asks the server to delete one element by sending it back with the locked flag set; returns
     * 400 when the board id, element or client is missing, and otherwise returns the message
     * manager's result.
     */
    @Override
    public int deleteElement(PageElement element) {

        if ((this.boardId == null) || (element == null)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        if (this.client == null) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        // Both the element id and the element key are sent so the server can match the item.
        Item.Builder item = Item.newBuilder();

        item.setUuid(element.getElementId());
        item.setOwnerName(element.getElementKey());
        item.setLocked(true);

        Page.Builder pg = Page.newBuilder();

        // Every page request here puts the page id in the timeout field and the current revision
        // alongside it.
        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        int result = this.client.getMessageManager().deletePageElement(info.build());
        // For a result of 10000, an element still present in elementMap is logged, because this
        // method never removes it and only onPageUpdated does; any other result is logged as a
        // failure.
        if (result == 10000) {
            PageElement cached = this.elementMap.get(element.getElementKey());
            if (cached != null) {
                LOG.error("page element not deleted");
            }
        } else {
            LOG.error("delete page element failed, result=" + result);
        }
        return result;
    }

    /**
     * Deletes several elements in one request, one locked item per element; an empty list still
     * sends a page with no items.
     */
    @Override
    public int deleteElements(List<PageElement> elements) {

        if ((this.boardId == null) || (elements == null)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        if (this.client == null) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        for (PageElement element : elements) {
            Item.Builder item = Item.newBuilder();

            item.setUuid(element.getElementId());
            item.setOwnerName(element.getElementKey());
            item.setLocked(true);

            pg.addItem(item.build());
        }

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        // Only the first page, at index 0, adds the update-cover status; on any other page a null
        // status list is passed.
        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        int result = this.client.getMessageManager().deletePageElementWithList(info.build(), statusList);
        // Each element still cached once the call returns is logged separately.
        if (result == 10000) {
            for (PageElement element : elements) {
                PageElement cached = this.elementMap.get(element.getElementKey());
                if (cached != null) {
                    LOG.error("page element not deleted");
                }
            }
        } else {
            LOG.error("delete page element failed, result=" + result);
        }
        return result;
    }

    /**
     * Creates an element with no type tag by passing the undefined type.
     */
    @Override
    public PageElement createElement(String imagePath) {

        return this.createElementOfType(imagePath, BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    /**
     * Sends a new item and returns the PageElement that exists in elementMap when the call
     * returns; the result is null when input or client is missing, when the call returns anything
     * other than 10000, or when no cache entry has appeared.
     */
    public PageElement createElementOfType(String imagePath, BinderTypes.PageElementType elementType) {

        if ((imagePath == null) || (this.boardId == null)) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        LOG.warn("create page element begin");
        long beginTime = System.currentTimeMillis();
        // A fresh UUID becomes the owner name, which is also the elementMap key used afterwards to
        // find the created element.
        String elementKey = UUID.randomUUID().toString();

        Item.Builder item = Item.newBuilder();

        item.setOwnerName(elementKey);
        item.setName(imagePath);

        long nowTime = System.currentTimeMillis();

        // Both size fields are filled with the current time in milliseconds.
        item.setSizeBytes(nowTime);
        item.setTotalBytes(nowTime);

        // Any defined type is sent as a tag titled TYPE whose start time holds the type's value.
        if (elementType != BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            BoardTag.Builder item_tag = BoardTag.newBuilder();
            item_tag.setTitle("TYPE");
            item_tag.setStartTime(elementType.getValue());
            item.addItems(item_tag.build());
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        // Passes true as the last argument, where buildKey passes false for the same request.
        int code = this.client.getMessageManager().createPageElement(info.build(), statusList, true);

        long period = System.currentTimeMillis() - beginTime;
        LOG.warn("create page element end, cost=" + period);
        if (code == 10000) {
            PageElement cached = this.elementMap.get(elementKey);
            if (cached == null) {
                LOG.error("page element not created");
            }
            return cached;
        }

        LOG.error("create page element failed, result=" + code);
        return null;
    }

    /**
     * Same as buildKey with the undefined type, returning only the new element key.
     */
    @Override
    public String resolveName(String imagePath) {
        return this.buildKey(imagePath, BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    /**
     * Builds the same create-element request as createElementOfType but passes false to
     * createPageElement and returns the generated key instead of the cached element.
     */
    @Override
    public String buildKey(String imagePath, BinderTypes.PageElementType elementType) {

        if ((imagePath == null) || (this.boardId == null)) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        LOG.warn("create page element begin");
        long timeBegin = System.currentTimeMillis();
        String elementKey = UUID.randomUUID().toString();

        Item.Builder item = Item.newBuilder();

        item.setOwnerName(elementKey);
        item.setName(imagePath);

        long nowTime = System.currentTimeMillis();

        item.setSizeBytes(nowTime);
        item.setTotalBytes(nowTime);

        if (elementType != BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            BoardTag.Builder item_tag = BoardTag.newBuilder();
            item_tag.setTitle("TYPE");
            item_tag.setStartTime(elementType.getValue());
            item.addItems(item_tag.build());
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        int code = this.client.getMessageManager().createPageElement(info.build(), statusList, false);

        long timeUsed = System.currentTimeMillis() - timeBegin;
        LOG.warn("create page element end, cost=" + timeUsed + ", clientuuid=" + elementKey);
        // On 10000 the key is returned even when no cache entry has appeared yet; the missing
        // entry is only logged.
        if (code == 10000) {
            PageElement cached = this.elementMap.get(elementKey);
            if (cached == null) {
                LOG.error("page element not created");
            }
            return elementKey;
        }

        LOG.error("create page element failed, result=" + code);
        return null;
    }

    /**
     * Renames an element by sending its id and key with the new title as the item name, and
     * returns the same PageElement on 10000 or null otherwise.
     */
    @Override
    public PageElement renameElement(PageElement element, String title) {

        if ((element == null) || (title == null) || (this.boardId == null)) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        Item.Builder item = Item.newBuilder();

        item.setUuid(element.getElementId());
        item.setOwnerName(element.getElementKey());
        item.setName(title);

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        int code = this.client.getMessageManager().uploadPageElement(info.build(), statusList);

        // The title check reads the element's current title; a mismatch is logged but the element
        // is still returned.
        if (code == 10000) {
            String title2 = element.getElementTitle();
            if ((title2 != null) && (!title2.equals(title))) {
                LOG.error("page svg tag not updated");
            }
            return element;
        }
        LOG.error("update page svg tag failed, result=" + code);
        return null;
    }

    /**
     * Creates a comment for the current session user and returns the PageComment cached under its
     * new key after the call, or null on a missing board id or client, a result other than 10000,
     * or no cache entry.
     */
    @Override
    public PageComment createComment(String path, String title, long scale) {

        if (this.boardId == null) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        String key = UUID.randomUUID().toString();

        BoardUser.Builder access = BoardUser.newBuilder();

        access.setId(this.client.getSession().getUserId());

        Annotation.Builder ano = Annotation.newBuilder();

        // The random key goes in the label and is the commentMap key read back after the call.
        ano.setLabel(key);
        ano.setAccess(access.build());
        // Empty strings are treated like null, so an empty path or title leaves the field unset.
        if ((path != null) && (path.length() > 0)) {
            ano.setTitle(path);
        }
        if ((title != null) && (title.length() > 0)) {
            ano.setOwnerName(title);
        }
        // A scale of 0 or below is not sent.
        if (scale > 0) {
            ano.setScale(scale);
        }
        // The sequence field is filled with the current time in milliseconds.
        ano.setSequence(System.currentTimeMillis());

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addAnnotation(ano.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        int code;
        // The board's notification-off setting decides the silent flag for both send calls.
        boolean silent = this.client.getHeartbeat().isNotificationOff(this.boardId);
        // A non-empty title selects uploadPageComment, while a null or empty title selects
        // createPageComment.
        if ((title != null) && (title.length() > 0)) {
            code = this.client.getMessageManager().uploadPageComment(info.build(), silent);
        } else {
            code = this.client.getMessageManager().createPageComment(info.build(), silent);
        }

        if (code == 10000) {
            // check result
            PageComment cached = this.commentMap.get(key);
            if (cached == null) {
                LOG.error("page comment not created");
            }
            return cached;
        }
        LOG.error("create page comment failed, result=" + code);
        return null;
    }

    /**
     * Sends a comment's id and key with new content as its title; empty or null content sends no
     * title field. Returns 400 on a missing comment, board id or client, and otherwise the message
     * manager's result.
     */
    @Override
    public int updateComment(PageComment comment, String content) {

        if (comment == null) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        if ((this.boardId == null) || (this.client == null)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        // update title
        Annotation.Builder ano = Annotation.newBuilder();

        ano.setId(comment.getCommentId());
        ano.setLabel(comment.getCommentKey());
        if ((content != null) && (content.length() > 0)) {
            ano.setTitle(content);
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addAnnotation(ano.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        int result = this.client.getMessageManager().updatePageComment(info.build());
        // After 10000, the comment's file name is compared with the content, and a mismatch is
        // only logged.
        if (result == 10000) {
            String str = comment.getFileName();
            if ((str != null) && (!str.equals(content))) {
                LOG.error("page comment not updated");
            }
        } else {
            LOG.error("update page comment failed, result=" + result);
        }
        return result;
    }

    /**
     * Deletes a comment by sending its id and key with the locked flag; the map entry is not
     * removed here, so a cached entry after 10000 is logged.
     */
    @Override
    public int deleteComment(PageComment comment) {

        if (comment == null) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        if ((this.boardId == null) || (this.client == null)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        String key = comment.getCommentKey();

        Annotation.Builder ano = Annotation.newBuilder();

        ano.setId(comment.getCommentId());
        ano.setLabel(key);
        ano.setLocked(true);

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addAnnotation(ano.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        int result = this.client.getMessageManager().deletePageComment(info.build());
        if (result == 10000) {
            // check result
            PageComment cached = this.commentMap.get(key);
            if (cached != null) {
                LOG.error("page comment not deleted");
            }
        } else {
            LOG.error("delete page comment failed, result=" + result);
        }
        return result;
    }

    /**
     * Rotates relative to the current rotation and sends the resulting absolute value. For
     * example, a current value of 90 and an argument of 90 send 180, and a negative argument turns
     * the other way.
     */
    @Override
    public int rotatePage(long rotation) {

        if ((this.boardId == null) || (this.client == null)) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        rotation = this.getRotation() + rotation;

        // set rotation
        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());
        pg.setRotation(rotation);

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        int code = this.client.getMessageManager().updatePage(info.build());

        // After 10000, the stored rotation is compared with the value sent, and a mismatch is
        // logged.
        if (code == 10000) {
            if (this.getRotation() != rotation) {
                LOG.error("page rotate not updated");
            }
        } else {
            LOG.error("update page rotate failed, result=" + code);
        }
        return code;
    }

    /**
     * Reports a comment request result. When the response holds exactly one page with exactly one
     * layer, the listener gets two addresses built from SDKConstant.BOARD_DOMAIN_URL, the layer id
     * and the page owner name; any other response shape reports the response code and token
     * instead.
     */
    private void notifyPageUrls(ConnectResponse response, PageComment comment) {

        if (this.listener == null) {
            return;
        }
        // Returns without any callback when there is no listener, no response, no account or no
        // board.
        if ((response == null) ||
                (!response.hasAccount()) ||
                (!response.getAccount().hasBoard())) {
            return;
        }

        BoardInfo7 board = response.getAccount().getBoard();
        if (board.getTagsCount() == 1) {
            Page pg = board.getTags(0);
            if (pg.getLayerCount() == 1) {
                Annotation2 ano = pg.getLayer(0);
                String region_url = SDKConstant.BOARD_DOMAIN_URL + "/p/" + ano.getId();
                String thumbnail_url = SDKConstant.BOARD_DOMAIN_URL + "/t/" + pg.getOwnerName();

                this.listener.onPageEvent(region_url, thumbnail_url, comment);
                return;
            }
        }
        this.listener.onPageEventCode(response.getResponseCode().getNumber(), response.getToken(), comment);
    }

    /**
     * Routes responses by the context passed when the request was sent: a PageComment gets the URL
     * or error report, and a String names an editor action.
     */
    @Override
    public void onResponse(ConnectResponse response, BoardItem request, Object context) {

        if ((context == null) || (response == null)) {
            return;
        }
        if (context instanceof PageComment) {
            PageComment comment = (PageComment)context;
            if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                this.notifyPageUrls(response, comment);
            } else if (this.listener != null) {
                this.listener.onPageEventCode(response.getResponseCode().getNumber(), response.getToken(), comment);
            }
        } else if (context instanceof String) {
            String action = (String) context;
            // A successful editor request sets editing and starts the tick count, while a failure
            // clears editing and reports the code.
            if (action.equals("REQUESTPAGEEDITOR")) {
                if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.acquireEditor();
                } else {
                    this.handleEditorMessage(response.getResponseCode().getNumber(), response.getToken());
                }
            } else if (action.equals("REQUESTPAGEEDITORONTIMER")) {
                if (response.getResponseCode() != ResponseCode.RESPONSE_SUCCESS) {
                    this.handleEditorMessage(response.getResponseCode().getNumber(), response.getToken());
                }
            } else if (action.equals("REMOVEEDITOR")) {
                if (response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.releaseEditor();
                } else {
                    this.handleEditorError(response.getResponseCode().getNumber(), response.getToken());
                }
            }
        }
    }

    /**
     * Clears editing and the tick count, then calls the listener's getBoardId.
     */
    private void releaseEditor() {
        this.setEditing(false);
        if (this.listener != null)
            this.listener.getBoardId();
    }

    private void handleEditorError(int code, String token) {
        this.setEditing(false);

        if (this.listener != null)
            this.listener.onError(code, token);
    }

    /**
     * Stores the fraction done on a PageItem, for example 512 of 2048 gives 0.25; a total of 0
     * gives an infinite or NaN value under floating division. Contexts of other types are ignored.
     */
    @Override
    public void onProgress(Object context, String path, long current, long total) {

        if (context instanceof PageItem) {
            ((PageItem)context).setProgress((current * 1.0) / total);
            if (this.listener != null) {
                this.listener.onItemChanged(context, current, total);
            }
        }
    }

    /**
     * Dispatches a finished transfer by context type, checked in this order, so a context that is
     * a PageItem never reaches the later branches.
     */
    @Override
    public void onCompleted(Object context, String path, String token) {

        if (context == null) {
            return;
        }
        // Loading flags are reset before the listener refreshes.
        if (context instanceof PageItem) {
            ((PageItem)context).resetLoadingFlags();
            if (this.listener != null) {
                this.listener.onRefresh();
            }
        } else if (context instanceof PageComment) {
            if (this.listener != null) {
                this.listener.onPageUpdated2((PageComment)context);
            }
        } else if (context instanceof PageElement) {
            if (this.listener != null) {
                this.listener.onBoardUpdated((PageElement)context);
            }
        }
    }

    /**
     * Starts a download through the upload manager with this instance as callback, so progress and
     * completion come back to onProgress and onCompleted with the same context.
     */
    @Override
    public String invoke(String filePath, String token, Object context) {

        if (this.client == null) {
            return null;
        }
        return this.client.getUploadManager().downloadResource(filePath, token, this, context);
    }

    /**
     * Finds a resource by sequence in the stored page and logs when it is not found.
     */
    @Override
    public BoardPage findItemById(long sequence) {

        if (this.page == null) {
            return null;
        }
        BoardPage res = OfflineSync.findBySequence(this.page.getPageList(), sequence);
        if (res == null) {
            LOG.error("resource sequence=" + sequence + " not found");
            return null;
        }
        return res;
    }

    /**
     * Scans resources from last to first and returns the first whose subtitle equals the path, so
     * when several share a subtitle the latest one wins; with 3 resources it checks indexes 2, 1
     * and 0.
     */
    @Override
    public BoardPage findItemByName(String filePath) {

        if (filePath == null) {
            return null;
        }
        if (this.page == null) {
            return null;
        }

        int count = this.page.getPageCount();

        for (int j = count - 1; j >= 0; j--) {
            BoardPage res = this.page.getPage(j);
            String value = res.getSubtitle();
            if ((value != null) && (filePath.equals(value))) {
                return res;
            }
        }
        return null;
    }

    /**
     * Creates an element with attached resources built from paired title and path lists, and
     * returns the cached element as createElementOfType does.
     */
    @Override
    public PageElement createBoard(String elementTitle, BinderTypes.PageElementType elementType, List<String> titleList, List<String> pathList) {

        if ((elementTitle == null) || (this.boardId == null)) {
            return null;
        }
        if ((titleList == null) || (pathList == null)) {
            return null;
        }
        // The lists are paired by index, so different sizes return null before anything is sent.
        if (titleList.size() != pathList.size()) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        LOG.warn("create page element with multiple resources begin");
        long beginTime = System.currentTimeMillis();
        String elementKey = UUID.randomUUID().toString();

        Item.Builder item = Item.newBuilder();

        item.setOwnerName(elementKey);
        item.setName(elementTitle);

        long nowTime = System.currentTimeMillis();

        item.setSizeBytes(nowTime);
        item.setTotalBytes(nowTime);

        if (elementType != BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            BoardTag.Builder item_tag = BoardTag.newBuilder();
            item_tag.setTitle("TYPE");
            item_tag.setStartTime(elementType.getValue());
            item.addItems(item_tag.build());
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        // Pairs with a null or empty path are skipped, so the resource count can be smaller than
        // the list size.
        for (int i = 0; i < titleList.size(); i++){
            String name = titleList.get(i);
            String path = pathList.get(i);
            if ((path != null) && (path.length() > 0)) {
                BoardPage.Builder resource = BoardPage.newBuilder();
                resource.setUploaderName(UUID.randomUUID().toString());
                resource.setExternalId(path);
                if (name != null && name.length() > 0) {
                    resource.setDescription(name);
                } else {
                    // Without a name the description falls back to the file name of the path, for
                    // example scan.png for a path ending in /docs/scan.png.
                    File destFile = new File(path);
                    resource.setDescription(destFile.getName());
                }
                pg.addPage(resource.build());
            }
        }

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        // When notifications are off for the board, a notification-off status is added, creating
        // the list if page index 0 did not already.
        boolean silent = this.client.getHeartbeat().isNotificationOff(this.boardId);
        if (silent) {
            if (statusList == null) {
                statusList = new Vector<BoardStatus>();
            }

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);

            statusList.add(status.build());
        }

        int code;
        // The choice follows the list size, not the number of resources added, so two entries with
        // empty paths still go through uploadPageElement with no resources attached.
        if (pathList.size() != 0) {
            code = this.client.getMessageManager().uploadPageElement(info.build(), statusList, true);
        } else {
            code = this.client.getMessageManager().createPageElement(info.build(), statusList, true);
        }
        long period = System.currentTimeMillis() - beginTime;
        LOG.warn("create page element with multiple resources end, cost=" + period);

        if (code == 10000) {
            PageElement cached = this.elementMap.get(elementKey);
            if (cached == null) {
                LOG.error("page element with multiple resources not created");
            }
            return cached;
        }

        LOG.error("create page element with multiple resources failed, result=" + code);
        return null;
    }

    /**
     * Same request as createBoard, except that named files are first copied into the session
     * cache, no notification-off status is added, false is passed to the send call, and the
     * generated key is returned.
     */
    @Override
    public String createBoardKey(String elementTitle, BinderTypes.PageElementType elementType,List<String> titleList, List<String> pathList) {

        if ((elementTitle == null) || (this.boardId == null)) {
            return null;
        }
        if ((titleList == null) || (pathList == null)) {
            return null;
        }
        if (titleList.size() != pathList.size()) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        LOG.warn("create page element with multiple resources begin");
        long beginTime = System.currentTimeMillis();
        String elementKey = UUID.randomUUID().toString();

        Item.Builder item = Item.newBuilder();

        item.setOwnerName(elementKey);
        item.setName(elementTitle);

        long nowTime = System.currentTimeMillis();

        item.setSizeBytes(nowTime);
        item.setTotalBytes(nowTime);

        if (elementType != BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
            BoardTag.Builder item_tag = BoardTag.newBuilder();
            item_tag.setTitle("TYPE");
            item_tag.setStartTime(elementType.getValue());
            item.addItems(item_tag.build());
        }

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        for (int i = 0; i < titleList.size(); i++){
            String name = titleList.get(i);
            String path = pathList.get(i);
            if ((path != null) && (path.length() > 0)) {
                BoardPage.Builder resource = BoardPage.newBuilder();
                resource.setUploaderName(UUID.randomUUID().toString());
                String cachePath = path;
                // With a name, the resource path becomes the session cache path plus that name,
                // for example the cache directory followed by cover.png.
                if (name != null && name.length() > 0) {
                    cachePath = this.client.getCachePath() + name;
                    // The copy is skipped when the source already is that cache path.
                    if (!path.equals(cachePath)) {
                        this.client.getLocalStorage().copyFile(path, cachePath);
                    }
                    // From here on, the cache copy is both the external id and the path used for
                    // the description.
                    path = cachePath;
                }
                resource.setExternalId(path);
                if (name != null && name.length() > 0) {
                    resource.setDescription(name);
                } else {
                    File destFile = new File(path);
                    resource.setDescription(destFile.getName());
                }
                pg.addPage(resource.build());
            }
        }

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        int code;
        if (pathList.size() != 0) {
            code = this.client.getMessageManager().uploadPageElement(info.build(), statusList, false);
        } else {
            code = this.client.getMessageManager().createPageElement(info.build(), statusList, false);
        }
        long period = System.currentTimeMillis() - beginTime;
        LOG.warn("create page element with multiple resources end, cost=" + period);
        if (code == 10000) {
            PageElement cached = this.elementMap.get(elementKey);
            if (cached == null) {
                LOG.error("page element with multiple resources not created");
            }
            return elementKey;
        }

        LOG.error("create page element with multiple resources failed, result=" + code);
        return null;
    }


    /**
     * Updates an existing element's title and adds resources from paired lists; it returns the
     * same element on 10000 or null otherwise, with the same validation as createBoard.
     */
    @Override
    public PageElement updateBoard(PageElement element, String elementTitle, List<String> titleList, List<String> pathList) {

        if ((element == null) || (elementTitle == null) || (this.boardId == null)) {
            return null;
        }
        if ((titleList == null) || (pathList == null)) {
            return null;
        }
        if (titleList.size() != pathList.size()) {
            return null;
        }
        if (this.client == null) {
            return null;
        }

        Item.Builder item = Item.newBuilder();

        // Id and key identify the existing item, and the name carries the new title.
        item.setUuid(element.getElementId());
        item.setOwnerName(element.getElementKey());
        item.setName(elementTitle);

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addItem(item.build());

        for (int i = 0; i < titleList.size(); i++){
            String name = titleList.get(i);
            String path = pathList.get(i);
            if ((path != null) && (path.length() > 0)) {
                BoardPage.Builder resource = BoardPage.newBuilder();
                resource.setUploaderName(UUID.randomUUID().toString());
                resource.setExternalId(path);
                if (name != null && name.length() > 0) {
                    resource.setDescription(name);
                } else {
                    File destFile = new File(path);
                    resource.setDescription(destFile.getName());
                }
                pg.addPage(resource.build());
            }
        }

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        List<BoardStatus> statusList = null;

        if (this.getPageIndex() == 0) {
            statusList = new Vector<BoardStatus>();

            BoardStatus.Builder status = BoardStatus.newBuilder();

            status.setType(BoardStatusType.BOARD_REQUEST_UPDATE_COVER);

            statusList.add(status.build());
        }

        int code;
        // Empty lists use updatePageElementWithFlag rather than an upload, since no resources can
        // be attached.
        if (pathList.size() != 0) {
            code = this.client.getMessageManager().uploadPageElement(info.build(), statusList, true);
        } else {
            code = this.client.getMessageManager().updatePageElementWithFlag(info.build(), statusList, true);
        }
        if (code == 10000) {
            String title2 = element.getElementTitle();
            if ((title2 != null) && (!title2.equals(elementTitle))) {
                LOG.error("page svg tag not updated");
            }
            return element;
        }
        LOG.error("update page svg tag failed, result=" + code);
        return null;
    }

    /**
     * No action is taken on this callback.
     */
    @Override
    public void onSuccess(Object context, String path, String token, BoardItem request, ConnectResponse response) {
    }

    @Override
    public void onFailure(Object context, String path, BoardItem request, ConnectResponse response) {
    }

    @Override
    public BoardPage findResource(long sequence) {
        // An empty resource list returns null without searching. findItemById uses a
        // different lookup and logs when nothing is found.
        if ((page == null) || (page.getPageCount() == 0)) {
            return null;
        }

        return OfflineSync.findBySequenceLinear(page.getPageList(), sequence);
    }
    /**
     * The members argument is not used; the lookup is by sequence only.
     */
    @Override
    public BoardPage getResourceById(long sequence, long members) {
        return findResource(sequence);
    }
    /**
     * Always returns null.
     */
    @Override
    public PageGroupItem getLinkedResource(long sequence) {
        return null;
    }

    /**
     * Passes a move straight on to the listener when one is set.
     */
    @Override
    public void onItemMoved(PageItem item, long fromSeq, long toSeq) {
        if (this.listener != null) {
            this.listener.onItemMoved(item, fromSeq, toSeq);
        }
    }

    /**
     * Uploads one local file as a page resource and returns the send result; it returns 400 when
     * the page id is 0, the path is empty, or the path is not an existing regular file.
     */
    @Override
    public int uploadResource(String path) {

        // getPageId may ask the provider for an id here, so this check can trigger a save.
        if ((this.getPageId() == 0) || (StringUtils.isEmpty(path))) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        File destFile = new File(path);
        if (!destFile.exists() || !destFile.isFile()) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }

        String oname = destFile.getName();

        // upload resource object
        BoardPage.Builder resource = BoardPage.newBuilder();

        resource.setDescription(oname);
        resource.setExternalId(path);
        resource.setUploaderName(UUID.randomUUID().toString());
        long nowTime = System.currentTimeMillis();
        resource.setExpireTime(nowTime);
        resource.setRetentionTime(nowTime);

        Page.Builder pg = Page.newBuilder();

        pg.setTimeout(this.getPageId());
        pg.setRevision(this.getRevision());

        pg.addPage(resource.build());

        BoardInfo7.Builder info = BoardInfo7.newBuilder();

        info.setId(this.boardId);
        info.addTags(pg.build());

        AccountInfo.Builder account = AccountInfo.newBuilder();

        account.setBoard(info.build());

        boolean silent = this.client.getHeartbeat().isNotificationOff(this.boardId);

        // The list is always created; the notification-off status, when present, comes before the
        // resource type status.
        List<BoardStatus> statusList = new Vector<BoardStatus>();
        if (silent) {
            BoardStatus.Builder status = BoardStatus.newBuilder();
            status.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            statusList.add(status.build());
        }

        // Every upload marks the resource type with the message vector.
        BoardStatus.Builder status = BoardStatus.newBuilder();
        status.setType(BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE);
        status.setMessage("vector");
        statusList.add(status.build());

        BoardItem.Builder request = BoardItem.newBuilder();

        request.setType(RequestType.BOARD_REQUEST_UPLOAD_BOARD_RESOURCE);
        request.setContent(UUID.randomUUID().toString());
        request.setHeader(account.build());
        request.addAllItems(statusList);

        // The string context UploadPageResource matches no branch in onResponse, so that response
        // produces no listener call there.
        return this.client.getRequests().send(request.build(), this, "UploadPageResource");
    }

    // re-sends the editor request after the tick count passes 300 while editing
    @Override
    public void onTick() {
        // With editTicks starting at 0, calls 1 to 301 only count up to 301, and call 302 sends
        // the renewal and resets to 0, so a renewal goes out every 302 ticks.
        if (this.editing) {
            if (this.editTicks <= 300) {
                this.editTicks ++;
            } else {
                String action = "REQUESTPAGEEDITORONTIMER";
                this.sendEditorRequest(action);
                this.editTicks = 0;
            }
        }
    }

    /**
     * Every change of mode also restarts the renewal count.
     */
    public void setEditing(boolean mode) {
        this.editing = mode;
        this.editTicks = 0;

    }

    /**
     * Starts the editor-lock flow; the outcome arrives in onResponse under the REQUESTPAGEEDITOR
     * action.
     */
    @Override
    public int requestEditor() {
        String action = "REQUESTPAGEEDITOR";
        return this.sendEditorRequest(action);
    }

    /**
     * Sends an editor request tagged with the given action string, which onResponse uses to choose
     * how to handle the reply. It works only for web pages and a non-empty board id, and otherwise
     * returns 406.
     */
    public int sendEditorRequest(String action) {
        BinderTypes.PageType value = this.getPageType();
        // A page that is not a web page clears editing and notifies the listener with 406, while
        // an empty board id returns 406 without any callback.
        if ((value == null) || (value != BinderTypes.PageType.PAGE_TYPE_WEB)) {
            this.handleEditorMessage(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "not support page type");
            return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        }
        if (StringUtils.isEmpty(this.getBoardId())) {
            return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        }

        BoardInfo7.Builder board = BoardInfo7.newBuilder();
        // The board id goes in the name field here, whereas the element and comment requests put
        // it in the id field.
        board.setName(this.getBoardId());

        Page.Builder pg = Page.newBuilder();
        pg.setTimeout(this.getPageId());
        board.addTags(pg.build());

        return this.client.getMessageManager().setEditor(board.build(), this, action);
    }

    @Override
    public int removeEditor() {
        String action = "REMOVEEDITOR";
        return this.sendEditorRemoval(action);
    }

    /**
     * Mirrors sendEditorRequest with the same checks and 406 results, but calls removeEditor; the
     * reply is handled under the given action.
     */
    public int sendEditorRemoval(String action) {
        BinderTypes.PageType value = this.getPageType();
        if ((value == null) || (value != BinderTypes.PageType.PAGE_TYPE_WEB)) {
            this.handleEditorMessage(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "not support page type");
            return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        }
        if (StringUtils.isEmpty(this.getBoardId())) {
            return HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        }

        BoardInfo7.Builder board = BoardInfo7.newBuilder();

        board.setName(this.getBoardId());

        Page.Builder pg = Page.newBuilder();
        pg.setTimeout(this.getPageId());
        board.addTags(pg.build());

        return this.client.getMessageManager().removeEditor(board.build(), this, action);
    }

    /**
     * Clears editing and the tick count and forwards the code and message to the listener.
     */
    private void handleEditorMessage(int code, String token) {
        this.setEditing(false);

        if (this.listener != null) {
            this.listener.onMessage(code, token);
        }
    }

    /**
     * Sets editing, which starts the onTick renewal count, then calls the listener's getPage.
     */
    private void acquireEditor() {
        this.setEditing(true);
        if (this.listener != null)
            this.listener.getPage();
    }
}
