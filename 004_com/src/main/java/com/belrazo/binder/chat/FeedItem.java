/*
 * Wraps one board feed for the chat list and derives from it a numeric view type, computed once in
 * the constructor, plus queries about its page resource. computeType, the document and page-type
 * checks and getCreateState all read the feed type, first page and first page resource, and
 * getCreateState turns the upload and conversion status of a newly created page into a
 * CreateState. The flagged, tag and email-read fields are per-item view state kept beside the
 * feed.
 */
package com.belrazo.binder.chat;

import android.text.TextUtils;

import com.belrazo.binder.board.BoardFeed;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardTypes.BoardRole;
import com.belrazo.binder.board.BoardTypes.FeedType;
import com.belrazo.binder.board.BoardTypes.PageType;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.util.MimeUtils;
import com.belrazo.proto.Protocol;

import java.util.List;

public class FeedItem {
    private BoardFeed feed;
    /**
     * View type set by computeType: -1 for a null feed, a null feed type or an unmapped type; it
     * is not recomputed if the feed changes later.
     */
    private int type;
    private boolean flagged;

    /**
     * Progress of a page-create feed as returned by getCreateState; INVALID covers a null feed and
     * every other feed type.
     */
    public enum CreateState {
        FEED_PAGES_CREATE_INVALID,
        FEED_PAGES_CREATE_ADD_PAGE,
        FEED_PAGES_CREATE_IMAGE_TRANSFERING,
        FEED_PAGES_CREATE_IMAGE_TRANSFERRED,
        FEED_PAGES_CREATE_FILE_TRANSFERING,
        FEED_PAGES_CREATE_FILE_TRANSFERRED,
        FEED_PAGES_CREATE_FILE_CONVERT_FAILED,
    }

    private int pendingState = -1;
    private Object tag = null;

    //used for comment email, mark the read status of the email.
    private boolean emailRead = false;

    public FeedItem(BoardFeed feed) {
        this.feed = feed;
        computeType();
    }

    public BoardFeed getFeed() {
        return this.feed;
    }

    public int getType() {
        return this.type;
    }

    public void setFlagged(boolean flag) {
        flagged = flag;
    }

    public boolean isFlagged() {
        return flagged;
    }

    // Maps the feed type to the view type code used by the chat list, -1 if none
    private void computeType() {
        type = -1;

        if (feed == null) {
            return;
        }

        FeedType feedType = feed.getFeedType();
        if (feedType == null) {
            return;
        }

        switch (feedType) {
            case FEED_BOARD_COMMENT: {
                // A board comment with a non-null flag becomes type 0 when true and 1 when false;
                // with no comment or a null flag the case falls through and the item gets type 2,
                // like a page comment.
                Boolean flag = getBoardCommentFlag();
                if (flag != null) {
                    if (flag) {
                        type = 0;
                    } else {
                        type = 1;
                    }
                    break;
                }
            }
            case FEED_PAGES_COMMENT:
                type = 2;
                break;

            case FEED_BOARD_CREATE:
                type = 14;
                break;

            case FEED_BOARD_NAME_CHANGE:
            case FEED_RELATIONSHIP_JOIN:
            case FEED_RELATIONSHIP_LEAVE:
            case FEED_RELATIONSHIP_INVITE:
            case FEED_RELATIONSHIP_DECLINE:
            case FEED_RELATIONSHIP_CANCEL:
            case FEED_RELATIONSHIP_REMOVE:
            case FEED_RELATIONSHIP_CHANGE_ROLE:
            case FEED_PAGES_DELETE:
                type = 3;
                break;

            case FEED_PAGES_ANNOTATION:
                type = 6;
                break;

            case FEED_PAGES_CREATE:
            case FEED_PAGES_VIEW:
            case FEED_PAGES_UPDATE:
            case FEED_PAGES_CREATE_WITH_ANNOTATION: {
                // The checks run in order and the first match wins: a whiteboard first page gives
                // 5, a document resource 4, a URL page 7, a web page 12, anything else 8.
                Page page = null;
                if(feed.getPages() != null && feed.getPages().size() > 0) {
                    page = (Page) feed.getPages().get(0);
                }

                if(page != null && page.isWhiteboard()) {
                    type = 5;
                    break;
                }

                // isDocumentFile is true whenever a first page resource exists without an image
                // extension, so the URL and web checks below are reached only with no resource or
                // an image resource.
                if(isDocumentFile()) {
                    type = 4;
                    break;
                }

                // getPageType returns null for FEED_PAGES_CREATE_WITH_ANNOTATION, so that feed
                // type never yields 7 or 12.
                if (isUrlPage(feed)) {
                    type = 7;
                    break;
                }

                if (isWebPage(feed)) {
                    type = 12;
                    break;
                }

                type = 8;
                break;
            }
            case FEED_EMAIL_RECEIVE: {
                type = 10;
                break;
            }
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
            case FEED_TODO_REOPEN: {
                type = 11;
                break;
            }
            default:
                break;
        }
    }

