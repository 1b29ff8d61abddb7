package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardFeed;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.GroupType;
import com.belrazo.board.BoardProto.SessionState;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's entry of a board (a binder, a conversation or a meet): the board itself (the profile
 * of a BoardMember2) with the user's own status, sequence, category and flags.
 */
public class BoardItem3 {
    private static final TagLogger log = TagLogger.forClass(BoardItem3.class);

    private BinderSession session = null;
    private BoardMember2 board = null;
    private FeedParent urlResolver = null;
    private boolean ready = false;
    private boolean fromGroup = false;
    private boolean resolveFailed = false;

    public BoardItem3(BinderSession session) {
        this.session = session;
    }

    public void setUrlResolver(FeedParent resolver) {
        this.urlResolver = resolver;
    }

    public void setBoard(BoardMember2 board) {
        this.board = board;
    }

    /**
     * A board without the user's entry (an org or team board): wrapped as the profile of an entry.
     */
    public void setBoard(BoardInfo7 profile) {
        BoardMember2.Builder builder = BoardMember2.newBuilder();
        if (profile != null) {
            builder.setProfile(profile);
        }
        this.board = builder.build();
    }

    public BoardMember2 getBoard() {
        return board;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
    }

    public void resetResolveFailed() {
        this.resolveFailed = false;
    }

    private BoardInfo7 profile() {
        return (board != null && board.hasProfile()) ? board.getProfile() : null;
    }

    /**
     * The board id.
     */
    public String getBoardKey() {
        BoardInfo7 p = profile();
        return p == null ? null : p.getName();
    }

    /**
     * The sequence of the user's entry of this board.
     */
    public long getBoardId() {
        return board == null ? 0 : board.getSequence();
    }

    public String getBoardName() {
        BoardInfo7 p = profile();
        return p == null ? null : p.getTitle();
    }

    public String getDescription() {
        BoardInfo7 p = profile();
        return p == null ? null : p.getDescription();
    }

    /**
     * The id of the user's category holding this board (0: none).
     */
    public long getVersion() {
        return board == null ? 0 : board.getCategory();
    }

    /**
     * The user's sort weight: the entry's note holds it as a number, else the sequence.
     */
    public float getSortWeight() {
        if (board == null) {
            return 0f;
        }
        if (StringUtils.isNotEmpty(board.getNote())) {
            try {
                return Float.parseFloat(board.getNote());
            } catch (NumberFormatException e) {
                log.warn("bad sort weight " + board.getNote());
            }
        }
        return board.getSequence();
    }

    public int compareByWeight(BoardItem3 other) {
        if (other == null) {
            return 1;
        }
        int r = Float.compare(getSortWeight(), other.getSortWeight());
        return r != 0 ? r : compareByName(other);
    }

    public int compareByName(BoardItem3 other) {
        if (getBoardName() == null)
            return -1;
        if (other == null || other.getBoardName() == null)
            return 1;
        return getBoardName().compareToIgnoreCase(other.getBoardName());
    }

    public boolean isSameBoard(BoardItem3 other) {
        if (other == null || StringUtils.isEmpty(getBoardKey()) || StringUtils.isEmpty(other.getBoardKey())) {
            return false;
        }
        return getBoardKey().equals(other.getBoardKey());
    }

    /**
     * A board that is neither deleted nor removed from the user's list.
     */
    public boolean isValid() {
        return board != null && !board.getDeleted() && profile() != null && !profile().getDeleted();
    }

    public BinderTypes.BoardMemberStatus getMemberStatus() {
        if (board == null || !board.hasStatus()) {
            return null;
        }
        return BinderTypes.BoardMemberStatus.valueOf(board.getStatus().name());
    }

    // ---- members

    private BoardMemberInfo2 currentMember() {
        BoardInfo7 p = profile();
        String userId = BinderSession.getCurrentUserId();
        if (p == null || StringUtils.isEmpty(userId)) {
            return null;
        }
        for (BoardMemberInfo2 member : p.getLabelsList()) {
            if (member.getPinned() || !member.hasUser()) {
                continue;
            }
            if (userId.equals(member.getUser().getId())) {
                return member;
            }
        }
        return null;
    }

    private UserProfile toProfile(BoardMemberInfo2 member) {
        UserProfile user = new UserProfile(session);
        user.setUrlBuilderAndContext(urlResolver, this);
        user.setBoard(member, getBoardKey());
        return user;
    }

    /**
     * The current user's access to this board.
     */
    public BinderTypes.BoardAccess getUserRole() {
        BoardMemberInfo2 me = currentMember();
        if (me == null || !me.hasAccess()) {
            return BinderTypes.BoardAccess.BOARD_NO_ACCESS;
        }
        return BinderTypes.BoardAccess.valueOf(me.getAccess().name());
    }

