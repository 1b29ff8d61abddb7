/*
 * Answers profile, picture and branding queries from two sources: the board info in the
 * RequestQueue obtained in bind, and the org group from the session's task manager. bind stores
 * the resolver that maps a file name and server path to a URI string, and it registers this object
 * with the session, request sender and task manager; cleanup drops those registrations and the
 * resolver. Profile getters answer null or false until a board is loaded. Branding reads the org
 * group's request list as a name-to-value map, whose resource references are looked up in the
 * group's invite list and then resolved to a path.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.sync.QueueListener;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardFileList;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardLinkList;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.GroupType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPresenter
        extends CleanupBase
        implements QueueListener {

    /**
     * Turns a stored file name plus a server path into a URI string for pictures and branding
     * resources. It is set by bind and is null before that and after cleanup, and picture lookups
     * then give null.
     */
    protected FeedParent urlResolver;

    private static final TagLogger log2 = TagLogger.forClass(UserPresenter.class);

    /**
     * May be null, and bind and cleanup then do nothing; the org and branding methods expect it to
     * be set.
     */
    protected BinderSession session;
    /**
     * Queue obtained from the session subscription in bind. Its current board is the only source
     * for every profile getter below, and cleanup leaves it in place.
     */
    protected RequestQueue userInfo;
    /**
     * Org id read in bind. The request sender subscription uses it as a key only when it is
     * non-empty, and cleanup checks the same condition before unsubscribing.
     */
    protected String cacheKey;

    /**
     * Only stores the session; no data flows until bind runs.
     */
    public UserPresenter(BinderSession session) {

        this.session = session;
    }

    /**
     * Does nothing when session is null, which leaves userInfo unset so every getter answers null
     * or false. It must run before the profile and picture getters are used. Calling it twice
     * subscribes again.
     */
    protected void bind(FeedParent urlResolver) {

        if (session == null) {

            return;
        }

        this.urlResolver = urlResolver;

        // The returned queue's current board may still be null at this point, so each getter
        // checks it on every call.
        userInfo = session.getSession().subscribe(this);
        cacheKey = session.getTaskManager().getOrgId();

        // An empty org id means no org-level subscription is made.
        if (StringUtils.isNotEmpty(cacheKey)) {
            session.getRequestSender().subscribe(cacheKey, this);
        }

        session.getTaskManager().addListener(this);
    }

    @Override
    public void cleanup() {

        if (null == session) {
            return;
        }

        if (StringUtils.isNotEmpty(cacheKey)) {
            session.getRequestSender().unsubscribe(cacheKey, this);
        }
        session.getRequestSender().unsubscribe(session.getSession().getUserId(), this);
        session.getTaskManager().removeListener(this);

        // userInfo is kept, so profile getters still answer after cleanup. Picture URIs come back
        // null without the resolver, and branding resources fall back to the upload manager path.
        urlResolver = null;
    }

    /**
     * Returns the current board's title field. The picture methods also use it to build a file
     * name when the stored entry has no description.
     */
    public String getUserId() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getTitle();
        }

        return null; // do not report error if empty
    }

    /**
     * Reads the region field of the current board.
     */
    public String getEmail() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getRegion();
        }

        return null; // do not report error if empty
    }

    /**
     * Reads the owner id field, which getDisplayName also uses as its second choice.
     */
    public String getFirstName() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getOwnerId();
        }

        return null; // do not report error if empty
    }

    /**
     * Reads the email field, which getDisplayName appends after the owner id.
     */
    public String getLastName() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getEmail();
        }

        return null; // do not report error if empty
    }

    /**
     * Picks the first non-empty choice in this order: the description, then owner id plus a space
     * plus email, then email, and finally the token even if it is empty. Example: an empty
     * description, owner id "Ann" and email "Lee" give "Ann Lee".
     */
    public String getDisplayName() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            if (userInfo.getCurrentBoard().getDescription() != null &&
                    userInfo.getCurrentBoard().getDescription().length() != 0) {

                return userInfo.getCurrentBoard().getDescription();
            }

            if (userInfo.getCurrentBoard().getOwnerId() != null &&
                    userInfo.getCurrentBoard().getOwnerId().length() != 0) {

                return userInfo.getCurrentBoard().getOwnerId() + " " + userInfo.getCurrentBoard().getEmail();
            }

            if (userInfo.getCurrentBoard().getEmail() != null &&
                    userInfo.getCurrentBoard().getEmail().length() != 0) {

                return userInfo.getCurrentBoard().getEmail();
            }

            return userInfo.getCurrentBoard().getToken();
        }

        return null; // do not report error if empty
    }

    /**
     * Whether the user signed in through SSO (ProfileEditorFragment keeps an SSO account's email
     * fixed). No login of this client records the way it signed in (LoginManager keeps no
     * identity type), so no account counts as SSO here.
     */
    public boolean isSsoAccount() {
        return false;
    }

    /**
     * True only when a board is loaded and the task manager has an org group; the board's content
     * is not examined.
     */
    public boolean hasCurrentBinder() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

            return (boardOwner != null);
        }

        return false;
    }

    /**
     * Scans every group without stopping early. Muted groups, team groups and plain member roles
     * are skipped, and any remaining group with the invited role makes the result true.
     */
    public boolean hasInvitedMembers() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            BoardInfo5 userObj = userInfo.getCurrentBoard();

            boolean hasInvitedMembers = false;

            for (BoardPageList2 groupObj : userObj.getGroupsList()) {

                if (groupObj.getMuted()) {

                    continue;
                }

                if (groupObj.getChat().getGroupType() == GroupType.GROUP_TYPE_TEAM) {

                    continue;
                }

                if (groupObj.getRole() == GroupRole.GROUP_MEMBER) {

                    continue;
                }

                if (groupObj.getRole() == GroupRole.GROUP_INVITED) {

                    hasInvitedMembers = true;
                }
            }

            return hasInvitedMembers;
        }

        return false; // do not report error if empty
    }

    /**
     * Prefers the org group's description. Without an org group it falls back to the chat
     * description of the first non-muted group whose chat is of org type. It needs a non-null
     * session, because the org group is read before any check.
     */
    public String getOrgName() {

        BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

        if (boardOwner != null) {

            return boardOwner.getDescription();
        }

        BoardInfo5 userObj = userInfo != null ? userInfo.getCurrentBoard() : null;

        if (userObj != null) {

            for (BoardPageList2 groupObj : userObj.getGroupsList()) {

                if (groupObj.getMuted()) {

                    continue;
                }

                if (!groupObj.hasChat()) {

                    continue;
                }

                if (groupObj.getChat().getGroupType() == GroupType.GROUP_TYPE_ORG) {

                    return groupObj.getChat().getDescription();
                }


            }
            return null;
        }

        return null; // do not report error if empty
    }

    /**
     * Returns the avatar URL field of the current board.
     */
    public String getCompanyName() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getAvatarUrl();
        }

        return null; // do not report error if empty
    }

    public String getPhoneNumber() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getPhoneNumber();
        }

        return null; // do not report error if empty
    }

    /**
     * Returns the token field, the same value getDisplayName falls back to last.
     */
    public String getNickname() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getToken();
        }

        return null; // do not report error if empty
    }

    /**
     * Returns the current board's archived flag unchanged; the result is false when nothing is
     * loaded.
     */
    public boolean isActive() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            return userInfo.getCurrentBoard().getArchived();
        }

        return false;
    }

    /**
     * True once the user's board info is loaded, the state every getter here needs.
     */
    public boolean isReady() {

        return userInfo != null && userInfo.getCurrentBoard() != null;
    }

    /**
     * When the organization id field is present, it is parsed and returned directly as the URI, or
     * null if it does not parse. Otherwise a sequence number selects an entry in the board's
     * phones list. That entry's description, or getUserId plus "_" plus its total, goes to the
     * resolver together with the path "/user/" plus its total. A null, empty or unparsable result
     * gives null.
     */
    public URI getPictureUri() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            BoardInfo5 userObj = userInfo.getCurrentBoard();

            if (userObj.hasOrganizationId()) {

                log2.debug("picture=tmp " + userObj.getOrganizationId());

                try {
                    return new URI(userObj.getOrganizationId());
                } catch (URISyntaxException ex) {
                    log2.error(ex.getMessage(), ex);
                }

                return null;
            }

            // The 1x picture prefers createdAt, then lastLoginTime, then createdTime, moving on
            // only while the value is 0. Example: createdAt 0 and lastLoginTime 7 look up sequence
            // 7.
            long avatarSequence = userObj.getCreatedAt();
            long docDeleteTime = userObj.getLastLoginTime();
            long docSequence = userObj.getCreatedTime();

            if (avatarSequence == 0)
                avatarSequence = docDeleteTime;
            if (avatarSequence == 0)
                avatarSequence = docSequence;

            // No entry with this sequence in the phones list means null.
            BoardLinkList info = OfflineSync.findBySequenceLinear(userObj.getPhonesList(), avatarSequence);

            if (info != null) {

                String avatarFileName = info.getDescription();
                if (avatarFileName == null || avatarFileName.length() == 0) {

                    // Example: no description, user id "u1" and total 12 give file name "u1_12"
                    // and path "/user/12".
                    avatarFileName = getUserId() + "_" + info.getTotal();
                }

                // The resolver exists only between bind and cleanup; without it no URI can be
                // built.
                if (urlResolver == null)
                    return null;// do not report error occasionally

                String avatarUri = "/user/" + info.getTotal();

                String uri = urlResolver.invoke(avatarFileName, avatarUri, this);

                if (uri != null && uri.length() > 0) {

                    try {
                        return new URI(uri);
                    } catch (URISyntaxException ex) {
                        log2.error(ex.getMessage(), ex);
                    }
                }
                return null; // do not report occasionally
            }
            return null; // do not report error if empty
        }

        return null; // do not report error if empty
    }

    /**
     * Same steps as getPictureUri; only the sequence order and the log tag differ.
     */
    public URI getPictureUri2x() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            BoardInfo5 userObj = userInfo.getCurrentBoard();

            if (userObj.hasOrganizationId()) {

                log2.debug("picture2x=tmp " + userObj.getOrganizationId());

                try {
                    return new URI(userObj.getOrganizationId());
                } catch (URISyntaxException ex) {
                    log2.error(ex.getMessage(), ex);
                }

                return null;
            }

            long avatarSequence = userObj.getCreatedAt();
            long docDeleteTime = userObj.getLastLoginTime();
            long docSequence = userObj.getCreatedTime();

            // Prefers lastLoginTime, then createdTime, then createdAt.
            if (docDeleteTime == 0)
                docDeleteTime = docSequence;
            if (docDeleteTime == 0)
                docDeleteTime = avatarSequence;

            BoardLinkList info = OfflineSync.findBySequenceLinear(userObj.getPhonesList(), docDeleteTime);

            if (info != null) {

                String avatarFileName = info.getDescription();
                if (avatarFileName == null || avatarFileName.length() == 0) {

                    avatarFileName = getUserId() + "_" + info.getTotal();
                }

                if (urlResolver == null) {
                    return null;// do not report error occasionally
                }

                String avatarUri = "/user/" + info.getTotal();

                String uri = urlResolver.invoke(avatarFileName, avatarUri, this);

                if (uri != null && uri.length() > 0) {

                    try {
                        return new URI(uri);
                    } catch (URISyntaxException ex) {
                        log2.error(ex.getMessage(), ex);
                    }
                }
                return null; // do not report occasionally
            }
            return null; // do not report error if empty
        }

        return null; // do not report error if empty
    }

    /**
     * Same steps as getPictureUri with its own sequence order.
     */
    public URI getPictureUri4x() {

        if (userInfo != null &&
                userInfo.getCurrentBoard() != null) {

            BoardInfo5 userObj = userInfo.getCurrentBoard();

            if (userObj.hasOrganizationId()) {

                log2.debug("picture4x=tmp " + userObj.getOrganizationId());

                try {
                    return new URI(userObj.getOrganizationId());
                } catch (URISyntaxException ex) {
                    log2.error(ex.getMessage(), ex);
                }

                return null;
            }

            long avatarSequence = userObj.getCreatedAt();
            long docDeleteTime = userObj.getLastLoginTime();
            long docSequence = userObj.getCreatedTime();

            // Prefers createdTime, then lastLoginTime, then createdAt.
            if (docSequence == 0)
                docSequence = docDeleteTime;
            if (docSequence == 0)
                docSequence = avatarSequence;

            BoardLinkList info = OfflineSync.findBySequenceLinear(userObj.getPhonesList(), docSequence);

            if (info != null) {

                String avatarFileName = info.getDescription();
                if (avatarFileName == null || avatarFileName.length() == 0) {

                    avatarFileName = getUserId() + "_" + info.getTotal();
                }

                if (urlResolver == null) {
                    return null;// do not report error occasionally
                }

                String avatarUri = "/user/" + info.getTotal();

                String uri = urlResolver.invoke(avatarFileName, avatarUri, this);

                if (uri != null && uri.length() > 0) {

                    try {
                        return new URI(uri);
                    } catch (URISyntaxException ex) {
                        log2.error(ex.getMessage(), ex);
                    }
                }
                return null; // do not report occasionally
            }
            return null; // do not report error if empty
        }

        return null; // do not report error if empty
    }

    /**
     * This callback, like onStateReceived, is treated as unexpected for the user object: it is
     * only logged and changes no state.
     */
    @Override
    public void onQueueUpdated(String id, RequestQueue list) {
        log2.error("should not reach here for user object, key=" + id);
    }

    /**
     * The remaining queue and request callbacks are empty, so this class itself reacts to no sync
     * or request event.
     */
    @Override
    public void onQueueSynced(String id, RequestQueue list) {
    }

    @Override
    public void onStateReceived(String key, ConnectResponse state) {
        log2.error("should not reach here for user object, key=" + key);
    }

    @Override
    public void onRequestReceived(String key, AccountInfo request) {

    }

    @Override
    public void onRequestSent(BoardItem request, long current, long total) {
    }

    @Override
    public void onRequestFailed(BoardItem request, long current, long total) {
    }

    @Override
    public void onRequestError(BoardItem request, int errorCode, String errorMessage) {
    }

    @Override
    public void onRequestCompleted(BoardItem request, ConnectResponse response) {

    }
    /**
     * Returns false at the first failing check, in this order: null, hidden, no profile, deleted
     * or disabled profile, or a profile that RequestQueue.isSupported accepts. After those checks,
     * only the member and invited statuses count.
     */
    public static boolean isBoardMember(BoardMember2 member) {
        if (member == null)
            return false;

        if (member.getHidden())
            return false;

        if (!member.hasProfile())
            return false;

        if (member.getProfile().getDeleted())
            return false;

        if (member.getProfile().getDisabled())
            return false;

        if (RequestQueue.isSupported(member.getProfile()))
            return false;

        if (member.getStatus() == BoardMemberStatus.BOARD_MEMBER ||
                member.getStatus() == BoardMemberStatus.BOARD_INVITED) {

            return true;
        }

        return false;
    }

    /**
     * Builds a new map on every call from the org group's request list. It returns null when there
     * is no org group or the list is empty, and an empty map when every field is enabled. A
     * repeated name keeps the value of its last field.
     */
    public Map<String, String> getBrandingSettings() {

        BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

        if (boardOwner == null) {

            return null;
        }

        // Check "request" field for branding settings.
        List<BoardFileList> request = boardOwner.getRequestList();

        if (request != null && request.size() > 0) {
            Map<String, String> items = new HashMap<String, String>();

            // Save all items to map, skipping enabled ones.

            for (BoardFileList field : request) {
                if (field.getEnabled()) {
                    continue;
                }

                items.put(field.getName(), field.getDescription());
            }

            return items;
        }

        return null;
    }

    /**
     * An empty key gives null without reading the org group. Otherwise each call rebuilds the
     * whole settings map, and a missing key, missing org group or empty list all give null.
     */
    public String getBrandingValue(String key) {

        if (StringUtils.isEmpty(key)) {

            return null;
        }

        Map<String, String> items = getBrandingSettings();

        if (items != null) {

            return items.get(key);
        }

        return null;
    }

    /**
     * False without an org group. With one, a present policy's flag decides, and a group without a
     * policy counts as enabled.
     */
    public boolean isBrandingEnabled() {

        BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

        if (boardOwner == null) {

            return false;
        }
        if (boardOwner.hasPolicy()) {

            return boardOwner.getPolicy().getBrandingEnabled();
        }

        return true;
    }

    /**
     * Needs branding enabled. The Default_Binder_Cover setting must hold a five-part reference,
     * and its sequence is matched in the org group's invite list. The entry's description is then
     * resolved through the resolver with path "/group/<group id>/resource/<total>", or through the
     * upload manager when no resolver is bound.
     */
    public String getBrandingAppLogo() {

        if (!isBrandingEnabled()) {
            log2.error("branding not enabled by current user");
            return null;
        }

        String tag = "Default_Binder_Cover";
        Map<String, String> vals = parseResourceRef(tag);

        String groupId = vals.get("group_id");
        String resId = vals.get("resource_sequence");

        if (StringUtils.isEmpty(groupId) || StringUtils.isEmpty(resId)) {
            log2.error("get branding app logo failed, group id or resource is null");
            return null;
        }

        BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

        if (boardOwner == null) {

            return null;
        }

        // A sequence part that is not a decimal long makes Long.parseLong throw
        // NumberFormatException out of this method.
        BoardLinkList resource =
                OfflineSync.findBySequence(boardOwner.getInviteList(),
                        Long.parseLong(resId));

        if (resource != null) {

            // An entry without a description gives null, whichever path would follow.
            if (!resource.hasDescription() ||
                    resource.getDescription().length() == 0) {
                return null; // do not report error if empty
            }

            // Without a resolver, the upload manager's local resource path is returned instead of
            // a resolved URI.
            if (urlResolver == null) {

                if (session != null) {

                    return session.getUploadManager().getResourcePath(resource.getDescription());
                }

                return null; // do not report occasionally
            }

            // Example: group "g1" and an entry with total 42 give "/group/g1/resource/42".
            String resPath = "/group/" + groupId + "/resource/" + resource.getTotal();

            String uri = urlResolver.invoke(resource.getDescription(), resPath, this);

            return uri;
        }

        return null; // do not report error if empty
    }

    /**
     * Never returns null: a missing or empty setting, or one that does not split into exactly five
     * parts, gives an empty map. Example: "/group/g1/resource/42" splits into "", "group", "g1",
     * "resource", "42", so group_id is "g1" and resource_sequence is "42".
     */
    public Map<String, String> parseResourceRef(String tag) {

        String ref = getBrandingValue(tag);

        Map<String, String> maps = new HashMap<String, String>();

        if (!StringUtils.isEmpty(ref)) {

            // split drops trailing empty strings, so a single trailing slash still yields five
            // parts. The second and fourth parts are not checked.
            String[] vals = ref.split("/");
            if (vals.length != 5)
                return maps;
            String gId = vals[2];
            String resId = vals[4];
            maps.put("group_id", gId);
            maps.put("resource_sequence", resId);
        }

        return maps;
    }

    /**
     * Hidden only when branding is enabled and Show_Note_Watermark is exactly "0"; a missing
     * setting or disabled branding shows the watermark.
     */
    public boolean isNoteWatermarkShown() {
        if (isBrandingEnabled()) {
            String showWatermark = getBrandingValue("Show_Note_Watermark");
            return !"0".equals(showWatermark);
        }
        return true;
    }

    /**
     * Same lookup as getBrandingAppLogo, but for the Note_Watermark_Image setting and without the
     * isBrandingEnabled check; the org group must still exist.
     */
    public String getNoteWatermarkImage() {

        String tag = "Note_Watermark_Image";
        Map<String, String> vals = parseResourceRef(tag);

        if (vals == null) {
            log2.error("get branding note watermark failed, no <Note_Watermark_Image> tag");
            return null;
        }

        String groupId = vals.get("group_id");
        String resId = vals.get("resource_sequence");

        if (StringUtils.isEmpty(groupId) || StringUtils.isEmpty(resId)) {
            log2.error("get branding note watermark failed, group id or resource is null");
            return null;
        }

        BoardOwner boardOwner = session.getTaskManager().getOrgGroup();

        if (boardOwner == null) {

            return null;
        }

        BoardLinkList resource =
                OfflineSync.findBySequence(boardOwner.getInviteList(),
                        Long.parseLong(resId));

        if (resource != null) {

            if (!resource.hasDescription() ||
                    resource.getDescription().length() == 0) {
                return null; // do not report error if empty
            }

            // Uses the same upload manager fallback as the app logo when no resolver is bound.
            if (urlResolver == null) {

                if (session != null) {

                    return session.getUploadManager().getResourcePath(resource.getDescription());
                }

                return null; // do not report occasionally
            }

            String resPath = "/group/" + groupId + "/resource/" + resource.getTotal();

            String uri = urlResolver.invoke(resource.getDescription(), resPath, this);

            return uri;
        }

        return null; // do not report error if empty
    }

}
