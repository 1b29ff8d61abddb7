/*
 * Wraps one FeedItem for a chat list and works out its integer view type once, in the constructor.
 * It also records whether the item's page resource needs conversion. resolveViewType picks the
 * type from the feed type. For page create, view and update feeds it then looks at the convert
 * status, the first page, the resource file's extension and the page source. The wrapper also
 * carries list state: a selection flag, an email flag that only sticks on email rows (type 10) and
 * a tag. Changes made later to the wrapped FeedItem do not run the classification again.
 */
package com.belrazo.binder.chat;

import android.text.TextUtils;

import com.belrazo.board.BoardProto;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.MimeUtils;

/**
 * A wrapper of FeedItem for board chat feed.
 */
public class FeedItemWrapper {
    private FeedItem feedItem;
    /**
     * Set only by resolveViewType.
     */
    private int viewType;
    private int position = -1;

    private boolean selected;
    /**
     * Set to true only for media pages, unsupported files, and type 8 rows whose first page is an
     * image or PDF or that have a resource.
     */
    private boolean needsConversion;
    private boolean emailFlag;

    private Object tag = null;

    /**
     * A null feedItem is accepted and leaves viewType at -1.
     */
    public FeedItemWrapper(FeedItem feedItem) {
        this.emailFlag = false;
        this.needsConversion = false;
        this.feedItem = feedItem;
        resolveViewType();
    }

    /**
     * @return The original FeedItem
     */
    public FeedItem getFeedItem() {
        return feedItem;
    }