    private boolean isUrlPage(BoardFeed feed) {
        return (PageType.PAGE_TYPE_URL == getPageType(feed));
    }

    private boolean isWebPage(BoardFeed feed) {
        return (PageType.PAGE_TYPE_WEB == getPageType(feed));
    }

    /**
     * Returns the first page's type only for create, view and update feeds with at least one page,
     * and null otherwise.
     */
    private PageType getPageType(BoardFeed feed) {
        if (feed == null) {
            return null;
        }
        if (FeedType.FEED_PAGES_CREATE == feed.getFeedType() ||
                FeedType.FEED_PAGES_VIEW == feed.getFeedType() ||
                FeedType.FEED_PAGES_UPDATE == feed.getFeedType()) {
            List pages = feed.getPages();
            if ((pages != null) && (pages.size() >= 1)) {
                Page page = (Page) pages.get(0);
                if (page == null) {
                    return null;
                }
                return page.getPageType();
            }
        }
        return null;
    }

    public void setTag(final Object o) {
        tag = o;
    }

    public boolean isEmailRead() {
        //Only comment with email, this can take effect
        if (type == 10) {
            return emailRead;
        }
        return false;
    }

    /**
     * Any type other than 10 forces false, so the stored value matches what isEmailRead reports.
     */
    public void setEmailRead(final boolean flag) {
        //Only comment with email, this can take effect
        if (type == 10) {
            emailRead = flag;
        } else {
            emailRead = false;
        }
    }

    /**
     * A recording board is never read-only; otherwise no-access and read roles count as read-only,
     * and a null board does not. The feed must be non-null here.
     */
    public boolean isBoardReadOnly() {
        BoardItem board = feed.createBoardItem();
        if (board != null && !board.isRecording()) {
            if (board.getAccessLevel() == BoardRole.BOARD_NO_ACCESS || board.getAccessLevel() == BoardRole.BOARD_READ) {
                return true;
            }
        }
        return false;
    }

    public boolean isImageFile() {
        boolean isImg = false;
        String ext = null;

        if (feed == null) {
            return false;
        }

        Protocol.BoardResource item = feed.getFirstPageItem();
        if (item != null) {
            // the resource file name
            String resName = item.getName();

            if (resName != null && resName.length() > 0) {
                // For report.pdf the extension is pdf; a name with no dot or ending in a dot
                // leaves ext null.
                int pos = resName.lastIndexOf(".");

                if (pos > -1 && pos < resName.length() - 1) {
                    ext = resName.substring(pos + 1);
                }
            }

            // True only for a convertible, non-image file on an unannotated page, with MimeUtils
            // deciding what counts as image or convertible.
            if (!MimeUtils.isImageExtension(ext) && MimeUtils.isConvertibleFile(ext)
                    && !feed.isPageAnnotated()) {
                isImg = true;
            }
        }

        return isImg;
    }


