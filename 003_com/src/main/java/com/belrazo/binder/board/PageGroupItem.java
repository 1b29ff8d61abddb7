/*
 * Extends a page item with a page-group record, so one item can stand for a group and, once
 * selected, for its current page. Identity, scale, revision and newness prefer the group's fields
 * and fall back to the inherited page where shown. createContentView turns the group's resource
 * id, or else the page's width id, into a BoardResource through the shared cache.
 * setPageGroupSource also marks the item loaded and keeps the node it came from.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardPage;

public class PageGroupItem extends PageItem {

    private BoardInfo pageGroup;
    private BoardNode source;
    private boolean loaded;
    private boolean selected;

    private static final TagLogger logger = TagLogger.forClass(PageGroupItem.class);

    public PageGroupItem(BinderSession client) {
        super(client);
    }

    @Override
    public void setCache(FeedParent cache) {
        super.setCache(cache);
    }

    @Override
    public void clearCache() {
        super.clearCache();
    }

    /**
     * Also sets the inherited boardId, so the parent's path and URI builders use the same board.
     */
    public void setPageGroup(BoardInfo group, String boardId) {
        this.pageGroup = group;
        this.boardId = boardId;
    }

    public void setPageGroupSource(BoardInfo group, BoardNode source, String boardId) {
        this.setPageGroup(group, boardId);
        this.source = source;
        this.loaded = true;
    }

    public long getPageGroupId() {
        return pageGroup != null ? pageGroup.getPageLimit() : 0;
    }

    public String getPageGroupKey() {
        return pageGroup != null ? pageGroup.getLabel() : null;
    }

    /**
     * When the item is selected, the page's comment is parsed as the scale, so "1.5" gives 1.5f.
     * Otherwise the group's description is parsed. The result is 0 when neither text is present
     * and non-empty.
     */
    public float getScale() {
        if (selected && getPage() != null
                && getPage().hasComment()
                && StringUtils.isNotEmpty(getPage().getComment())) {
            return StringUtils.parseFloatOrZero(getPage().getComment());
        } else if (pageGroup != null && pageGroup.hasDescription()
                && StringUtils.isNotEmpty(pageGroup.getDescription())) {
            return StringUtils.parseFloatOrZero(pageGroup.getDescription());
        } else {
            return 0;
        }
    }

    public String getPageGroupName() {
        return pageGroup != null ? pageGroup.getTitle() : null;
    }

    public boolean isSamePageGroup(PageItem another) {
        if (another == null) {
            return false;
        }
        if (!(another instanceof PageGroupItem)) {
            return false;
        }
        PageGroupItem anotherGroupItem = (PageGroupItem) another;
        // Numeric ids decide only when both are positive. Otherwise the keys are compared, so ids
        // 5 and 0 fall through to the key comparison, and a null own key gives false.
        if (getPageGroupId() > 0 && anotherGroupItem.getPageGroupId() > 0) {
            return getPageGroupId() == anotherGroupItem.getPageGroupId();
        }
        if (getPageGroupKey() == null) {
            return false;
        }
        return getPageGroupKey().equals(anotherGroupItem.getPageGroupKey());
    }

    @Override
    public long getRevision() {
        // The group's used-pages count stands in as the revision when it is present; otherwise the
        // page's total byte count is used.
        return pageGroup != null && pageGroup.hasUsedPages() ? pageGroup.getUsedPages() : super.getRevision();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public BoardInfo getPageGroup() {
        return pageGroup;
    }

    @Override
    public boolean isPageGroup() {
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public BoardNode getSource() {
        return source;
    }

    public BoardResource createContentView() {

        BoardResource boardResource;

        // The group's createdAt field takes priority as the resource id. The page's width is tried
        // only when that field is absent, and a zero width is skipped. Null is returned when there
        // is no cache or no matching resource.
        if (pageGroup != null && pageGroup.hasCreatedAt()) {
            if (cache != null) {
                BoardPage page = cache.findResource(pageGroup.getCreatedAt());
                if (page != null) {
                    boardResource = new BoardResource(this.client);
                    boardResource.setCache(cache);
                    boardResource.setResource(page, this.getBoardId());
                    return boardResource;
                }
            }
        } else if (page != null && page.hasWidth() && page.getWidth() > 0) {
            if (cache != null) {
                BoardPage pageHandler = cache.findResource(page.getWidth());
                if (pageHandler != null) {
                    boardResource = new BoardResource(this.client);
                    boardResource.setCache(cache);
                    boardResource.setResource(pageHandler, this.getBoardId());
                    return boardResource;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isSamePage(PageItem another) {
        if (another == null) {
            return false;
        }

        // Against a plain PageItem, the inherited page comparison applies. Two group items compare
        // by group id or key, just as isSamePageGroup does.
        if (!(another instanceof PageGroupItem)) {
            return super.isSamePage(another);
        }

        PageGroupItem anotherGroupItem = (PageGroupItem) another;
        if (getPageGroupId() > 0 && anotherGroupItem.getPageGroupId() > 0) {
            return getPageGroupId() == anotherGroupItem.getPageGroupId();
        }
        if (getPageGroupKey() == null) {
            return false;
        }
        return getPageGroupKey().equals(anotherGroupItem.getPageGroupKey());
    }

    @Override
    public boolean isNew() {
        // A selected group is new when its page has no id; an unselected group is new when the
        // group's own id is 0.
        if (isSelected()) {
            return super.isNew();
        } else {
            return getPageGroupId() == 0;
        }
    }

    public boolean hasPreview() {
        // True when a thumbnail exists or a page is set at all, even if that page has no
        // thumbnail.
        return super.hasThumbnail() || super.getPage() != null;
    }

}
