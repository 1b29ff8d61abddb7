/*
 * Wraps one board membership record and answers profile questions about its user for the
 * UserInfoProvider and TeamGroupInfo interfaces: names, login, image URIs, roles, team and org
 * membership. Most getters read the held record first. If that fails, they look for a matching
 * contact among the roles of the session's current board (findMatchingMember). Last, they use the
 * signed-in user's own data when isSelf holds. Image getters build relative paths from entries in
 * the user's phones list and hand them to the FeedParent set through setUrlBuilder, which returns
 * the final URI string. setBoard or setBoardFromUser must run before mergeBoard, which reads the
 * current record.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.BinderTypes.BoardMemberStatus;
import com.belrazo.binder.board.BinderTypes.GroupType;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.BoardTagList;
import com.belrazo.board.BoardProto.GroupRole;

import java.net.URI;
import java.net.URISyntaxException;

public class UserProfile implements UserInfoProvider, TeamGroupInfo
{
    private static final TagLogger LOG = TagLogger.forClass(UserProfile.class);

    /**
     * Session that supplies the request queue, task manager and heartbeat. When it is null, isSelf
     * returns false and getProfileImageUri, getContactImageUri and getUserImageUri return null
     * before reading it.
     */
    private BinderSession binder = null;
    private Object owner = null;
    /**
     * String key of the board. It appears as-is in board image paths and is turned into a numeric
     * sequence by RequestQueue.getPageSequence for member-board paths.
     */
    private String boardId = null;
    /**
     * The held record. It stays null until setBoard or setBoardFromUser runs, so the getters test
     * for null before reading it.
     */
    private BoardMemberInfo2 board = null;

    /**
     * Callback that turns a display name, a relative path and urlContext into an absolute URI
     * string. When it is null, an image getter that has found a matching link returns null.
     */
    private FeedParent urlBuilder = null;
    /**
     * Passed back unchanged on each urlBuilder call.
     */
    private Object urlContext = null;

    /**
     * Seeded from the record's sort order by setBoard and setBoardFromUser. After that, only
     * setLastSync changes it.
     */
    private long lastSync = 0;

    /**
     * Stores only the session. The record and the URL callback are attached later through their
     * setters.
     */
    public UserProfile(BinderSession binder)
    {
        this.binder = binder;
    }

    /**
     * Uses this profile as the callback context, so the builder can query the profile the path
     * belongs to.
     */
    public void setUrlBuilder(FeedParent listener)
    {
        this.urlBuilder = listener;
        this.urlContext  =this;
    }

    public void setUrlBuilderAndContext(FeedParent listener, Object context)
    {
        this.urlBuilder = listener;
        this.urlContext  = context;
    }

    /**
     * Finds the first unflagged role on the session's current board whose contact matches this
     * user. A contact matches if its title equals getUserId or its token equals getUserLoginName,
     * ignoring case. equalsIgnoreCase(null) is false, so a null id with a login of "x" still
     * matches a token "X" through the second test. Returns null when both keys are empty or when
     * there is no queue or current board.
     */
    private BoardTagList findMatchingMember() {
        String userId = getUserId();
        String email = getUserLoginName();
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(email)) {
            return null;
        }

        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue != null && queue.getCurrentBoard() != null) {
            // look for a member of the current user's roles with the same id or login name
            if (queue.getCurrentBoard().getRolesCount() > 0) {
                for (BoardTagList role : queue.getCurrentBoard().getRolesList()) {
                    // Flagged roles are never matched.
                    if (role.getFlag()) continue;
                    if (role.getContact().getTitle().equalsIgnoreCase(userId) ||
                            role.getContact().getToken().equalsIgnoreCase(email)) {
                        return role;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the record and its key, and resets lastSync to the record's sort order. board must
     * not be null, because its sort order is read at once.
     */
    public void setBoard(BoardMemberInfo2 board, String boardId)
    {
        this.boardId = boardId;
        this.board = board;

        lastSync = this.board.getSortOrder();
    }

    /**
     * Wraps a bare user in an otherwise empty record. Sort order is then unset, so lastSync
     * becomes the protobuf default of 0.
     */
    public void setBoardFromUser(BoardInfo5 user, String boardId)
    {
        this.boardId = boardId;

        BoardMemberInfo2.Builder mediaBuilder = BoardMemberInfo2.newBuilder();
        mediaBuilder.setUser(user);
        this.board = mediaBuilder.build();

        lastSync = this.board.getSortOrder();
    }

    /**
     * Protobuf merge: fields set in user overwrite singular fields, repeated fields are appended,
     * and nested messages merge field by field. lastSync is left unchanged.
     */
    public void mergeBoard(BoardMemberInfo2 user)
    {
        BoardMemberInfo2.Builder mediaBuilder = BoardMemberInfo2.newBuilder();
        mediaBuilder.mergeFrom(this.board);
        mediaBuilder.mergeFrom(user);
        this.board = mediaBuilder.build();
    }

    public BoardMemberInfo2 getBoard(){
        return this.board;
    }

    /**
     * Returns the record's timestamp, or 0 with no record. The image getters use this same
     * timestamp as the user segment of board paths.
     */
    public long getBoardId(){
        if(this.board != null){
            return this.board.getTimestamp();
        }
        return 0;
    }

    /**
     * Maps the proto role to BoardMemberStatus by constant name, so both enums must share names or
     * valueOf throws IllegalArgumentException. Returns null when no role is set.
     */
    public BoardMemberStatus getMemberType(){
        if(this.board != null && this.board.hasRole() ){
            return BoardMemberStatus.valueOf(board.getRole().name());
        }
        return null;
    }

    /**
     * Same name mapping as getMemberType, but the default is BOARD_NO_ACCESS instead of null.
     */
    public BoardAccess getBoardAccess(){
        if(this.board != null && this.board.hasAccess() ){
            return BoardAccess.valueOf(board.getAccess().name());
        }
        return BoardAccess.BOARD_NO_ACCESS;
    }

    public boolean isBoardMember(){
        if(getMemberType() == null){
            return false;
        }else{
            return getMemberType() == BoardMemberStatus.BOARD_MEMBER;
        }
    }

    public boolean isInvited(){
        return getMemberType() == BoardMemberStatus.BOARD_INVITED;
    }

    /**
     * The user's title field serves as the user id for matching, isSameUser, and as the fallback
     * image name prefix.
     */
    public String getUserId(){
        if(this.board != null && this.board.hasUser() && this.board.getUser().hasTitle()){
            return this.board.getUser().getTitle();
        }
        return null;
    }

    /**
     * Order of lookup: the record user's owner id, then the matching contact's owner id, then the
     * signed-in user's owner id if this profile is self. Returns null if none applies.
     */
    @Override
    public String getDisplayName(){
        if (this.board != null && this.board.hasUser() && this.board.getUser().hasOwnerId()) {
            return this.board.getUser().getOwnerId();
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                return getContactDisplayName(role);
            }
        }

        if (isSelf()) {
            return getUserFullName();
        }
        return null;
    }

    private BoardInfo5 getUserBoardData() {
        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue != null) {
            return queue.getCurrentBoard();
        }
        return null;
    }

    /**
     * Same three-step order as getDisplayName, but reading the email field at each step.
     */
    @Override
    public String getNickname() {
        if (this.board != null && this.board.hasUser() && this.board.getUser().hasEmail()) {
            return this.board.getUser().getEmail();
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                return getContactNickname(role);
            }
        }

        if (isSelf()) {
            return getUserNickname();
        }

        return null;
    }

    private String getUserNickname() {
        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue != null && queue.getCurrentBoard() != null) {
            return queue.getCurrentBoard().getEmail();
        }
        return null;
    }

    private String getUserFullName() {
        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue != null && queue.getCurrentBoard() != null) {
            return queue.getCurrentBoard().getOwnerId();
        }
        return null;
    }

    private String getContactNickname(BoardTagList role) {
        if (role != null && role.hasContact()) {
            return role.getContact().getEmail();
        }
        return null;
    }

    private String getContactDisplayName(BoardTagList role) {
        if (role != null && role.hasContact()) {
            return role.getContact().getOwnerId();
        }
        return null;
    }

    /**
     * Tries the record's group description first, when the group has a name. Then it tries the
     * user's description. Next it joins owner id and email with a space, so "A" and "B" give "A
     * B", and an empty email gives "A ". Then the bare email. Only when all three user fields are
     * empty does it try the matching contact, then the self fallback, then the raw token.
     */
    @Override
    public String getFullName(){
        if(this.board != null && this.board.hasGroup() && this.board.getGroup().hasName()){
            return this.board.getGroup().getDescription();
        }

        if(this.board != null && this.board.hasUser()){
            if (this.board.getUser().hasDescription() && this.board.getUser().getDescription().length() != 0) {
                return this.board.getUser().getDescription();
            }
            else if (this.board.getUser().hasOwnerId() && this.board.getUser().getOwnerId().length() != 0) {
                return this.board.getUser().getOwnerId() + " " + this.board.getUser().getEmail();
            }
            else if (this.board.getUser().hasEmail() && this.board.getUser().getEmail().length() != 0) {
                return this.board.getUser().getEmail();
            }

            {
                BoardTagList role = findMatchingMember();
                if (role != null) {
                    return getContactFullName(role);
                }
            }

            if (isSelf()) {
                return getUserFullNameFallback();
            }
            // Last resort for a record that has a user. Under protobuf defaults this is an empty
            // string, not null, when the token is unset.
            return this.board.getUser().getToken();
        }
        // Reached only when there is no record or it carries no user; the group branch above does
        // not depend on this.
        return null;
    }

    /**
     * Applies the same priority as getFullName to the signed-in user's data: description, "owner
     * id email", email, then token.
     */
    private String getUserFullNameFallback() {
        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue != null && queue.getCurrentBoard() != null) {
            if (StringUtils.isEmpty(queue.getCurrentBoard().getDescription())) {
                if (StringUtils.isEmpty(queue.getCurrentBoard().getOwnerId())) {
                    if (StringUtils.isEmpty(queue.getCurrentBoard().getEmail())) {
                        return queue.getCurrentBoard().getToken();
                    }
                    return queue.getCurrentBoard().getEmail();
                }
                return queue.getCurrentBoard().getOwnerId() + " " + queue.getCurrentBoard().getEmail();
            }
            return queue.getCurrentBoard().getDescription();
        }
        return null;
    }

    /**
     * Same priority again, applied to the contact of a matched role. Null when the role or its
     * contact is missing.
     */
    private String getContactFullName(BoardTagList role) {
        if (role == null) {
            return null;
        }

        if (!role.hasContact()) {
            return null;
        }

        if (StringUtils.isEmpty(role.getContact().getDescription())) {
            if (StringUtils.isEmpty(role.getContact().getOwnerId())) {
                if (StringUtils.isEmpty(role.getContact().getEmail())) {
                    return role.getContact().getToken();
                }
                return role.getContact().getEmail();
            }
            return role.getContact().getOwnerId() + " " + role.getContact().getEmail();
        }
        return role.getContact().getDescription();
    }

    /**
     * Returns the avatar-url field of the record's user. getEmail below exposes this value.
     */
    public String getUserEmail(){
        if(this.board != null && this.board.hasUser() &&   this.board.getUser().hasAvatarUrl()){
            return this.board.getUser().getAvatarUrl();
        }
        return null;
    }

    @Override
    public String getUserLoginName() {
        if(this.board != null && this.board.hasUser() &&   this.board.getUser().hasToken()){
            return this.board.getUser().getToken();
        }
        return null;
    }

    public String getUserPhone(){
        if(this.board != null && this.board.hasUser() &&   this.board.getUser().hasRegion()){
            return this.board.getUser().getRegion();
        }
        return null;
    }

    /**
     * Unset settings read as the protobuf default instance, so the flag is false unless it is set
     * explicitly.
     */
    public boolean isRecordingAllowed() {
        return this.board != null && this.board.hasUser()
                && this.board.getUser().getSettings().getAllowMeetRecording();
    }

    /**
     * Builds the image URI for the record's user, then falls back to the signed-in user's or the
     * matching contact's image. A URISyntaxException returns null without trying those fallbacks.
     */
    public URI getProfileImageUri(){
        if(this.binder == null  || this.board == null || !this.board.hasUser()){
            return null;
        }

        // The image sequence key is createdAt, else lastLoginTime, else createdTime. For example,
        // createdAt 0 and lastLoginTime 42 look up the phones entry with sequence 42.
        long ii = this.board.getUser().getCreatedAt();
        long jj = this.board.getUser().getLastLoginTime();
        long kk = this.board.getUser().getCreatedTime();

        if (ii == 0) {
            ii = jj;
        }
        if (ii == 0) {
            ii = kk;
        }

        // If no entry matches the key, the whole path-building block is skipped and the fallbacks
        // below decide.
        BoardProto.BoardLinkList link = OfflineSync.findBySequenceLinear(this.board.getUser().getPhonesList(), ii);

        if(link != null){
            String name = link.getDescription();
            if (name == null || name.length() == 0) {
                // Default name when the link has no description: user id, underscore, link total,
                // such as "u1_3".
                name = getUserId() + "_" + link.getTotal();
            }

            if(urlBuilder == null){
                return null;
            }

            String uri = null;

            // prefer the profile stored with the member's own board, else the one in this board
            if (this.board.hasTimestamp() && this.board.getTimestamp() > 0) {
                long userId = this.board.getTimestamp();
                // do/while(false) is a breakable block. Each break leaves uri null, so the board
                // path below is used.
                do {
                    // check if profile exist in member board
                    RequestQueue queue = binder.getSession().getRequestQueue();
                    if (queue == null) break;
                    // A non-positive sequence means the key cannot be resolved to a board on the
                    // signed-in user's data.
                    long boardId = RequestQueue.getPageSequence(this.boardId);
                    if (boardId <= 0) break;
                    if (queue.getCurrentBoard() == null) break;
                    if (queue.getCurrentBoard().getEmailsCount() <= 0) break;
                    // Finds the signed-in user's membership entry for this board, whose profile
                    // holds its own copy of board users.
                    BoardMember2 member = OfflineSync.findBySequenceLinear(queue.getCurrentBoard().getEmailsList(), boardId);
                    if (member == null) break;
                    if (member.getProfile() == null) break;
                    if (member.getProfile().getLabelsCount() <= 0) break;
                    BoardMemberInfo2 info = OfflineSync.findBySequenceLinear(member.getProfile().getLabelsList(), userId);
                    if (info == null) break;
                    if (info.getUser() == null) break;
                    if (info.getUser().getPhonesCount() <= 0) break;
                    // Confirms that this member-board copy of the user holds an image with the
                    // same sequence, so the member-board path points at an existing image.
                    BoardLinkList link2 = OfflineSync.findBySequenceLinear(info.getUser().getPhonesList(), link.getTotal());
                    if (link2 == null) break;
                    // For example, board sequence 7, user timestamp 12 and link total 3 give
                    // "/user/board/7/12/3".
                    uri = "/user/board/" + boardId + "/" + userId + "/" + link.getTotal();
                } while (false);

                // check if profile exist in board
                if (uri == null) {
                    // Default path through this board's string key, for example
                    // "/board/<key>/user/12/3".
                    uri = "/board/" + this.boardId + "/user/" + this.board.getTimestamp() + "/" + link.getTotal();
                }
            }

            if (uri != null) {
                // An empty or null result falls through to the self and contact fallbacks below,
                // not to a null return.
                String uri2 = this.urlBuilder.invoke(name, uri, this.urlContext);
                if (uri2 != null && uri2.length() > 0) {
                    try {
                        return new URI(uri2);
                    } catch (URISyntaxException e) {
                        LOG.error(e.getMessage(), e);
                        return null;
                    }
                }
            } else {
                LOG.error("board user profile not found, board id=" + this.boardId + ", user id=" + this.board.getUser().getTitle());
            }
        }
        
        // fall back to the current user or a matching contact
        if (isSelf()) {
            return getUserImageUri();
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                return getContactImageUri(role);
            }
        }

        return null;
    }

    /**
     * Selects the contact's image with the same createdAt, lastLoginTime, createdTime order and
     * builds "/user/contact/<role timestamp>/<link total>". Parse failures are logged and give
     * null.
     */
    public URI getContactImageUri(BoardTagList role) {
        if (this.binder == null || role == null || !role.hasContact()) {
            return null;
        }

        long ii = role.getContact().getCreatedAt();
        long jj = role.getContact().getLastLoginTime();
        long kk = role.getContact().getCreatedTime();

        if (ii == 0) {
            ii = jj;
        }
        if (ii == 0) {
            ii = kk;
        }

        BoardProto.BoardLinkList link = OfflineSync.findBySequenceLinear(role.getContact().getPhonesList(), ii);

        if (link != null) {
            String name = link.getDescription();
            if (name == null || name.length() == 0) {
                name = role.getContact().getTitle() + "_" + link.getTotal();
            }

            if (this.urlBuilder == null) {
                return null;
            }

            String uri = "/user/contact/" + role.getTimestamp() + "/" + link.getTotal();
            String uri2 = this.urlBuilder.invoke(name, uri, this.urlContext);
            if (uri2 != null && uri2.length() > 0) {
                try {
                    return new URI(uri2);
                } catch (URISyntaxException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        return null;
    }

    /**
     * Image for the signed-in user. A present organization id is used directly as the URI. If it
     * fails to parse, the error is logged and the phones-list lookup runs instead, building
     * "/user/<link total>".
     */
    public URI getUserImageUri() {
        if (this.binder == null) {
            return null;
        }

        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue == null || queue.getCurrentBoard() == null) {
            return null;
        }

        BoardInfo5 user = queue.getCurrentBoard();
        if (user.hasOrganizationId()) {
            try {
                return new URI(user.getOrganizationId());
            } catch (URISyntaxException e) {
                LOG.error("failed to get user profile picture");
            }
        }

        long ii = user.getCreatedAt();
        long jj = user.getLastLoginTime();
        long kk = user.getCreatedTime();

        if (ii == 0) {
            ii = jj;
        }
        if (ii == 0) {
            ii = kk;
        }

        BoardProto.BoardLinkList link = OfflineSync.findBySequenceLinear(user.getPhonesList(), ii);

        if (link != null) {
            String name = link.getDescription();
            if (name == null || name.length() == 0) {
                name = user.getTitle() + "_" + link.getTotal();
            }

            if (this.urlBuilder == null) {
                return null;
            }

            String uri = "/user/" + link.getTotal();
            String uri2 = this.urlBuilder.invoke(name, uri, this.urlContext);
            if (uri2 != null && uri2.length() > 0) {
                try {
                    return new URI(uri2);
                } catch (URISyntaxException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        return null;
    }

    /**
     * Same flow as getProfileImageUri, but the sequence key prefers lastLoginTime, then
     * createdTime, then createdAt. With values 5, 0, 9, the key is 0 at first, then becomes 9 from
     * createdTime.
     */
    public URI getProfileImage2xUri()
    {
        if (this.board == null || !this.board.hasUser()) {
            return null;
        }

        long ii = this.board.getUser().getCreatedAt();
        long jj = this.board.getUser().getLastLoginTime();
        long kk = this.board.getUser().getCreatedTime();

        if (jj == 0) {
            jj = kk;
        }
        if (jj == 0) {
            jj = ii;
        }

        // Searches the same phones list as the other sizes; only the chosen key changes.
        BoardProto.BoardLinkList link = OfflineSync.findBySequenceLinear(this.board.getUser().getPhonesList(), jj);

        if (link != null) {
            String name = link.getDescription();
            if (name == null || name.length() == 0) {
                name = getUserId() + "_" + link.getTotal();
            }

            if (this.urlBuilder == null) {
                return null;
            }

            String uri = null;
            if (this.board.hasTimestamp() && this.board.getTimestamp() > 0) {
                long userId = this.board.getTimestamp();
                do {
                    RequestQueue queue = binder.getSession().getRequestQueue();
                    if (queue == null) break;
                    long boardId = RequestQueue.getPageSequence(this.boardId);
                    if (boardId <= 0) break;
                    if (queue.getCurrentBoard() == null) break;
                    if (queue.getCurrentBoard().getEmailsCount() <= 0) break;
                    BoardMember2 member = OfflineSync.findBySequenceLinear(queue.getCurrentBoard().getEmailsList(), boardId);
                    if (member == null) break;
                    if (member.getProfile() == null) break;
                    if (member.getProfile().getLabelsCount() <= 0) break;
                    BoardMemberInfo2 info = OfflineSync.findBySequenceLinear(member.getProfile().getLabelsList(), userId);
                    if (info == null) break;
                    if (info.getUser() == null) break;
                    if (info.getUser().getPhonesCount() <= 0) break;
                    BoardLinkList link2 = OfflineSync.findBySequenceLinear(info.getUser().getPhonesList(), link.getTotal());
                    if (link2 == null) break;
                    uri = "/user/board/" + boardId + "/" + userId + "/" + link.getTotal();
                } while (false);

                if (uri == null) {
                    uri = "/board/" + this.boardId + "/user/" + this.board.getTimestamp() + "/" + link.getTotal();
                }
            }

            if (uri != null) {
                String uri2 = this.urlBuilder.invoke(name, uri, this.urlContext);
                if (uri2 != null && uri2.length() > 0) {
                    try {
                        return new URI(uri2);
                    } catch (URISyntaxException e) {
                        LOG.error(e.getMessage(), e);
                        return null;
                    }
                }
            } else {
                LOG.error("board user profile2x not found, board id=" + this.boardId + ", user id=" + this.board.getUser().getTitle());
            }
        }

        if (isSelf()) {
            return getUserImageUri();
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                return getContactImageUri(role);
            }
        }

        return null;
    }

    /**
     * Same flow again, with key order createdTime, then lastLoginTime, then createdAt.
     */
    public URI getProfileImage4xUri()
    {
        if (this.board == null || !this.board.hasUser()) {
            return null;
        }

        long ii = this.board.getUser().getCreatedAt();
        long jj = this.board.getUser().getLastLoginTime();
        long kk = this.board.getUser().getCreatedTime();

        if (kk == 0) {
            kk = jj;
        }
        if (kk == 0) {
            kk = ii;
        }

        // With createdTime 0, lastLoginTime 8 and createdAt 4, the key resolves to 8.
        BoardProto.BoardLinkList link = OfflineSync.findBySequenceLinear(this.board.getUser().getPhonesList(), kk);

        if(link != null){
            String name = link.getDescription();
            if (name == null || name.length() == 0) {
                name = getUserId() + "_" + link.getTotal();
            }

            if(this.urlBuilder == null){
                return null;
            }

            String uri = null;
            if (this.board.hasTimestamp() && this.board.getTimestamp() > 0) {
                long userId = this.board.getTimestamp();
                do {
                    RequestQueue queue = binder.getSession().getRequestQueue();
                    if (queue == null) break;
                    long boardId = RequestQueue.getPageSequence(this.boardId);
                    if (boardId <= 0) break;
                    if (queue.getCurrentBoard() == null) break;
                    if (queue.getCurrentBoard().getEmailsCount() <= 0) break;
                    BoardMember2 member = OfflineSync.findBySequenceLinear(queue.getCurrentBoard().getEmailsList(), boardId);
                    if (member == null) break;
                    if (member.getProfile() == null) break;
                    if (member.getProfile().getLabelsCount() <= 0) break;
                    BoardMemberInfo2 info = OfflineSync.findBySequenceLinear(member.getProfile().getLabelsList(), userId);
                    if (info == null) break;
                    if (info.getUser() == null) break;
                    if (info.getUser().getPhonesCount() <= 0) break;
                    BoardLinkList link2 = OfflineSync.findBySequenceLinear(info.getUser().getPhonesList(), link.getTotal());
                    if (link2 == null) break;
                    uri = "/user/board/" + boardId + "/" + userId + "/" + link.getTotal();
                } while (false);

                if (uri == null) {
                    uri = "/board/" + this.boardId + "/user/" + this.board.getTimestamp() + "/" + link.getTotal();
                }
            }

            if (uri != null) {
                String uri2 = this.urlBuilder.invoke(name, uri, this.urlContext);
                if(uri2 != null && uri2.length() > 0){
                    try {
                        return new URI(uri2);
                    } catch (URISyntaxException e) {
                        LOG.error(e.getMessage(), e);
                        return null;
                    }
                }
            } else {
                LOG.error("board user profile4x not found, board id=" + this.boardId + ", user id=" + this.board.getUser().getTitle());
            }
        }

        if (isSelf()) {
            return getUserImageUri();
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                return getContactImageUri(role);
            }
        }

        return null;
    }

    /**
     * Only the first identifier present decides. The title is compared with the session user id,
     * else the token with the account, else the secret with the user name. A title that does not
     * match returns false even if the token would match.
     */
    public boolean isSelf(){
        if(binder == null || this.getBoard() == null ){
            return false;
        }
        if(this.getBoard().getUser().hasTitle()){
            return this.getBoard().getUser().getTitle().equals(binder.getSession().getUserId());
        }

        if(this.getBoard().getUser().hasToken()){
            return this.getBoard().getUser().getToken().equals(binder.getSession().getUserAccount());
        }

        if(this.getBoard().getUser().hasSecret()){
            return this.getBoard().getUser().getSecret().equals(binder.getSession().getUserName());
        }

        return false;
    }

    /**
     * The same object is always the same user. Otherwise both user ids must be equal, so two
     * distinct profiles with null ids never match.
     */
    public boolean isSameUser(UserProfile userProfile){
        if(userProfile == this){
            return true;
        }
        if(userProfile == null || userProfile.getUserId() == null ){
            return false;
        }
        return userProfile.getUserId().equals(this.getUserId());
    }

    public String getDescription()
    {
        if(this.board != null && this.board.hasUser()){
            return this.board.getUser().getDescription();
        }
        return null;
    }

    public String getTeamName()
    {
        if(this.board != null && this.board.hasGroup()){
            return board.getGroup().getName();
        }
        return null;
    }

    public String getTeamTitle()
    {
        if(this.board != null && this.board.hasGroup()){
            return board.getGroup().getDescription();
        }
        return null;
    }

    /**
     * Uses the record group's description when there is one. Otherwise, and only when a user id is
     * known, it returns the chat description of the first unmuted group with the invited role. It
     * searches the matching contact's groups first, then the signed-in user's groups.
     */
    @Override
    public String getInviterName()
    {
        if(binder == null || this.board == null || board.getGroup() == null || StringUtils.isEmpty(board.getGroup().getDescription())){
            // get inviter name
            if (!StringUtils.isEmpty(getUserId())) {
                do {
                    BoardTagList role = findMatchingMember();
                    if (role == null) break;
                    // Breaking here still lets the signed-in user's groups be searched below.
                    if (role.getContact().getGroupsCount() <= 0) break;
                    for (BoardPageList2 group : role.getContact().getGroupsList()) {
                        if (group.getMuted()) continue;
                        if (group.getRole() == GroupRole.GROUP_INVITED) {
                            return group.getChat().getDescription();
                        }
                    }
                } while (false);

                // then the current user's groups
                do {
                    BoardInfo5 user = getUserBoardData();
                    if (user == null) break;
                    if (user.getGroupsCount() <= 0) break;
                    for (BoardPageList2 group : user.getGroupsList()) {
                        if (group.getMuted()) continue;
                        if (group.getRole() == GroupRole.GROUP_INVITED) {
                            return group.getChat().getDescription();
                        }
                    }
                } while (false);
            }
            return null;
        }
        return board.getGroup().getDescription();
    }

    /**
     * True only when the record group's name equals the task manager's org id and both are
     * non-empty.
     */
    @Override
    public boolean isCurrentUser(){
        if(binder == null || this.board == null || board.getGroup() == null || StringUtils.isEmpty(board.getGroup().getName())){
            return false;
        }
        String name1 = board.getGroup().getName();
        String name2 = binder.getTaskManager().getOrgId();

        if(StringUtils.isNotEmpty(name1) && StringUtils.isNotEmpty(name2) ){
            return name1.equals(name2);
        }
        return false;
    }

    /**
     * Self always counts. Any other user with an id defers to the heartbeat's access check for
     * that id.
     */
    public boolean isBoardAdmin()
    {
        if (isSelf()) {
            return true;
        }

        String userId = getUserId();
        if (StringUtils.isEmpty(userId)) {
            return false;
        }

        return binder.getHeartbeat().getMemberAccess(userId);
    }

    /**
     * Self always counts. Otherwise the first role whose contact title equals the user id exactly
     * decides, through its active flag. Unlike findMatchingMember, case matters here and flagged
     * roles are not skipped.
     */
    public boolean isBoardOwner()
    {
        if (isSelf()) {
            return true;
        }

        String userId = getUserId();
        if (StringUtils.isEmpty(userId)) {
            return false;
        }

        RequestQueue queue = binder.getSession().getRequestQueue();
        if (queue == null || queue.getCurrentBoard() == null) {
            return false;
        }

        if (queue.getCurrentBoard().getRolesCount() > 0) {
            for (BoardTagList role : queue.getCurrentBoard().getRolesList()) {
                if (role.getContact().getTitle().equals(userId)) {
                    return role.getActive();
                }
            }
        }

        return false;
    }

    /**
     * Requires the online state first. Then the | operator evaluates both isBoardAdmin and
     * isBoardOwner before combining them.
     */
    public boolean isOnlineUser()
    {
        if (binder.getUserState() != UserState.USER_STATE_ONLINE) {
            return false;
        }
        return isBoardAdmin() | isBoardOwner();
    }

    /**
     * Reads the record's own archived flag when it is present. Otherwise, for a profile with a
     * user id, it uses the matching contact's flag, else the signed-in user's flag.
     */
    public boolean isEditRestricted()
    {
        if(this.binder == null || this.board == null || !this.board.hasUser() || !this.board.getUser().hasArchived()){
            if (StringUtils.isEmpty(getUserId())) {
                return false;
            }

            {
                BoardTagList role = findMatchingMember();
                if (role != null) {
                    return role.getContact().getArchived();
                }
            }

            // then the current user's data
            do {
                BoardInfo5 user = getUserBoardData();
                if (user == null) break;
                return user.getArchived();
            } while (false);

            return false;
        }else{
            return board.getUser().getArchived();
        }
    }

    /**
     * In the record's own groups it needs an unmuted org-type group with the member role. In the
     * contact and signed-in user fallbacks, any unmuted group with the member role is enough,
     * whatever its type.
     */
    public boolean isOrgMember()
    {
        if(this.binder != null && this.board != null && this.board.hasUser() ){
            for (BoardPageList2 group : board.getUser().getGroupsList()) {
                if(group.getMuted()){
                    continue;
                }
                if((group.getChat().getGroupType() == BoardProto.GroupType.GROUP_TYPE_ORG) && (group.getRole() == GroupRole.GROUP_MEMBER) ){
                    return true;
                }
            }
        }

        // Without a user id, neither fallback runs.
        if (StringUtils.isEmpty(getUserId())) {
            return false;
        }

        {
            BoardTagList role = findMatchingMember();
            if (role != null) {
                if (role.getContact().getGroupsCount() > 0) {
                    for (BoardProto.BoardPageList2 group : role.getContact().getGroupsList()) {
                        if (group.getMuted()) continue;
                        if (group.getRole() == BoardProto.GroupRole.GROUP_MEMBER) {
                            return true;
                        }
                    }
                }
            }
        }

        // then the current user's groups
        do {
            BoardInfo5 user = getUserBoardData();
            if (user == null) break;
            if (user.getGroupsCount() <= 0) break;
            for (BoardProto.BoardPageList2 group : user.getGroupsList()) {
                if (group.getMuted()) continue;
                if (group.getRole() == BoardProto.GroupRole.GROUP_MEMBER) {
                    return true;
                }
            }
        } while (false);
        return false;
    }

    public void setLastSync(long lastSync)
    {
        this.lastSync = lastSync;
    }

    public long getLastSync()
    {
        return this.lastSync;
    }

    /**
     * Presence of the status field alone makes the profile private, whatever the field's value.
     */
    public boolean isPrivate(){
        if(this.board != null && this.board.hasUser() && this.board.getUser().hasStatus()){
            return true;
        }
        return false;
    }

    /**
     * Builds a new BinderGroup on each call. It uses the task manager's group info for the
     * record's group name, or a copy of the record's group when that lookup returns null. The
     * group shares this profile's URL callback.
     */
    public BinderGroup getBoardContact() {
        if(this.board != null && this.board.getGroup() != null && this.board.getGroup().hasName()){
            String name = board.getGroup().getName();
            if(StringUtils.isNotEmpty(name)){
                BoardOwner contact = binder.getTaskManager().getGroupInfo(name);

                if (contact == null) {
                    BoardOwner.Builder contactBuilder = BoardOwner.newBuilder();
                    contactBuilder.mergeFrom(board.getGroup());
                    contact = contactBuilder.build();
                }

                BinderGroup binderContact = new BinderGroup(binder);
                binderContact.setLinkResolver( urlBuilder);
                binderContact.setGroupInfo(contact);
                return binderContact;
            }
            return null;
        }
        return null;
    }

    /**
     * A team board needs a group, a non-empty group name, and the team group type.
     */
    public boolean isTeamBoard(){
        if(this.board != null && this.board.hasGroup() ){
            if(getGroupType() == null){
                return false;
            }else{
                return (StringUtils.isNotEmpty(this.board.getGroup().getName())  && getGroupType() == GroupType.GROUP_TYPE_TEAM);
            }
        }
        return false;
    }

    // TeamGroupInfo: the same values MemberItem reads from its member and group records.
    @Override
    public String getName() {
        return getDisplayName();
    }

    @Override
    public String getGroupId() {
        return getTeamName();
    }

    /**
     * Unlike the other getters, returns an empty string rather than null when no owner id is
     * present.
     */
    @Override
    public String getOwnerId() {
        if (this.board != null && this.board.hasUser() && this.board.getUser().hasOwnerId()) {
            return this.board.getUser().getOwnerId();
        }
        return "";
    }

    @Override
    public String getTitle() {
        return getFullName();
    }

    @Override
    public String getEmail() {
        return getUserEmail();
    }

    @Override
    public boolean isTeam() {
        return isTeamBoard();
    }

    @Override
    public boolean isPendingInvite() {
        return isInvited();
    }

    @Override
    public String getToken() {
        return getUserLoginName();
    }

    /**
     * Maps the proto group type by constant name, as getMemberType does. Null when the record has
     * no group.
     */
    public GroupType getGroupType(){
        if(this.board != null && this.board.hasGroup()){
            return GroupType.valueOf(this.board.getGroup().getGroupType().name());
        }
        return null;
    }

}