    public boolean isCurrentUserOwner() {
        return getUserRole() == BinderTypes.BoardAccess.BOARD_OWNER;
    }

    public boolean isCurrentUserMember() {
        return currentMember() != null;
    }

    public boolean canWrite() {
        BinderTypes.BoardAccess access = getUserRole();
        return access == BinderTypes.BoardAccess.BOARD_OWNER || access == BinderTypes.BoardAccess.BOARD_READ_WRITE;
    }

    public UserProfile getOwner() {
        BoardInfo7 p = profile();
        if (p == null) {
            return null;
        }
        for (BoardMemberInfo2 member : p.getLabelsList()) {
            if (!member.getPinned() && member.hasUser() && member.getAccess() == com.belrazo.board.BoardProto.BoardAccess.BOARD_OWNER) {
                return toProfile(member);
            }
        }
        return null;
    }

    /**
     * The board's users (team entries left out); null when the board has none.
     */
    public List<UserProfile> getMembers() {
        BoardInfo7 p = profile();
        if (p == null || p.getLabelsCount() == 0) {
            return null;
        }
        List<UserProfile> list = new ArrayList<UserProfile>();
        for (BoardMemberInfo2 member : p.getLabelsList()) {
            if (member.getPinned() || !member.hasUser()) {
                continue;
            }
            list.add(toProfile(member));
        }
        return list;
    }

    public long getMemberCount() {
        List<UserProfile> members = getMembers();
        return members == null ? 0 : members.size();
    }

    /**
     * The teams this board belongs to.
     */
    public List<BinderGroup> getGroups() {
        BoardInfo7 p = profile();
        if (p == null) {
            return null;
        }
        List<BinderGroup> list = new ArrayList<BinderGroup>();
        for (BoardMemberInfo2 member : p.getLabelsList()) {
            if (member.getPinned() || !member.hasGroup()) {
                continue;
            }
            BinderGroup group = new BinderGroup(session);
            group.setLinkResolver(urlResolver);
            group.setGroupInfo(member.getGroup());
            list.add(group);
        }
        return list;
    }

    public boolean hasTeamGroup() {
        BoardInfo7 p = profile();
        if (p == null) {
            return false;
        }
        for (BoardMemberInfo2 member : p.getLabelsList()) {
            if (!member.getPinned() && member.hasGroup() && member.getGroup().getGroupType() == GroupType.GROUP_TYPE_TEAM) {
                return true;
            }
        }
        return false;
    }

    // ---- kinds and flags

    public boolean isConversation() {
        BoardInfo7 p = profile();
        return p != null && p.getEnabled();
    }

    public boolean isChat() {
        BoardInfo7 p = profile();
        return p != null && p.getChat();
    }

    public boolean isTemplate() {
        BoardInfo7 p = profile();
        return p != null && p.getTemplate();
    }

    /**
     * A board entry is a list row, never a section header (MemberListAdapter's view type 1).
     */
    public boolean isSection() {
        return false;
    }

    public boolean isArchived() {
        BoardInfo7 p = profile();
        return p != null && p.getArchived();
    }

    public boolean isLocked() {
        BoardInfo7 p = profile();
        return p != null && p.getRestricted();
    }

    public boolean isFavorite() {
        return board != null && board.getFavorite();
    }

    /**
     * A board with a flag image.
     */
    public boolean isFlagged() {
        BoardInfo7 p = profile();
        return p != null && p.getImagesCount() > 0;
    }

    public boolean isRemovedFromLibrary() {
        return board != null && board.getHidden();
    }

    public boolean isNotificationOff() {
        return session != null && session.getHeartbeat().isNotificationOff(getBoardKey());
    }

    public int getUnreadCount() {
        return board == null ? 0 : (int) board.getUnreadCount();
    }

    public boolean hasUnread() {
        return getUnreadCount() > 0;
    }

    // ---- counts and times

    public long getPageCount() {
        BoardInfo7 p = profile();
        return p == null ? 0 : p.getTotalPages();
    }

    public long getCommentCount() {
        BoardInfo7 p = profile();
        return p == null ? 0 : p.getTotalComments();
    }

    public long getCreatedTime() {
        BoardInfo7 p = profile();
        return p == null ? 0 : p.getCreatedTime();
    }

    public long getUpdatedTime() {
        BoardInfo7 p = profile();
        return p == null ? 0 : p.getUpdatedTime();
    }

    /**
     * When the user last visited the board.
     */
    public long getLastActivityTime() {
        return board == null ? 0 : board.getLastVisitedAt();
    }

