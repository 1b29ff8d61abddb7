package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A comment on a page or a todo, wrapping its comment message.
 */
public class Comment {
    public Comment(BinderSession app) {
        context = app;
    }

    public void setResolver(BoardResolver r) {
        resolver = r;
    }

    /**
     * Binds the comment to the holder of its page, which resolves its files, and to the board
     * the page belongs to.
     */
    public void init(BoardResolver r, PageContext c) {
        resolver = r;
        pageContext = c;
    }

    /**
     * Comments are kept by client uuid.
     */
    public static String keyOf(CommentMessage m) {
        return m.getClientUuid();
    }

    public void update(CommentMessage m, String bId, long pId) {
        comment = m;
        boardId = bId;
        pageId = pId;
    }

    public String getClientUuid() {
        if (comment == null) {
            return null;
        }
        return comment.getClientUuid();
    }

    public String getUuid() {
        return getClientUuid();
    }

    public long getId() {
        if (comment == null) {
            return 0;
        }
        return comment.getSequence();
    }

    public String getText() {
        if (comment == null) {
            return null;
        }
        return comment.getText();
    }

    public String getContent() {
        return getText();
    }

    public boolean isRichText() {
        return comment != null && comment.hasRichText() && comment.getRichText().length() > 0;
    }

    public String getRichText() {
        if (comment == null) {
            return null;
        }
        return comment.getRichText();
    }

    public long getCreatedTime() {
        if (comment == null) {
            return 0;
        }
        return comment.getCreatedTime();
    }

    public long getUpdatedTime() {
        if (comment == null) {
            return 0;
        }
        return comment.getUpdatedTime();
    }

    public boolean isDeleted() {
        return comment != null && (comment.getIsDeleted() || comment.getDeleted());
    }

    /**
     * A comment carrying a media file (a voice comment).
     */
    public boolean isMediaComment() {
        return comment != null && comment.hasMedia() && comment.getMedia().length() > 0;
    }

    /**
     * The roster entry of the meet participant who wrote the comment, else null.
     */
    public String getRosterId() {
        if (comment == null || !comment.hasRoster()) {
            return null;
        }
        return comment.getRoster().getId();
    }

    private ClientInfo creator() {
        if (comment == null || !comment.hasCreator()) {
            return null;
        }
        return comment.getCreator();
    }

    public String getCreatorId() {
        ClientInfo c = creator();
        if (c == null) {
            return null;
        }
        return c.getUserId();
    }

    public String getOwnerName() {
        ClientInfo c = creator();
        if (c == null) {
            return null;
        }
        return c.getName();
    }

    /**
     * Only the creator edits or deletes a comment.
     */
    public boolean canEdit() {
        String creatorId = getCreatorId();
        if (creatorId == null || context == null || context.getSession() == null) {
            return false;
        }
        return creatorId.equals(context.getSession().getUserId());
    }

    public boolean canDelete() {
        return canEdit();
    }

    /**
     * The creator's picture through the resolver, keyed
     * "/board/<boardId>/user/<creatorId>/<picture>"; null without a picture, a resolver or a valid
     * URI.
     */
    public URI getAvatarUri() {
        ClientInfo c = creator();
        if (c == null || c.getPicture2X() <= 0 || resolver == null) {
            return null;
        }
        String key = "/board/" + boardId + "/user/" + c.getUserId() + "/" + c.getPicture2X();
        String path = resolver.requestFile(null, key, this);
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            return new URI(path);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static final TagLogger log = TagLogger.forClass(Comment.class);

    private BinderSession context;
    private BoardResolver resolver = null;
    private PageContext pageContext = null;
    private CommentMessage comment;
    private String boardId;
    private long pageId;
}
