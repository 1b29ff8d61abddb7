/*
 * Wraps one page record of a board and turns its fields into ids, flags, local paths and remote
 * URIs for display. The vector, background, thumbnail and original image each sit in the page's
 * resource list and are picked by a sequence number held in a page field: priority, rank, weight
 * and width. A sequence of 0 means the page carries a temporary path directly instead. The load
 * methods resolve a resource through the shared FeedParent cache, or through the upload manager
 * when no cache is set. They set a per-kind loading flag when the cache has nothing yet. For the
 * vector, background and thumbnail, that flag makes further loads of the same kind return null
 * until resetLoadingFlags clears it.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.Page;

import java.net.URI;
import java.net.URISyntaxException;

public class PageItem {

    private static final TagLogger logger = TagLogger.forClass(PageItem.class);
    protected BinderSession client = null;
    private Object lock = null;
    /**
     * Set by setCache. While it is null, resources are looked up through the upload manager and no
     * loading flag is ever set.
     */
    protected FeedParent cache = null;
    protected String boardId = null;

    Page page = null;
    /**
     * Path of the per-user copy that resolveContentUri makes for media and web pages; it is
     * computed on first use and then reused.
     */
    String cachedVectorUrl = null;

    /**
     * Each flag is set when the cache returns no path for that kind, and stays set until
     * resetLoadingFlags.
     */
    boolean vectorLoading = false;
    boolean backgroundLoading = false;
    boolean thumbnailLoading = false;
    boolean originalLoading = false;

    public PageItem(BinderSession client) {
        this.client = client;
    }

    public void setCache(FeedParent cache) {
        this.cache = cache;
    }

    public void clearCache() {
        this.cache = null;
    }

    /**
     * Replaces the page but keeps the loading flags and cachedVectorUrl, so a pending-load flag
     * from the previous page still applies until resetLoadingFlags is called.
     */
    public void setPageWithBoardId(Page page, String boardId) {
        this.boardId = boardId;
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public String getBoardId() {
        return boardId;
    }

    /**
     * The page id is the record's timeout field; 0 means no id has been assigned, which isNew and
     * isSamePage rely on.
     */
    public long getPageId() {
        return page != null ? page.getTimeout() : 0;
    }

    public String getPageKey() {
        return page != null ? page.getCaption() : null;
    }

    public String getPageTitle() {
        return page != null ? page.getName() : null;
    }

    public BinderTypes.PageType getPageType() {
        // Maps the record's kind to the PageType constant with the same name; Enum.valueOf throws
        // IllegalArgumentException when no constant matches.
        return page != null ? BinderTypes.PageType.valueOf(page.getKind().name()) : null;
    }

    /**
     * getSize, getTimestamp and getOrder read the record's offset, duration and quota fields, and
     * each gives 0 without a page.
     */
    public long getSize() {
        return page != null ? page.getOffset() : 0;
    }

    public long getTimestamp() {
        return page != null ? page.getDuration() : 0;
    }

    public long getOrder() {
        return page != null ? page.getQuota() : 0;
    }

    /**
     * When the page was created (PageGridAdapter's "New" badge compares it with the last visit).
     */
    public long getCreatedTime() {
        return page != null ? page.getCreatedTime() : 0;
    }

    public String getContentType() {
        // The content type is read from the record's note field.
        return page != null ? page.getNote() : null;
    }

    public boolean isPageGroup() {
        return false;
    }

    /**
     * The local path is the signature field, or null when that field is absent.
     */
    public String getLocalPath() {
        String path = null;
        if (page != null && page.hasSignature()) {
            path = page.getSignature();
        }
        return path;
    }

    public boolean hasVector() {
        if (page == null) {
            return false;
        }
        // A priority of 0 means there is no vector resource, so only a temporary hash path can
        // count. Otherwise a vector exists only if the page's resource list has an entry with that
        // sequence.
        if (page.getPriority() == 0) {
            return page.hasHash();
        } else {
            BoardPage vectorPage = OfflineSync.findBySequence(page.getPageList(),
                    page.getPriority());
            if (vectorPage != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasThumbnail() {
        if (page == null) {
            return false;
        }
        // Follows the same rule as hasVector, with weight as the sequence and metadata as the
        // temporary path.
        if (page.getWeight() == 0) {
            return page.hasMetadata();
        } else {
            BoardPage thumbnailPage = OfflineSync.findBySequence(page.getPageList(),
                    page.getWeight());
            if (thumbnailPage != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike loadVectorUrl, this consults neither the cache nor the upload manager. It returns the
     * hash path, or the found resource's subtitle when that resource has a non-empty mime type,
     * and null otherwise.
     */
    public String getLocalVector() {

        if (page == null || client == null) {
            return null;
        }

        // Returns null while a cache load of the vector is pending.
        if (vectorLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=loading");
            return null;
        }

        String retURL = null;
        if (page.getPriority() == 0) {
            if (page.hasHash()) {
                retURL = page.getHash();
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=tmp "
                        + retURL);
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=null");
            }
            return retURL;
        }

        BoardPage vectorPage = OfflineSync.findBySequence(page.getPageList(), page.getPriority());
        if (vectorPage == null) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=not found");
        } else {
            if (vectorPage.hasMimeType() && vectorPage.getMimeType().length() != 0) {
                retURL = vectorPage.getSubtitle();
                return retURL;
            }
        }

        return retURL;
    }

    /**
     * Resolves the vector path. When priority is 0 it returns the temporary hash. Otherwise it
     * finds the resource by priority and asks the cache, keyed by board, page and resource
     * version, or the upload manager when there is no cache.
     */
    public String loadVectorUrl() {
        if (page == null || client == null) {
            return null;
        }

        if (vectorLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=loading");
            return null;
        }

        String retURL = null;
        if (page.getPriority() == 0) {
            if (page.hasHash()) {
                retURL = page.getHash();
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=tmp "
                        + retURL);
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=null");
            }
            return retURL;
        }

        // A missing resource, or one with no or empty mime type, leaves the result null without
        // setting the loading flag.
        BoardPage vectorPage = OfflineSync.findBySequence(page.getPageList(), page.getPriority());
        if (vectorPage == null) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector=not found");
        } else {
            if (vectorPage.hasMimeType() && vectorPage.getMimeType().length() != 0) {
                if (cache == null) {
                    retURL = client.getUploadManager().getResourcePath(vectorPage.getMimeType());
                } else {
                    // For example, board b1, page 7 and resource version 4 give /board/b1/7/4;
                    // this item is passed to invoke along with the key.
                    String keyForm = "/board/" + boardId + "/" + page.getTimeout() + "/"
                            + vectorPage.getVersion();
                    retURL = cache.invoke(vectorPage.getMimeType(), keyForm, this);
                }
                // A null result with a cache present means the download is still in progress.
                if (retURL == null) {
                    if (cache == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", vector=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", vector=loading");
                        // Only a cache miss sets the flag. A null from the upload manager is just
                        // logged, so later calls look again.
                        vectorLoading = true;
                    }
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector="
                            + retURL);
                }
            }
        }

        return retURL;
    }

    /**
     * Builds BOARD_DOMAIN_URL/board/{boardId}/{pageId}/{priority}, with the session's user id and
     * login token as the c_user and token query parameters. For example, board b1, page 7 and
     * priority 2 give .../board/b1/7/2?c_user=...&token=.... Returns null when the priority field
     * is absent.
     */
    public URI buildVectorUri() {
        if (page == null || client == null || !page.hasPriority()) {
            return null;
        } else {
            StringBuilder urlBuilder = new StringBuilder(SDKConstant.BOARD_DOMAIN_URL);
            urlBuilder.append('/').append("board").append('/').append(boardId);
            urlBuilder.append('/').append(page.getTimeout());
            urlBuilder.append('/').append(page.getPriority());
            urlBuilder.append("?c_user=").append(client.getSession().getUserId());
            urlBuilder.append("&token=").append(client.getSession().getLoginToken());
            URI uri = null;
            try {
                // A string that is not a valid URI is logged, and null is returned instead of
                // throwing.
                uri = new URI(urlBuilder.toString());
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(), e);
            }
            return uri;
        }
    }

    /**
     * Builds the same URI as buildVectorUri but does not require the priority field, so the last
     * segment is whatever getPriority returns.
     */
    public URI buildPageUri() {
        if (page == null || client == null) {
            return null;
        } else {
            StringBuilder urlBuilder = new StringBuilder(SDKConstant.BOARD_DOMAIN_URL);
            urlBuilder.append('/').append("board").append('/').append(boardId);
            urlBuilder.append('/').append(page.getTimeout());
            urlBuilder.append('/').append(page.getPriority());
            urlBuilder.append("?c_user=").append(client.getSession().getUserId());
            urlBuilder.append("&token=").append(client.getSession().getLoginToken());
            URI uri = null;
            try {
                uri = new URI(urlBuilder.toString());
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(), e);
            }
            return uri;
        }
    }

    public URI resolveContentUri() {
        if (page == null || client == null) {
            return null;
        }

        // With priority 0, the hash is parsed as a URI directly, and a missing hash gives null.
        if (page.getPriority() == 0) {
            if (page.hasHash()) {
                URI retURI = null;
                try {
                    retURI = new URI(page.getHash());
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
                return retURI;
            } else {
                return null;
            }
        }

        // When no resource carries the priority sequence, null is returned and no remote URI is
        // built.
        BoardPage vectorPage = OfflineSync.findBySequence(page.getPageList(), page.getPriority());
        if (vectorPage == null) {
            return null;
        } else {
            // A local path from the upload manager is preferred; only when there is none is a
            // remote URI with the resource version built.
            String retURL = client.getUploadManager().getResourcePath(vectorPage.getMimeType());
            if (retURL != null) {
                // These types are handed out as a copy in the user's video folder, named by the
                // page's subtitle, rather than by their cached path (as BoardResource does).
                if (getPageType() == BinderTypes.PageType.PAGE_TYPE_VIDEO
                        || getPageType() == BinderTypes.PageType.PAGE_TYPE_NOTE
                        || getPageType() == BinderTypes.PageType.PAGE_TYPE_AUDIO
                        || getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB) {
                    // The copy's path is made once per item and then reused. Copying on each call
                    // keeps that path holding the current cached file.
                    if (cachedVectorUrl == null) {
                        cachedVectorUrl = client.getLocalStorage().getVideoPath(vectorPage.getSubtitle(),
                                client.getSession().getUserId());
                    }
                    client.getLocalStorage().copyFile(retURL, cachedVectorUrl);
                    retURL = cachedVectorUrl;
                    logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", vector="
                            + retURL);
                    URI retURI = null;
                    try {
                        retURI = new URI(retURL);
                    } catch (URISyntaxException e) {
                        logger.error(e.getMessage(), e);
                    }
                    return retURI;
                } else {
                    // Other page types get the cached path itself as the URI.
                    URI retURI = null;
                    try {
                        retURI = new URI(retURL);
                    } catch (URISyntaxException e) {
                        logger.error(e.getMessage(), e);
                    }
                    return retURI;
                }
            } else {
                // For example, board b1, page 7 and version 4 give
                // BOARD_DOMAIN_URL/board/b1/7/4?c_user=...&token=.... Unlike buildVectorUri, the
                // last segment here is the resource version, not the priority.
                StringBuilder urlBuilder = new StringBuilder(SDKConstant.BOARD_DOMAIN_URL);
                urlBuilder.append('/').append("board").append('/').append(boardId);
                urlBuilder.append('/').append(page.getTimeout());
                urlBuilder.append('/').append(vectorPage.getVersion());
                urlBuilder.append("?c_user=").append(client.getSession().getUserId());
                urlBuilder.append("&token=").append(client.getSession().getLoginToken());
                URI uri = null;
                try {
                    uri = new URI(urlBuilder.toString());
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
                return uri;
            }
        }
    }

    /**
     * Mirrors loadVectorUrl for the background: rank picks the resource, extra holds the temporary
     * path, and backgroundLoading gates repeat calls.
     */
    public String getBackgroundOrLoad() {
        if (page == null || client == null) {
            return null;
        }

        if (backgroundLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", background=loading");
            return null;
        }

        String retURL = null;
        if (page.getRank() == 0) {
            if (page.hasExtra()) {
                retURL = page.getExtra();
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", background=tmp "
                        + retURL);
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", background=null");
            }
            return retURL;
        }

        BoardPage backgroundPage = OfflineSync.findBySequence(page.getPageList(), page.getRank());
        if (backgroundPage == null) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", background=not found");
        } else {
            if (backgroundPage.hasMimeType() && backgroundPage.getMimeType().length() != 0) {
                if (cache == null) {
                    retURL = client.getUploadManager().getResourcePath(backgroundPage.getMimeType());
                } else {
                    String keyForm = "/board/" + boardId + "/" + page.getTimeout() + "/"
                            + backgroundPage.getVersion();
                    retURL = cache.invoke(backgroundPage.getMimeType(), keyForm, this);
                }
                if (retURL == null) {
                    if (cache == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", background=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", background=loading");
                        // Once set, every later call returns null at the top until
                        // resetLoadingFlags runs.
                        backgroundLoading = true;
                    }
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", background="
                            + retURL);
                }
            }
        }

        return retURL;
    }

    /**
     * Mirrors loadVectorUrl for the thumbnail: weight picks the resource, metadata holds the
     * temporary path, and thumbnailLoading gates repeat calls.
     */
    public String loadThumbnail() {
        if (page == null || client == null) {
            return null;
        }

        if (thumbnailLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=loading");
            return null;
        }

        String retURL = null;
        if (page.getWeight() == 0) {
            if (page.hasMetadata()) {
                retURL = page.getMetadata();
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=tmp "
                        + retURL);
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=null");
            }
            return retURL;
        }

        BoardPage thumbnailPage = OfflineSync.findBySequence(page.getPageList(), page.getWeight());
        if (thumbnailPage == null) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=not found");
        } else {
            if (thumbnailPage.hasMimeType() && thumbnailPage.getMimeType().length() != 0) {
                if (cache == null) {
                    retURL = client.getUploadManager().getResourcePath(thumbnailPage.getMimeType());
                } else {
                    String keyForm = "/board/" + boardId + "/" + page.getTimeout() + "/"
                            + thumbnailPage.getVersion();
                    retURL = cache.invoke(thumbnailPage.getMimeType(), keyForm, this);
                }
                if (retURL == null) {
                    if (cache == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", thumbnail=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", thumbnail=loading");
                        thumbnailLoading = true;
                    }
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail="
                            + retURL);
                }
            }
        }

        return retURL;
    }

    /**
     * Same as loadThumbnail, except that parent is passed to cache.invoke in place of this item.
     * Both methods share thumbnailLoading, so a pending load through either one makes the other
     * return null.
     */
    public String loadThumbnailWith(FeedItem parent) {
        if (page == null || client == null) {
            return null;
        }

        if (thumbnailLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=loading");
            return null;
        }

        String retURL = null;
        if (page.getWeight() == 0) {
            if (page.hasMetadata()) {
                retURL = page.getMetadata();
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=tmp "
                        + retURL);
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=null");
            }
            return retURL;
        }

        BoardPage thumbnailPage = OfflineSync.findBySequence(page.getPageList(), page.getWeight());
        if (thumbnailPage == null) {
            logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail=not found");
        } else {
            if (thumbnailPage.hasMimeType() && thumbnailPage.getMimeType().length() != 0) {
                if (cache == null) {
                    retURL = client.getUploadManager().getResourcePath(thumbnailPage.getMimeType());
                } else {
                    String keyForm = "/board/" + boardId + "/" + page.getTimeout() + "/"
                            + thumbnailPage.getVersion();
                    retURL = cache.invoke(thumbnailPage.getMimeType(), keyForm, parent);
                }
                if (retURL == null) {
                    if (cache == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", thumbnail=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getTimeout()
                                + ", thumbnail=loading");
                        thumbnailLoading = true;
                    }
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getTimeout() + ", thumbnail="
                            + retURL);
                }
            }
        }

        return retURL;
    }

    /**
     * Counts the layers not marked deleted; for example, three layers with one deleted give 2. No
     * page, or no layers, gives 0.
     */
    public int countVisibleItems() {
        int count = 0;

        if (page == null || page.getLayerCount() == 0) {
            return count;
        }

        for (Annotation2 item : page.getLayerList()) {
            if (item.getDeleted()) {
                continue;
            } else {
                count++;
            }
        }

        return count;
    }

    /**
     * The revision is the record's total byte count; PageGroupItem overrides it with the group's
     * used-pages count when present.
     */
    public long getRevision() {
        return page != null ? page.getBytesTotal() : 0;
    }

    /**
     * The page's rotation in degrees as last received (PageContentManager sends it in Page.rotation).
     */
    public long getRotation() {
        return page != null ? page.getRotation() : 0;
    }

    /**
     * Clears all four flags so the next load call queries the cache again; progress and
     * cachedVectorUrl are kept.
     */
    public void resetLoadingFlags() {
        vectorLoading = false;
        backgroundLoading = false;
        thumbnailLoading = false;
        originalLoading = false;
    }

    public boolean isSamePage(PageItem another) {
        if (another == null) {
            return false;
        }
        // Positive ids decide on their own. When either id is 0 the keys are compared, so ids 7
        // and 0 with equal keys count as the same page.
        if (getPageId() > 0 && another.getPageId() > 0) {
            return getPageId() == another.getPageId();
        }
        if (getPageKey() == null) {
            return false;
        }
        return getPageKey().equals(another.getPageKey());
    }

    public boolean isMediaPage() {
        // Audio, video and note count as media; web pages do not, though resolveContentUri copies
        // them the way it copies media.
        switch (getPageType()) {
            case PAGE_TYPE_AUDIO:
            case PAGE_TYPE_VIDEO:
            case PAGE_TYPE_NOTE:
                return true;
            default:
                return false;
        }
    }

    /**
     * An original exists whenever the width field is set, even to 0; getOriginalId then reports 0.
     */
    public boolean hasOriginal() {
        if (page == null) {
            return false;
        } else {
            return page.hasWidth();
        }
    }

    public long getOriginalId() {
        if (page == null) {
            return 0;
        } else {
            return page.hasWidth() ? page.getWidth() : 0;
        }
    }

    public String getOriginalPath() {
        if (page == null) {
            return null;
        } else {
            return page.hasSubtitle() ? page.getSubtitle() : null;
        }
    }

    /**
     * With no page the item counts as hidden; otherwise the record's enabled flag is returned as
     * the hidden state.
     */
    public boolean isHidden() {
        if (page == null) {
            return true;
        } else {
            return page.getEnabled();
        }
    }

    /**
     * A timeout field that is set but 0 counts as having no page number.
     */
    public boolean hasPageNumber() {
        if (page == null) {
            return false;
        } else {
            return page.hasTimeout() ? page.getTimeout() > 0 : false;
        }
    }

    public boolean isNew() {
        return getPageId() == 0;
    }

    public boolean isImageWithOriginal() {
        if (getPageType() == null || page == null) {
            return false;
        }

        if (getPageType() != BinderTypes.PageType.PAGE_TYPE_IMAGE) {
            return false;
        }

        // Either an original resource id (width) or a temporary original path (tag) is enough.
        return (page.hasWidth() || page.hasTag());
    }

    private double progress;

    // Progress is only tracked while the vector is loading; it is clamped to [0, 1].
    public void setProgress(double progress) {
        // For example, 1.3 is stored as 1.0 and -0.2 as 0.0; an ignored call leaves the previous
        // value in place.
        if (vectorLoading) {
            if (progress > 1.0f) {
                this.progress = 1.0;
            } else if (progress < 0.0) {
                this.progress = 0.0;
            } else {
                this.progress = progress;
            }
        }
    }

    /**
     * Returns the original image of an image page. When width is 0 it returns the temporary tag
     * path; otherwise it finds the resource in the cache by width. With needFile false, the upload
     * manager path is returned and originalLoading is never set. With needFile true, the cache is
     * asked for a file keyed /board/{board}/{version}, which has no page segment, unlike the other
     * loaders.
     */
    public String loadOriginalImage(boolean needFile) {
        if (getPageType() == null || page == null) {
            return null;
        }

        if (getPageType() != BinderTypes.PageType.PAGE_TYPE_IMAGE) {
            return null;
        }

        // A width of 0 means there is no original resource, and the tag, when set, is returned as
        // a temporary path.
        if (page.getWidth() == 0) {
            if (page.hasTag()) {
                logger.error("board=" + boardId + ", page=" + page.getTimeout()
                        + ", original image=tmp " + page.getTag());
                return page.getTag();
            } else {
                logger.info("board=" + boardId + ", page=" + page.getTimeout()
                        + ", original image=none");
                return null;
            }
        }

        BoardPage originalPage = null;
        // The resource can only be found through the cache, so without one the method returns null
        // even when needFile is false.
        if (cache != null) {
            originalPage = cache.findResource(page.getWidth());
        }

        if (originalPage == null) {
            return null;
        } else if (StringUtils.isEmpty(originalPage.getMimeType())) {
            return null;
        }

        String retURL = null;
        if (!needFile) {
            retURL = client.getUploadManager().getResourcePath(originalPage.getMimeType());
        } else {
            if (cache == null) {
                retURL = client.getUploadManager().getResourcePath(originalPage.getMimeType());
            } else {
                // For example, board b1 and version 9 give /board/b1/9.
                String keyForm = "/board/" + boardId + "/" + originalPage.getVersion();
                retURL = cache.invoke(originalPage.getMimeType(), keyForm, this);
            }
            if (retURL == null) {
                if (cache == null) {
                    logger.info("board=" + boardId + ", page=" + page.getTimeout()
                            + ", original image=no local cache");
                } else {
                    logger.info("board=" + boardId + ", page=" + page.getTimeout()
                            + ", original image=loading");
                    // Unlike the other flags, originalLoading is not checked at the start of this
                    // method.
                    originalLoading = true;
                }
            } else {
                logger.info("board=" + boardId + ", page=" + page.getTimeout() + ", original image="
                        + retURL);
            }
        }

        return retURL;
    }

}