    public FeedItem getLastFeed() {
        BoardInfo7 p = profile();
        if (p == null || p.getFeedsCount() == 0) {
            return null;
        }
        BoardFeed entry = p.getFeeds(p.getFeedsCount() - 1);
        FeedItem feed = new FeedItem(session);
        feed.setFeedEntry(entry);
        return feed;
    }

    public long getLastFeedTime() {
        BoardInfo7 p = profile();
        if (p == null || p.getFeedsCount() == 0) {
            return 0;
        }
        return p.getFeeds(p.getFeedsCount() - 1).getCreatedTime();
    }

    // ---- to-dos

    /**
     * The board's open to-dos.
     */
    public List<BoardItem> getTasks() {
        BoardInfo7 p = profile();
        if (p == null || p.getTodosCount() == 0) {
            return null;
        }
        List<BoardItem> list = new ArrayList<BoardItem>();
        for (BoardEntry entry : p.getTodosList()) {
            BoardItem item = new BoardItem(session);
            item.init(urlResolver, null, getBoardKey());
            item.replace(entry);
            list.add(item);
        }
        return list;
    }

    public int getTodoCount() {
        BoardInfo7 p = profile();
        return p == null ? 0 : p.getTodosCount();
    }

    // ---- thumbnail

    /**
     * The URL of the board's cover image: the board's resource named by its thumbnail, resolved by
     * the resolver (which reports back to this item when the file arrives).
     */
    public String getThumbnailUrl() {
        BoardInfo7 p = profile();
        if (p == null || p.getThumbnail() == 0) {
            return null;
        }
        for (BoardPage res : p.getMembersList()) {
            if (res.getVersion() != p.getThumbnail()) {
                continue;
            }
            if (StringUtils.isEmpty(res.getUrl()) || urlResolver == null) {
                return null;
            }
            String url = urlResolver.invoke(res.getUrl(), "/board/" + getBoardKey() + "/" + res.getVersion(), this);
            if (url == null) {
                resolveFailed = true;
            }
            return url;
        }
        return null;
    }

    // ---- meet sessions

    /**
     * Whether the entry's board holds a meet session that is not cancelled.
     */
    public static boolean isActiveSession(BoardMember2 board) {
        if (board == null || !board.hasProfile()) {
            return false;
        }
        BoardInfo7 p = board.getProfile();
        return p.getSessionsCount() > 0 && !p.getSessions(0).getCancelled();
    }

    public boolean isSessionActive() {
        return isActiveSession(board);
    }

    private Blob currentSession() {
        return isSessionActive() ? board.getProfile().getSessions(0).getBlob() : null;
    }

    public boolean isMeet() {
        return isSessionActive();
    }

    public boolean isCurrentSessionStarted() {
        Blob s = currentSession();
        return s != null && s.getStatus() == SessionState.SESSION_STARTED;
    }

    public boolean isCurrentSessionEnded() {
        Blob s = currentSession();
        return s != null && s.getStatus() == SessionState.SESSION_ENDED;
    }

    public boolean isMeetInProgress() {
        return isCurrentSessionStarted();
    }

    public long getSessionStartTime() {
        Blob s = currentSession();
        return s == null ? 0 : s.getStartTime();
    }

    public long getSessionEndTime() {
        Blob s = currentSession();
        return s == null ? 0 : s.getEndTime();
    }

    public long getScheduledStartTime() {
        Blob s = currentSession();
        return s == null ? 0 : s.getScheduledStartTime();
    }

    public long getScheduledEndTime() {
        Blob s = currentSession();
        return s == null ? 0 : s.getScheduledEndTime();
    }

    /**
     * The meet's agenda.
     */
    public String getSessionName() {
        Blob s = currentSession();
        return s == null ? null : s.getDescription();
    }

    /**
     * The meet's session key, with which a meet is joined.
     */
    public String getSessionToken() {
        Blob s = currentSession();
        return s == null ? null : s.getSessionKey();
    }

    public String getSessionUrl() {
        String key = getSessionToken();
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        return com.belrazo.binder.SDKConstant.BOARD_DOMAIN_URL + "/" + key;
    }

    /**
     * The recording of the meet, if there is one.
     */
    public BoardResource getMeeting() {
        Blob s = currentSession();
        if (s == null || !s.hasRecording()) {
            return null;
        }
        BoardResource record = new BoardResource(session);
        record.setCache(urlResolver);
        record.setResource(s.getRecording(), getBoardKey());
        return record;
    }

    /**
     * Ring for a started meet the current user was invited to and doesn't host.
     */
    public boolean shouldRing() {
        return isCurrentSessionStarted() && !isCurrentUserOwner();
    }

    /**
     * Stop ringing once the meet is no longer going on.
     */
    public boolean shouldStopRing() {
        return !isCurrentSessionStarted();
    }
}
