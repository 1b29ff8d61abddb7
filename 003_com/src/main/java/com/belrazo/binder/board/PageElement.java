/*
 * Binds one annotation item to a board id and page id, and resolves the item's named assets
 * through the shared feed cache. getElementType scans the item's tags for the one titled TYPE and
 * maps its start time to an element type. loadAsset, which getResourcePath calls, finds an asset
 * by name. It returns the asset's direct URL, or a cache path built from the board, the page and
 * the asset version. Assets resolve to null until both setCache and setElement have been called.
 */
package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardTag;
import com.belrazo.board.BoardProto.Item;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;

public class PageElement extends BinderPageElement {

    private Object lock = null;
    private String boardId = null;
    private long pageId = 0;
    private Item element;

    private FeedParent cache = null;

    public PageElement() {
    }

    public void setCache(FeedParent cache) {
        this.cache = cache;
    }

    public void setElement(Item element, String boardId, long pageId) {
        this.element = element;
        this.boardId = boardId;
        this.pageId = pageId;
    }

    public long getElementId() {
        return element == null ? -1 : element.getCreatedAt();
    }

    public String getElementKey() {
        return element == null ? null : element.getOwnerName();
    }

    public BinderTypes.PageElementType getElementType() {
        if (element == null || element.getItemsCount() == 0) {
            return BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
        }

        BinderTypes.PageElementType type = BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
        // Only the first TYPE tag counts; if there is none, the type stays undefined.
        for (BoardTag item : element.getItemsList()) {
            if (item.getTitle() != null
                    && item.getTitle().equals("TYPE")) {
                type = BinderTypes.PageElementType.fromValue((int) item.getStartTime());
                break;
            }
        }
        return type;
    }

    public String getElementTitle() {
        return element == null ? null : element.getName();
    }

    /**
     * The svg elements resolve their resource keys through this: the asset's path.
     */
    @Override
    public String getResourcePath(String resourceId) {
        return loadAsset(resourceId);
    }

    public String loadAsset(String key) {
        if (element == null) {
            return null;
        }

        if (cache == null) {
            return null;
        }

        BoardPage assetPage = cache.findItemByName(key);
        if (assetPage == null) {
            return null;
        }

        // A version-0 asset that has a URL is returned as that URL without going through
        // cache.invoke.
        if (assetPage.getVersion() == 0
                && assetPage.hasUrl()) {
            return assetPage.getUrl();
        }

        if (!assetPage.hasMimeType()
                || assetPage.getMimeType().length() == 0) {
            return null;
        }

        if (assetPage.getVersion() == 0) {
            return null;
        }

        // For example, board b1, page 7 and version 3 give the key /board/b1/7/3, which is passed
        // to cache.invoke with the mime type and this element.
        String keyform = "/board/" + boardId + "/" + this.pageId + "/"
                + assetPage.getVersion();
        String ret = cache.invoke(assetPage.getMimeType(), keyform, this);

        return ret;
    }

}
