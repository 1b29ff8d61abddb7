/*
 * Declares the operations a page store must offer: creating, updating and deleting elements and
 * comments, building keys, inserting pages, rotation, resource upload and editor requests. It
 * inherits from PageItem and takes on four callback interfaces without declaring any of their
 * methods. A concrete subclass must provide every abstract method here, plus any interface method
 * that PageItem does not implement.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.util.timer.TickListener;
import com.belrazo.board.BoardProto.Page;

import java.util.List;

/**
 * Abstract store for a page's elements and comments that also acts as request, model, tick and
 * resource callback; every data operation is left to subclasses.
 */
public abstract class BinderStore2 extends PageItem implements RequestCallback, FeedParent,
        TickListener, ResourceCallback {
    /**
     * The session is only handed to PageItem; this class keeps no fields of its own.
     */
    public BinderStore2(BinderSession session) {
        super(session);
    }

    /**
     * There are two entry points for attaching a listener, and only this one also receives a
     * FeedProvider. How the two relate is left to the subclass.
     */
    public abstract void setStateWithType(BinderListener listener, FeedProvider store);

    public abstract void setState(BinderListener listener);

    /**
     * Redeclaring clearCache as abstract forces every concrete subclass to supply its own, even if
     * PageItem already has one.
     */
    @Override
    public abstract void clearCache();

    public abstract void insertPage(Page newPage, String unique_id, int row, int i);

    public abstract void onPageUpdated(Page dstPage);

    public abstract List<PageElement> getElements();

    public abstract List<PageComment> getComments();

    /**
     * The int results of these mutators have no meaning fixed here; each subclass decides what it
     * returns.
     */
    public abstract int deleteElement(PageElement element);

    public abstract int deleteElements(List<PageElement> elements);

    /**
     * find data
     */
    public abstract PageElement createElement(String name);

    /**
     * elements
     */
    public abstract PageElement createBoard(String id, BinderTypes.PageElementType type, List<String> group_ids,
                                            List<String> emails);

    public abstract String resolveName(String name);

    public abstract String buildKey(String id, BinderTypes.PageElementType type);

    public abstract String createBoardKey(String id, BinderTypes.PageElementType type,
                                          List<String> members, List<String> emails);

    public abstract PageElement renameElement(PageElement be, String name);

    public abstract PageElement updateBoard(PageElement be, String et_name, List<String> group_ids,
                                            List<String> emails);

    /**
     * comments and the page
     */
    public abstract PageComment createComment(String name, String comment, long createdTime);

    public abstract int updateComment(PageComment pi, String name);

    public abstract int deleteComment(PageComment comment);

    public abstract int rotatePage(long rotation);

    /**
     * This has the same signature as BinderListener.onItemMoved, but this class does not implement
     * BinderListener, so the two are unrelated declarations.
     */
    public abstract void onItemMoved(PageItem item, long formId, long toId);

    public abstract int uploadResource(String path);

    public abstract int requestEditor();
    
    public abstract int removeEditor();
}
