/*
 * Wraps one board resource message and works out where its content can be read: a local file path
 * from getLocalPath, a stream URI from getStreamUri, or a remote board URL from getRemoteUri. Call
 * bindItem first; until then the getters return null or 0. Local paths come from the session's
 * upload manager, or from a BoardResolver when one is set. A resolver miss sets a loading flag
 * that blocks further lookups until resetLoading or bindItem clears it. Session-as-video resources
 * are copied to a per-user video path before that path is returned.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.ResourceMessage;

import java.net.URI;
import java.net.URISyntaxException;

public class Attachment {
    public Attachment(BinderSession app) {
        this.app = app;
    }

    public void setResolver(BoardResolver r) {
        resolver = r;
    }

    /**
     * Rebinding clears the cached video path and the loading flag, so that state from the previous
     * resource never carries over.
     */
    public void bindItem(ResourceMessage item, String boardId) {
        this.boardId = boardId;
        this.item = item;
        this.videoPath = null;
        this.loading = false;
    }

    public ResourceMessage getItem() {
        return item;
    }

    public long getResourceId() {
        if (item != null)
            return item.getSequence();
        else
            return 0;
    }

    public String getResourceName() {
        if (item != null)
            return item.getName();
        else
            return null;
    }

    /**
     * Maps the protocol enum onto BoardResourceType by constant name; Enum.valueOf throws
     * IllegalArgumentException if no constant has that name.
     */
    public BinderTypes.BoardResourceType getResourceType() {
        if (item != null)
            return BinderTypes.BoardResourceType.valueOf(item.getType().name());
        else
            return null;
    }

    public String getLocalPath() {
        if (item == null || app == null)
            return null;

        // Set by an earlier resolver miss; lookups return null without asking again until
        // resetLoading or bindItem clears it.
        if (loading) {
            log.debug("board=" + boardId + ", resource=" + item.getSequence() + ", still loading");
            return null;
        }

        // With no stored path, the temp path is returned as is, which skips both resolution and
        // the video copy below.
        if (StringUtils.isEmpty(item.getPath())) {
            if (item.hasTempPath()) {
                log.debug("board=" + boardId + ", resource=" + item.getSequence() + ", tmp " + item.getTempPath());
                return item.getTempPath();
            } else {
                log.debug("board=" + boardId + ", resource=" + item.getSequence() + ", path=null");
                return null;
            }
        }


        String path = null;
        if (resolver == null) {
            path = app.getUploadManager().getResourcePath(item.getPath());
        } else {
            // The resolver gets the stored path, a cookie such as /board/B1/42 for board B1 and
            // sequence 42, and this attachment as the requester.
            String cookies = "/board/" + boardId + "/" + item.getSequence();
            path = resolver.requestFile(item.getPath(), cookies, this);
        }

        if (!StringUtils.isEmpty(path) && getResourceType() != null
                && getResourceType() == BinderTypes.BoardResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
            // The video target is computed once from the resource name and the current user id,
            // then reused; the file is still copied on every call, not only the first.
            if (videoPath == null)
                videoPath = app.getLocalStorage().getVideoPath(item.getName(), app.getSession().getUserId());

            app.getLocalStorage().copyFile(path, videoPath);
            return videoPath;
        }

        if (path != null) {
            return path;
        } else {
            if (resolver == null) {
                log.debug("board=" + boardId + ", resource=" + item.getSequence() + ",no local cache");
            } else {
                // Only a resolver miss sets loading; without a resolver a miss is just logged, and
                // the next call tries again.
                loading = true;
                log.debug("board=" + boardId + ", page=" + item.getSequence() + ",loading");
            }

            return null;
        }
    }

    public URI getRemoteUri() {
        if (item == null || app == null)
            return null;

        // Board URL for this resource, carrying the current user id and login token as the c_user
        // and token query parameters.
        String path = SDKConstant.BOARD_DOMAIN_URL
                + "/board/" + boardId + "/" + item.getSequence()
                + "?c_user=" + app.getSession().getUserId()
                + "&token=" + app.getSession().getLoginToken();

        URI remote = null;

        try {
            remote = new URI(path);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }

        return remote;
    }

    public URI getStreamUri() {
        if (item == null || app == null)
            return null;

        // Without a stored path only the temp path can be streamed; if it is absent or fails to
        // parse, null is returned.
        if (StringUtils.isEmpty(item.getPath())) {
            if (item.hasTempPath()) {
                URI stream = null;

                try {
                    stream = new URI(item.getTempPath());
                } catch (URISyntaxException e) {
                    log.error(e.getMessage(), e);
                }

                return stream;
            }

            return null;
        }

        // Unlike getLocalPath, this never consults the resolver or the loading flag; a stored path
        // with no local copy falls through to the remote board URL below.
        String path = app.getUploadManager().getResourcePath(item.getPath());
        if (!StringUtils.isEmpty(path) && getResourceType() != null
                && getResourceType() == BinderTypes.BoardResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
            if (videoPath == null)
                videoPath = app.getLocalStorage().getVideoPath(item.getName(), app.getSession().getUserId());

            app.getLocalStorage().copyFile(path, videoPath);
            log.debug("board=" + boardId + ", resource=" + item.getSequence() + ", path=" + videoPath);

            URI stream = null;
            try {
                stream = new URI(videoPath);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }

            return stream;
        }

        if (!StringUtils.isEmpty(path)) {
            URI stream = null;

            try {
                stream = new URI(path);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }

            return stream;
        }

        // Built the same way as in getRemoteUri; a malformed result is logged and null is
        // returned.
        String url = SDKConstant.BOARD_DOMAIN_URL
                + "/board/" + boardId + "/" + item.getSequence()
                + "?c_user=" + app.getSession().getUserId()
                + "&token=" + app.getSession().getLoginToken();

        URI uri = null;

        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }

        return uri;
    }

    public void resetLoading() {
        loading = false;
    }

    /**
     * Ignored unless a resolver load is pending; values are clamped to 0..1, so 1.3 is stored as
     * 1.0 and -0.2 as 0.0.
     */
    public void setProgress(double value) {
        if (loading) {
            if (value > 1.0)
                progress = 1.0;
            else if (value < 0.0)
                progress = 0.0;
            else
                progress = value;
        }
    }

    protected String boardId = null;
    /**
     * Per-user copy target for session-as-video resources, cached until the next bindItem.
     */
    private String videoPath = null;
    protected BinderSession app;
    protected BoardResolver resolver = null;
    double progress = 0;
    /**
     * True after a resolver miss in getLocalPath; it gates setProgress.
     */
    boolean loading = false;
    ResourceMessage item = null;

    private static final TagLogger log = TagLogger.forClass(Attachment.class);
}
