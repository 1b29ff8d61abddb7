package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.board.BinderTypes.JoinState;
import com.belrazo.binder.board.BinderTypes.UpdatedType;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.RosterEntry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * A participant of a live session, wrapping its roster entry: the user, the host and presenter
 * flags and the voip and telephony audio state.
 */
public class Participant extends ClientInfoHolder {
    public Participant(BinderSession app) {
        context = app;
    }

    public void setProvider(TeamGroupApi p) {
        provider = p;
    }

    public void update(RosterEntry r, String bId, String sKey) {
        roster = r;
        boardId = bId;
        sessionKey = sKey;
    }

    public void setStatus(JoinState s) {
        status = s;
    }

    public JoinState getStatus() {
        return status;
    }

    public void setUpdateTypes(ArrayList<UpdatedType> types) {
        updateTypes = types;
    }

    public String getRosterId() {
        if (roster == null) {
            return null;
        }
        return roster.getId();
    }

    public String getEntryId() {
        return getRosterId();
    }

    public boolean isDeleted() {
        return roster != null && roster.getDeleted();
    }

    public boolean isHost() {
        return roster != null && roster.getHost();
    }

    /**
     * The owner of the session, which is its host.
     */
    public boolean isOwner() {
        return isHost();
    }

    public boolean isPresenter() {
        return roster != null && roster.getPresenter();
    }

    public boolean isVoipJoined() {
        return roster != null && roster.hasVoip() && roster.getVoip().getJoined();
    }

    public boolean isVoipMuted() {
        return roster != null && roster.hasVoip() && roster.getVoip().getMuted();
    }

    public long getSsrc() {
        if (roster == null || !roster.hasVoip()) {
            return 0;
        }
        return roster.getVoip().getSsrc();
    }

    public boolean isTelephonyJoined() {
        return roster != null && roster.hasTelephony() && roster.getTelephony().getJoined();
    }

    public boolean isTelephonyMuted() {
        return roster != null && roster.hasTelephony() && roster.getTelephony().getMuted();
    }

    @Override
    protected ClientInfo user() {
        if (roster == null || !roster.hasUser()) {
            return null;
        }
        return roster.getUser();
    }

    /**
     * The user id, the id comments name their creator by.
     */
    public String getId() {
        return getUserId();
    }

    public String getUniqueId() {
        ClientInfo u = user();
        if (u == null || !u.hasUniqueId()) {
            return null;
        }
        return u.getUniqueId();
    }

    /**
     * The same user: equal user ids, else equal emails (case ignored).
     */
    public boolean matches(BoardMember member) {
        if (member == null) {
            return false;
        }
        String userId = getUserId();
        if (userId != null && member.getUserId() != null) {
            return userId.equalsIgnoreCase(member.getUserId());
        }
        String email = getEmail();
        return email != null && email.equalsIgnoreCase(member.getEmail());
    }

    /**
     * The user's picture on the server, e.g. "<domain>/board/b1/user/u1/42?c_user=...&token=...";
     * null without a picture or a valid URI.
     */
    public URI getAvatarUri() {
        ClientInfo u = user();
        if (u == null || u.getPicture2X() <= 0 || context == null || context.getSession() == null) {
            return null;
        }
        String path = SDKConstant.BOARD_DOMAIN_URL
                + "/board/" + boardId + "/user/" + u.getUserId() + "/" + u.getPicture2X()
                + "?c_user=" + context.getSession().getUserId()
                + "&token=" + context.getSession().getLoginToken();
        try {
            return new URI(path);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static final TagLogger log = TagLogger.forClass(Participant.class);

    private BinderSession context;
    private TeamGroupApi provider;
    private RosterEntry roster;
    private String boardId;
    private String sessionKey;
    private JoinState status;
    private ArrayList<UpdatedType> updateTypes;
}