    /**
     * @return The view type unified for the list view, or -1 if none applies.
     */
    public int getViewType() {
        return viewType;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    // Check the feed type and assign the proper view type for an item.
    private void resolveViewType() {
        // Reset first, so that the early returns and the default case all leave -1.
        viewType = -1;
        if (feedItem == null) {
            return;
        }

        BinderTypes.FeedType feedType = feedItem.getType();
        if (feedType == null) {
            return;
        }

        switch (feedType) {
            case FEED_BOARD_COMMENT:
                // Type 0 when the board comment has local content, otherwise type 1.
                if (hasBoardCommentAttachment()) {
                    viewType = 0;
                } else {
                    viewType = 1;
                }
                break;
            case FEED_PAGES_COMMENT:
                // Type 15 when the pending comment has local content, otherwise type 2.
                if (hasPagesComment()) {
                    viewType = 15;
                } else {
                    viewType = 2;
                }
                break;
            case FEED_BOARD_CREATE:
            case FEED_FOLDER_CREATE:
            case FEED_FOLDER_RENAME:
            case FEED_FOLDER_RECYCLE:
            case FEED_FOLDER_DELETE:
            case FEED_PAGES_RENAME:
            case FEED_PAGES_RECYCLE:
            case FEED_PAGES_MOVE:
            case FEED_BOARD_NAME_CHANGE:
            case FEED_RELATIONSHIP_JOIN:
            case FEED_RELATIONSHIP_LEAVE:
            case FEED_RELATIONSHIP_INVITE:
            case FEED_RELATIONSHIP_DECLINE:
            case FEED_RELATIONSHIP_CANCEL:
            case FEED_RELATIONSHIP_REMOVE:
            case FEED_RELATIONSHIP_CHANGE_ROLE:
            case FEED_PAGES_DELETE:
                // All of these event feeds share the plain row type 3.
                viewType = 3;
                break;
            case FEED_PAGES_ANNOTATION:
                viewType = 6;
                break;
            case FEED_PAGES_CREATE:
            case FEED_PAGES_VIEW:
            case FEED_PAGES_UPDATE:
            case FEED_PAGES_CREATE_WITH_ANNOTATION:
                // A failed conversion on a create feed falls back to type 3 before any page is
                // checked.
                if ((feedType == BinderTypes.FeedType.FEED_PAGES_CREATE || feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION)
                        && getConvertStatus() == FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED) {//the file upload conversion failed.
                    viewType = 3;
                } else {
                    PageItem pageItem = null;
                    // Only the first page is used to decide.
                    if (feedItem.getPages() != null && feedItem.getPages().size() > 0){
                        pageItem = feedItem.getPages().get(0);
                    }

                    // The checks run in a fixed order (media, unsupported file, URL, web, then 8),
                    // and the first match breaks out; e.g. a media page with an unsupported
                    // resource still gets type 5.
                    if(pageItem != null && pageItem.isMediaPage()) {
                        viewType = 5;
                        needsConversion = true;
                        break;
                    }

                    if (isUnsupportedFile()) {
                        viewType = 4;
                        needsConversion = true;
                        break;
                    }

                    // getPageType leaves out CREATE_WITH_ANNOTATION, so those feeds never get type
                    // 7 or 12 and fall through to 8.
                    if (isUrlPage(feedItem)) {
                        viewType = 7;
                        break;
                    }

                    if(isWebPage(feedItem)){
                        viewType = 12;
                        break;
                    }

                    viewType = 8;

                    // A type 8 row needs conversion when its first page is an image or PDF, or
                    // when the feed has any resource.
                    if (pageItem != null && (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE || pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_PDF)) {
                        needsConversion = true;
                    } else if (feedItem.getResourceOf() != null) {
                        needsConversion = true;
                    }
                }
                break;
            case FEED_EMAIL_RECEIVE:
                viewType = 10;
                break;
            case FEED_TODO_ASSIGN:
            case FEED_TODO_COMMENT:
            case FEED_TODO_COMPLETE:
            case FEED_TODO_CREATE:
            case FEED_TODO_CREATE_WITH_RESOURCE:
            case FEED_TODO_DELETE:
            case FEED_TODO_DUE_DATE:
            case FEED_TODO_DUE_DATE_ARRIVE:
            case FEED_TODO_ATTACHMENT:
            case FEED_TODO_UPDATE:
            case FEED_TODO_REOPEN:
                viewType = 11;
                break;
            default:
                break;
        }
    }

    /**
     * @return Whether the page resource of this item needs conversion.
     */
    public boolean isNeedsConversion() {
        return needsConversion;
    }

    private boolean isUrlPage(FeedItem feedItem) {
        BinderTypes.PageType pageType = getPageType(feedItem);
        return pageType == BinderTypes.PageType.PAGE_TYPE_URL;
    }

    private boolean isWebPage(FeedItem feedItem){
        BinderTypes.PageType pageType = getPageType(feedItem);
        return pageType == BinderTypes.PageType.PAGE_TYPE_WEB;
    }

    /**
     * Returns the page source only for pages create, view and update feeds, and null for null
     * items and all other types.
     */
    private BinderTypes.PageType getPageType(FeedItem feedItem) {
        if (feedItem == null) {
            return null;
        }

        if((BinderTypes.FeedType.FEED_PAGES_CREATE == feedItem.getType())
                || (BinderTypes.FeedType.FEED_PAGES_VIEW == feedItem.getType())
                || (BinderTypes.FeedType.FEED_PAGES_UPDATE == feedItem.getType())) {
            return feedItem.getPageSource();
        } else {
            return null;
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * On rows other than email rows this always reads false, whatever was set.
     */
    public boolean isEmailFlagSet() {
        if (viewType == 10) {
            return emailFlag;
        }
        return false;
    }

    /**
     * A non-email row forces the flag to false, so a later change of type could not expose a stale
     * true.
     */
    public void setEmailFlag(boolean flag) {
        if (viewType == 10) {
            emailFlag = flag;
        } else {
            emailFlag = false;
        }
    }

    /**
     * Templates are never reported; other boards count when the user's role is no access or read
     * only.
     */
    public boolean isBoardNoAccess() {
        BoardItem3 boardItem = feedItem.getBoardEntry();
        if (boardItem != null && !boardItem.isTemplate()) {
            if (boardItem.getUserRole() == BinderTypes.BoardAccess.BOARD_NO_ACCESS
                    || boardItem.getUserRole() == BinderTypes.BoardAccess.BOARD_READ)
                return true;
        }

        return false;
    }


    //upload file unsupported
    public boolean isUnsupportedFile() {
        BoardProto.BoardPage page = feedItem.getResourceOf();
        if(page != null) {
            String subTitle = page.getSubtitle();
            String ext = null;
            if(!TextUtils.isEmpty(subTitle)) {
                ext = MimeUtils.getExtension(subTitle).toLowerCase();
            }

            // With no resource the result is false; an empty subtitle leaves ext null, which
            // counts as unsupported.
            if(ext == null || !MimeUtils.isSupportedExtension(ext)) {
                return true;
              }
        }
        return false;
    }

    public boolean isBoardComment() {
        return viewType == 1;
    }

    // Type 4 rows show the feed's resource (openFeedWith and shareResource use getAnnotation).
    public boolean isResourceFeed() {
        return viewType == 4;
    }

    public BinderTypes.FeedType getFeedType() {
        if(feedItem == null) {
            return null;
        }

        return feedItem.getType();
    }

    public enum FeedPagesCreateStatus {
        FEED_PAGES_CREATE_INVALID,
        FEED_PAGES_CREATE_ADD_PAGE,
        FEED_PAGES_CREATE_IMAGE_TRANSFERING,
        FEED_PAGES_CREATE_IMAGE_TRANSFERRED,
        FEED_PAGES_CREATE_FILE_TRANSFERING,
        FEED_PAGES_CREATE_FILE_TRANSFERRED ,
        FEED_PAGES_CREATE_FILE_CONVERT_FAILED
    }

    /**
     * Delegates to BinderDisplayUtils; resolveViewType compares the result against
     * FEED_PAGES_CREATE_FILE_CONVERT_FAILED.
     */
    public FeedPagesCreateStatus getConvertStatus(){
        return BinderDisplayUtils.getPagesCreateStatus(feedItem);
    }

    public boolean isTodoDelete() {
        if (feedItem != null) {
            return feedItem.getType() == BinderTypes.FeedType.FEED_TODO_DELETE;
        }

        // A null feed item reports true.
        return true;
    }

    /**
     * Whether the board comment has local content.
     */
    private boolean hasBoardCommentAttachment() {
        if (feedItem == null) {
            return false;
        }
        PageComment pcomment = feedItem.getComment();
        return pcomment != null && pcomment.hasLocalContent();
    }

    /**
     * Whether the pending comment has local content.
     */
    private boolean hasPagesComment() {
        if (feedItem == null) {
            return false;
        }
        // Reads the pending comment, not the posted comment that hasBoardCommentAttachment checks.
        PageComment pcomment = feedItem.getPendingComment();
        return pcomment != null && pcomment.hasLocalContent();
    }
}
