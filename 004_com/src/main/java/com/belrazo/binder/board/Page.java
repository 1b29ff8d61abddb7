package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.proto.Protocol.AssigneeMessage;

import java.io.File;
import java.net.URI;

/**
 * A page of a board, wrapping its page message. A PageGroup is the special Page standing for a
 * section; its page message, when there is one, is the section's cover page.
 */
public class Page {

    public Page(BinderSession app) {
        context = app;
    }

    public void setResolverOf(BoardResolver r) {
        resolver = r;
    }

    public void setPage(AssigneeMessage p, String bId) {
        page = p;
        boardId = bId;
        loadGroup();
    }

    /**
     * Takes the uuid of the group the page belongs to from the page message.
     */
    public void loadGroup() {
        if (page != null && page.hasGroupUuid()) {
            groupUuid = page.getGroupUuid();
        } else {
            groupUuid = null;
        }
    }

    public String getBoardId() {
        return boardId;
    }

    public String getClientUuid() {
        if (page == null) {
            return null;
        }
        return page.getClientUuid();
    }

    public String getUuid() {
        return getClientUuid();
    }

    public String getId() {
        return getClientUuid();
    }

    public String getKey() {
        return getClientUuid();
    }

    public String getPageId() {
        return getClientUuid();
    }

    public String getSectionId() {
        return groupUuid;
    }

    public long getSequence() {
        if (page == null) {
            return 0;
        }
        return page.getSequence();
    }

    public long getRevision() {
        if (page == null) {
            return 0;
        }
        return page.getRevision();
    }

    public long getCreatedTime() {
        if (page == null) {
            return 0;
        }
        return page.getCreatedTime();
    }

    public String getName() {
        if (page == null) {
            return null;
        }
        return page.getName();
    }

    public String getTitle() {
        return getName();
    }

    public long getUserId() {
        if (page == null) {
            return 0;
        }
        return page.getUserId();
    }

    public String getUserName() {
        if (page == null) {
            return null;
        }
        return page.getUserName();
    }

    public long getWidth() {
        if (page == null) {
            return 0;
        }
        return page.getWidth();
    }

    public long getHeight() {
        if (page == null) {
            return 0;
        }
        return page.getHeight();
    }

    public int getCommentCount() {
        if (page == null) {
            return 0;
        }
        return page.getCommentCount();
    }

    /**
     * The page type of the message, or null when the page has none.
     */
    public BinderTypes.PageType getPageType() {
        if (page == null || !page.hasPageType()) {
            return null;
        }
        return BinderTypes.PageType.valueOf(page.getPageType().name());
    }

    public BinderTypes.PageType getType() {
        return getPageType();
    }

    public boolean isWhiteboard() {
        return getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD;
    }

    public boolean isDeleted() {
        if (page == null) {
            return false;
        }
        return page.getDeleted();
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isPageGroup() {
        return isGroup();
    }

    public boolean isSection() {
        return isGroup();
    }

    /**
     * The page whose content stands for this one: the page itself when it carries a page message,
     * else null (a section whose cover page is not loaded yet).
     */
    public Page getCoverPage() {
        if (page == null) {
            return null;
        }
        return this;
    }

    /**
     * Two pages are the same when they carry the same client uuid.
     */
    public boolean isSame(Page p) {
        if (p == null || getClientUuid() == null) {
            return false;
        }
        return getClientUuid().equals(p.getClientUuid());
    }

    public String getUrl() {
        if (page == null) {
            return null;
        }
        return page.getUrl();
    }

    public String getSourceUrl() {
        return getUrl();
    }

    public String getSourcePath() {
        if (page == null) {
            return null;
        }
        return page.getSourcePath();
    }

    public String getFilePath() {
        return getSourcePath();
    }

    public boolean isFromFile() {
        String path = getSourcePath();
        return path != null && path.length() > 0;
    }

    public String getFileName() {
        String path = getSourcePath();
        if (path == null || path.length() == 0) {
            return getName();
        }
        return new File(path).getName();
    }

    public String getThumbnailPath() {
        if (page == null || !page.hasThumbnailPath()) {
            return null;
        }
        return resolve(page.getThumbnailPath());
    }

    public String getThumbnail() {
        return getThumbnailPath();
    }

    /**
     * The page content (the image, document or media file), fetched through the resolver.
     */
    public String getContentUrl() {
        if (page == null || !page.hasImagePath()) {
            return null;
        }
        return resolve(page.getImagePath());
    }

    /**
     * The local media file of the page when it is there, else null.
     */
    public String getVectorPath() {
        String path = getContentUrl();
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return path;
    }

    /**
     * The remote address of the page's media, or null when the page has none.
     */
    public URI getVectorUri() {
        String url = getUrl();
        if (url == null || url.length() == 0) {
            return null;
        }
        return URI.create(url);
    }

    public void setProgress(double p) {
        progress = p;
    }

    public void markUploaded() {
        uploaded = true;
        progress = 1.0;
    }

    /**
     * Without a resolver the path is given as it stands. Key example: board "b1" and page
     * sequence 7 give "/board/b1/7".
     */
    private String resolve(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        if (resolver == null) {
            return path;
        }
        String key = "/board/" + boardId + "/" + getSequence();
        return resolver.requestFile(path, key, this);
    }

    protected BinderSession context;
    private BoardResolver resolver = null;
    private AssigneeMessage page;
    private String boardId;
    private String groupUuid;
    private double progress;
    private boolean uploaded;
}
