package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.MemberMessage;
import com.belrazo.proto.Protocol.TodoUpdate;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A member of a board, wrapping its member message (the user, the access role and the member
 * sequence).
 */
public class BoardMember extends ClientInfoHolder {
    public BoardMember(BinderSession app) {
        context = app;
    }

    public void setResolver(BoardResolver r) {
        resolver = r;
    }

    /**
     * Binds a member made from a todo's user (user id and email only).
     */
    public void bind(TodoUpdate.User u, String bId) {
        ClientInfo.Builder user = ClientInfo.newBuilder();
        if (u.hasUserId()) {
            user.setUserId(u.getUserId());
        }
        if (u.hasEmail()) {
            user.setEmail(u.getEmail());
        }
        setUser(user.build(), bId);
    }

    public void setUser(ClientInfo user, String bId) {
        member = MemberMessage.newBuilder().setUser(user).build();
        boardId = bId;
    }

    public MemberMessage getMember() {
        return member;
    }

    public long getMemberId() {
        if (member == null) {
            return 0;
        }
        return member.getSequence();
    }

    public long getId() {
        return getMemberId();
    }

    /**
     * The time the member was last invited, as set by setInvitedTime; 0 before that.
     */
    public long getCreatedTime() {
        return invitedTime;
    }

    public void setInvitedTime(long time) {
        invitedTime = time;
    }

    @Override
    protected ClientInfo user() {
        if (member == null || !member.hasUser()) {
            return null;
        }
        return member.getUser();
    }

    public BinderTypes.BoardAccess getRole() {
        if (member == null || !member.hasRole()) {
            return BinderTypes.BoardAccess.BOARD_NO_ACCESS;
        }
        return BinderTypes.BoardAccess.valueOf(member.getRole().name());
    }

    /**
     * A member invited by email who has no user yet.
     */
    public boolean isEmailOnly() {
        return getUserId() == null && getEmail() != null;
    }

    public boolean isPending() {
        return isEmailOnly();
    }

    public boolean isOnline() {
        ClientInfo u = user();
        return u != null && u.getOnline();
    }

    public boolean isOnlineUser() {
        return isOnline();
    }

    public boolean getPresence() {
        return isOnline();
    }

    public boolean isMyself() {
        String userId = getUserId();
        if (userId == null || context == null || context.getSession() == null) {
            return false;
        }
        return userId.equals(context.getSession().getUserId());
    }

    public boolean isSelf() {
        return isMyself();
    }

    public URI getAvatarUri() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        return pictureUri(u.getPicture2X());
    }

    public URI getSmallAvatarUri() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        return pictureUri(u.getPicture());
    }

    public URI getProfileImageUri() {
        return getAvatarUri();
    }

    public URI getPictureUri() {
        return getAvatarUri();
    }

    public URI getPhotoUri() {
        return getProfileImage4xUri();
    }

    public URI getProfileImage4xUri() {
        ClientInfo u = user();
        if (u == null) {
            return null;
        }
        return pictureUri(u.getPicture4X());
    }

    /**
     * The picture through the resolver, keyed "/board/<boardId>/user/<userId>/<picture>";
     * null without a picture, a resolver or a valid URI.
     */
    private URI pictureUri(long picture) {
        if (picture <= 0 || resolver == null) {
            return null;
        }
        String key = "/board/" + boardId + "/user/" + getUserId() + "/" + picture;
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

    private static final TagLogger log = TagLogger.forClass(BoardMember.class);

    private BinderSession context;
    private BoardResolver resolver = null;
    private MemberMessage member;
    private String boardId;
    private long invitedTime;
}
