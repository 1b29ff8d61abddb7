/*
 * Wraps one BoardPage of a board and turns it into a place to open it: a local file path, a remote
 * board URL or a playback URI. The mime type field is the key for finding the file, through the
 * FeedParent cache when one is set and through the upload manager otherwise. When the cache yields
 * no path, a loading flag is set, and getLocalPath then returns null until resetLoading or
 * setResource clears it. setProgress records progress only while that flag is set.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.board.BinderTypes.BoardResourceType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardPage;

import java.net.URI;
import java.net.URISyntaxException;

public class BoardResource {
    private static final TagLogger log = TagLogger.forClass(BoardResource.class);
    protected BinderSession sdk = null;
    protected String boardId = null;
    BoardPage resource = null;
    boolean loading = false;
    double progress = 0.0;
    /**
     * Destination for session-as-video copies; it is computed once per page and cleared by
     * setResource.
     */
    private String videoPath = null;
    protected FeedParent cache = null;


    public BoardResource(BinderSession sdk) {
        this.sdk = sdk;
    }

    public void setCache(FeedParent cache) {
        this.cache = cache;
    }

    /**
     * Swapping the page also drops the video path and the loading state, which belong to the old
     * page.
     */
    public void setResource(BoardPage res, String boardId) {
        this.boardId = boardId;
        this.resource = res;
        this.videoPath = null;
        this.loading = false;
    }

    public BoardPage getResource() {
        return resource;
    }

    public long getResourceId() {
        if (resource != null) {
            return resource.getVersion();
        }
        return 0;
    }


    public String getTitle() {
        if (resource != null) {
            return resource.getParentId();
        }
        return null;
    }

    public String getFileName() {
        if (resource != null) {
            return resource.getSubtitle();
        }
        return null;
    }

    /**
     * Maps the page's type by constant name; valueOf throws IllegalArgumentException for a name
     * that BoardResourceType lacks.
     */
    public BoardResourceType getResourceType() {
        if (resource != null) {
            return BoardResourceType.valueOf(resource.getResourceType().name());
        }
        return null;
    }

    public String getResourcePath() {
        if (resource != null) {
            return resource.getCaption();
        }
        return null;
    }

    public long getSize() {
        if (resource != null) {
            return resource.getCreatedAt();
        }
        return 0;
    }

    public String getLocalPath() {
        if (resource == null || sdk == null) {
            return null;
        }
        if (loading) {
            log.debug("board=" + boardId + ", resource=" + resource.getVersion() + ", still loading");
            return null;
        }
        // With no mime type there is no key to look up, so the page's URL, when set, is the only
        // location.
        if (StringUtils.isEmpty(resource.getMimeType())) {
            if (resource.hasUrl()) {
                log.debug("board=" + boardId + ", resource=" + resource.getVersion() + ", tmp " + resource.getUrl());
                return resource.getUrl();
            }
            log.debug("board=" + boardId + ", resource=" + resource.getVersion() + ", path=null");
            return null;
        }
        String path = null;
        if (this.cache == null) {
            path = sdk.getUploadManager().getResourcePath(resource.getMimeType());
        } else {
            // Cache key of the form /board/boardId/version; the cache also receives this resource.
            String uri = "/board/" + boardId + "/" + resource.getVersion();
            path = this.cache.invoke(resource.getMimeType(), uri, this);
        }
        // Session-video pages are copied to the user's video folder. The path is built once from
        // the subtitle and the current user id, and that path is returned instead of the cached
        // path.
        if (!StringUtils.isEmpty(path) && getResourceType() != null && getResourceType() == BoardResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
            if (videoPath == null) {
                videoPath = sdk.getLocalStorage().getVideoPath(resource.getSubtitle(), sdk.getSession().getUserId());
            }
            // The copy runs on every call, not only when the path is first built.
            sdk.getLocalStorage().copyFile(path, videoPath);
            return videoPath;
        }

        // A null path from the cache marks the load as pending. Without a cache nothing is
        // pending, so the next call asks the upload manager again.
        if (path == null) {
            if (this.cache == null) {
                log.debug("board=" + boardId + ", resource=" + resource.getVersion() + ",no local cache");
            } else {
                loading = true;
                log.debug("board=" + boardId + ", page=" + resource.getVersion() + ",loading");
            }

        }
        return path;
    }

    /**
     * Builds the board domain URL from the page version, with the user id and login token as query
     * parameters; a malformed result is logged and null is returned.
     */
    public URI getBoardUrl() {
        if (resource == null || sdk == null) {
            return null;
        }
        String baseUrl = SDKConstant.BOARD_DOMAIN_URL;
        baseUrl = baseUrl + "/board/" + boardId + "/" + resource.getVersion() + "?c_user=" + sdk.getSession().getUserId() + "&token=" + sdk.getSession().getLoginToken();
        URI uri = null;
        try {
            uri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }
        return uri;
    }

    /**
     * Tries, in order, the page URL when there is no mime type, then the upload manager path with
     * the session-as-video copy, then that path itself. The cache is not consulted, and the
     * loading flag is neither read nor set. With no local path it falls back to the same remote
     * URL as getBoardUrl.
     */
    public URI getPlaybackUri() {
        if (resource == null || sdk == null) {
            return null;
        }
        if (StringUtils.isEmpty(resource.getMimeType())) {
            if (resource.hasUrl()) {
                URI uri = null;
                try {
                    uri = new URI(resource.getUrl());
                } catch (URISyntaxException e) {
                    log.error(e.getMessage(), e);
                }
                return uri;
            }
            return null;
        }
        String path = null;
        path = sdk.getUploadManager().getResourcePath(resource.getMimeType());
        if (!StringUtils.isEmpty(path) && getResourceType() != null && getResourceType() == BoardResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
            if (videoPath == null) {
                videoPath = sdk.getLocalStorage().getVideoPath(resource.getSubtitle(), sdk.getSession().getUserId());
            }
            sdk.getLocalStorage().copyFile(path, videoPath);
            log.debug("board=" + boardId + ", resource=" + resource.getVersion() + ", path=" + videoPath);
            URI uri = null;
            try {
                uri = new URI(videoPath);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }
            return uri;
        }

        if (!StringUtils.isEmpty(path)) {
            URI uri = null;
            try {
                uri = new URI(path);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }
            return uri;
        }
        String baseUrl = SDKConstant.BOARD_DOMAIN_URL;
        baseUrl = baseUrl + "/board/" + boardId + "/" + resource.getVersion() + "?c_user=" + sdk.getSession().getUserId() + "&token=" + sdk.getSession().getLoginToken();
        URI uri = null;
        try {
            uri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }
        return uri;
    }

    public void resetLoading() {
        loading = false;
    }

    /**
     * Ignored unless a load is pending; the value is clamped to 0..1, so 1.3 is stored as 1.0 and
     * -0.2 as 0.0.
     */
    public void setProgress(double progress) {
        if (loading) {
            if (progress > 1.0) {
                this.progress = 1.0;
            } else if (progress < 0.0) {
                this.progress = 0.0;
            } else {
                this.progress = progress;
            }
        }

    }

    /**
     * Equal by resource id when both ids are non-zero. If either id is 0, the titles are compared,
     * and a null title on either side gives false. Example: ids 7 and 7 are equal, while ids 0 and
     * 7 compare titles.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BoardResource)) {
            return false;
        }
        BoardResource item = (BoardResource) o;
        if ((getResourceId() == 0) || (item.getResourceId() == 0)) {
            String local1 = this.getTitle();
            String remote1 = item.getTitle();
            if (local1 == null || remote1 == null) {
                return false;
            }
            return local1.equals(remote1);
        }
        return this.getResourceId() == item.getResourceId();
    }
}
