package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.timer.TickListener;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.ResourceMessage;

import java.util.List;

/**
 * Holds one loaded page of a board (its assignee message) for a page screen: the page's own
 * values are read from the message, while the elements, comments and requests belong to the
 * subclass.
 */
public abstract class BasePageHolder implements ResponseCallback, BoardResolver, ProgressListener, TickListener {

    protected BinderSession client = null;
    protected String boardId = null;
    protected AssigneeMessage pageMessage = null;
    protected BasePageHolder pageManager = null;

    public BasePageHolder(BinderSession client) {
        this.client = client;
    }

    public void setOwner(BasePageHolder owner) {
        pageManager = owner;
    }

    public void loadPage(AssigneeMessage assignee, String boardId) {
        this.pageMessage = assignee;
        this.boardId = boardId;
    }

    public long getRevision() {
        if (pageMessage == null) {
            return 0;
        }
        return pageMessage.getRevision();
    }

    public long getSequence() {
        if (pageMessage == null) {
            return 0;
        }
        return pageMessage.getSequence();
    }

    public long getRotation() {
        if (pageMessage == null) {
            return 0;
        }
        return pageMessage.getRotation();
    }

    public String getPageUrl() {
        if (pageMessage == null) {
            return null;
        }
        return pageMessage.getUrl();
    }

    /**
     * The local path of the page's image, for pages that are not whiteboards.
     */
    public String getImagePath() {
        if (pageMessage == null) {
            return null;
        }
        return pageMessage.getImagePath();
    }

    public BinderTypes.PageType getPageType() {
        if (pageMessage == null || !pageMessage.hasPageType()) {
            return null;
        }
        return BinderTypes.PageType.valueOf(pageMessage.getPageType().name());
    }

    public abstract void attach(PageHolderCallback listener, PageContext provider);

    public abstract void setListener(PageHolderCallback listener);

    public abstract void release();

    public abstract void loadPage(AssigneeMessage assignee, String boardId, int index, int rotation);

    public abstract void refresh(AssigneeMessage assignee);

    public abstract int getCommentCount();

    public abstract List<PageElement> getElements();

    public abstract List<Comment> getComments();

    public abstract int deleteElement(PageElement e);

    public abstract int deleteElements(List<PageElement> list);

    public abstract PageElement createElement(String tag);

    public abstract String createElementId(String tag);

    public abstract String createElementIdOfType(String tag, BinderTypes.PageElementType type);

    public abstract PageElement updateSvgTag(PageElement origin, String tag);

    public abstract PageElement createElementWithResources(String tag, BinderTypes.PageElementType type,
                                                           List<String> names, List<String> paths);

    public abstract String createElementWithResourcesId(String tag, BinderTypes.PageElementType type,
                                                        List<String> names, List<String> paths);

    public abstract PageElement updateElementResources(PageElement origin, String tag, List<String> names,
                                                       List<String> paths);

    public abstract Comment createComment(String text, String mention, long replyId);

    public abstract int updateComment(Comment origin, String text);

    public abstract int deleteComment(Comment origin);

    public abstract int rotate(long deltaDegree);

    public abstract int requestEditor();

    public abstract ResourceMessage getResourceOrNull(long seq);

    public abstract void onTransferProgress(Page page, long received, long total);
}