    /**
     * The feed must be non-null here; computeType calls this only after checking it.
     */
    public boolean isDocumentFile() {
        boolean isDocument = false;
        Protocol.BoardResource item = feed.getFirstPageItem();
        if (item != null) {
            String resName = item.getName(); // the resource name
            String ext = null;

            if (!TextUtils.isEmpty(resName)) {
                ext = MimeUtils.getFileExtension(resName).toLowerCase();
            }

            // A resource with an empty name, and so a null extension, counts as a document.
            if (ext == null || !MimeUtils.isImageExtension(ext)) {
                isDocument = true;
            }
        }
        return isDocument;
    }

    /**
     * Null when the feed has no comment, which lets computeType fall through to the page comment
     * type.
     */
    private Boolean getBoardCommentFlag() {
        Comment comment = feed.getCommentItem();
        if (comment != null) {
            return comment.getFlag();
        }
        return null;
    }

    /**
     * Type 1 comes only from a board comment whose flag is false.
     */
    public boolean isNotice() {
        return (type == 1);
    }

    public boolean isWhiteboardPage() {
        return PageType.PAGE_TYPE_WHITEBOARD == getPageType(feed);
    }

    public FeedType getFeedType() {
        if (feed == null) {
            return null;
        }

        return feed.getFeedType();
    }

    public CreateState getCreateState() {
        CreateState ret = CreateState.FEED_PAGES_CREATE_INVALID;

        if (feed == null) {
            return ret;
        }

        FeedType feedType = feed.getFeedType();
        if (feedType != FeedType.FEED_PAGES_CREATE) {
            return ret;
        }

        // no resource and no page yet
        if (feed.getFirstPageItem() == null && feed.getFirstPage() == null) {
            ret = CreateState.FEED_PAGES_CREATE_ADD_PAGE;
        } else if (feed.getFirstPageItem() != null) {
            // page with file resource
            Protocol.BoardResource item = feed.getFirstPageItem();
            Protocol.BoardResourceStatus status = item.getStatus();

            String ext = MimeUtils.getFileExtension(item.getName());
            // An image that already has a page gives ADD_PAGE; without a page, a non-null first
            // response parameter or a CONVERT_FAILED status means failure, and anything else means
            // still transferring.
            if (MimeUtils.isImageExtension(ext)) { // image
                if (feed.getFirstPage() != null) {
                    ret = CreateState.FEED_PAGES_CREATE_ADD_PAGE;
                } else {
                    if (feed.getRawFeedItem().getResponse().getParam(0) != null) {
                        ret = CreateState.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                    } else if (Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED == status) {
                        ret = CreateState.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                    } else {
                        ret = CreateState.FEED_PAGES_CREATE_IMAGE_TRANSFERING;
                    }
                }
            } else if (!MimeUtils.isConvertibleFile(item.getName())) {
                // For a non-convertible file a zero size is taken as upload in progress and any
                // other size as done.
                if (item.getFileSize() == 0L) {
                    ret = CreateState.FEED_PAGES_CREATE_FILE_TRANSFERING;
                } else {
                    ret = CreateState.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                }
            } else {
                // For a convertible file with CONVERTED or CONVERTING status, page index 3 of 3
                // pages gives TRANSFERRED, while index 0 or 2 stays TRANSFERING, as does any other
                // status.
                if (Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED == status) {
                    ret = CreateState.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                } else if (Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED == status ||
                        Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING == status) {
                    int pageIndex = feed.getPageIndex();
                    if ((pageIndex > 0) && (pageIndex == feed.getPages().size())) {
                        // All pages added in this feed
                        ret = CreateState.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                    } else {
                        ret = CreateState.FEED_PAGES_CREATE_FILE_TRANSFERING;
                    }
                } else {
                    ret = CreateState.FEED_PAGES_CREATE_FILE_TRANSFERING;
                }
            }
        }
        return ret;
    }
}
