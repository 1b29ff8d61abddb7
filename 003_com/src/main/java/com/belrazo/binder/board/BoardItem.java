/*
 * Keeps one BoardEntry message for a board item and answers questions about it; most accessors
 * return null, 0 or false while no entry is set. The entry is never edited in place: merge,
 * replace, setPinned and setHidden each copy the current entry into a builder, apply their changes
 * and store the newly built message. The lookup methods use the FeedParent cache, the FeedProvider
 * index and the board id, which init or initWithResource must supply first; reset clears these
 * three but keeps the entry. Lookups try the index first and then fall back to data carried in the
 * entry itself.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccessInfo;
import com.belrazo.board.BoardProto.Annotation;
import com.belrazo.board.BoardProto.BoardCell;
import com.belrazo.board.BoardProto.BoardComment;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardMember;
import com.belrazo.board.BoardProto.BoardMemberInfo;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardNote;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardRecord;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.PermissionInfo;

public class BoardItem {
    private static final TagLogger log = TagLogger.forClass(BoardItem.class);

    /**
     * Board id given to init; it is passed on to profiles built in getResourceItem and is not read
     * from the entry.
     */
    protected String boardId = null;
    protected BoardEntry entry = null;
    /**
     * Profile supplied by initWithResource; it is the last fallback of getResourceItem.
     */
    protected UserProfile resourceItem = null;
    /**
     * Lookup sources set by init and cleared by reset; every method that uses them tests for null
     * first.
     */
    protected FeedParent cache = null;
    protected FeedProvider resourceIndex = null;

    protected Object tag = null;
    protected float progress = 0;
    protected boolean dirty = false;
    protected String label = null;
    protected BinderSession sdk = null;


    public BoardItem(BinderSession sdk) {
        this.sdk = sdk;
    }

    /**
     * The second argument becomes resourceIndex. The entry is not touched, so an item can be
     * re-pointed at other sources without losing its data.
     */
    public void init(FeedParent cache, FeedProvider note, String boardId) {
        this.cache = cache;
        this.resourceIndex = note;
        this.boardId = boardId;
    }

    /**
     * Runs init with a null index, so getResourceItem can only use the entry's meta or this
     * profile, and the index-based lookups are skipped.
     */
    public void initWithResource(FeedParent cache, UserProfile item, String boardId) {
        this.resourceItem = item;
        this.init(cache, null, boardId);
    }

    /**
     * Clears only the three lookup sources; entry and resourceItem stay, so accessors that read
     * just the entry still answer.
     */
    public void reset() {
        this.cache = null;
        this.resourceIndex = null;
        this.boardId = null;

    }

    protected void setEntry(BoardEntry entry) {
        this.entry = entry;
    }

    /**
     * Deep merge: the scalar fields plus the files, comments and members lists.
     */
    public void merge(BoardEntry entry) {
        this.mergeEntry(entry, true);
    }

    /**
     * Shallow: only the scalar fields listed in mergeEntry are taken; the incoming lists are
     * ignored and the current lists are kept.
     */
    public void replace(BoardEntry entry) {
        this.mergeEntry(entry, false);
    }

    /**
     * Starts from a copy of the current entry, or an empty one, and overwrites each listed field
     * only when fromEntry has it set, so unset fields never clear existing values. Fields outside
     * this list, such as name, enabled and meta, always stay as they are in the current entry. A
     * null fromEntry throws NullPointerException.
     */
    private void mergeEntry(BoardEntry fromEntry, boolean deep) {
        BoardEntry.Builder builder = BoardEntry.newBuilder();
        if (this.entry != null) {
            builder.mergeFrom(this.entry);
        }
        if (fromEntry.hasPageCount()) {
            builder.setPageCount(fromEntry.getPageCount());
        }
        if (fromEntry.hasArchived()) {
            builder.setArchived(fromEntry.getArchived());
        }
        if (fromEntry.hasVersion()) {
            builder.setVersion(fromEntry.getVersion());
        }
        if (fromEntry.hasOwner()) {
            builder.setOwner(fromEntry.getOwner());
        }
        if (fromEntry.hasLocked()) {
            builder.setLocked(fromEntry.getLocked());
        }
        if (fromEntry.hasCreatedTime()) {
            builder.setCreatedTime(fromEntry.getCreatedTime());
        }
        if (fromEntry.hasTitle()) {
            builder.setTitle(fromEntry.getTitle());
        }
        if (fromEntry.hasDescription()) {
            builder.setDescription(fromEntry.getDescription());
        }
        if (fromEntry.hasStartTime()) {
            builder.setStartTime(fromEntry.getStartTime());
        }
        if (fromEntry.hasSortOrder()) {
            builder.setSortOrder(fromEntry.getSortOrder());
        }
        if (fromEntry.hasDuration()) {
            builder.setDuration(fromEntry.getDuration());
        }
        if (fromEntry.hasRank()) {
            builder.setRank(fromEntry.getRank());
        }
        if (fromEntry.hasLabel()) {
            builder.setLabel(fromEntry.getLabel());
        }

        // Each incoming element is matched against the builder's list by a key: file title,
        // comment title or member id. A match is merged in place with protobuf mergeFrom, which
        // overwrites its set fields and appends to its repeated fields. An unmatched element is
        // appended, and elements are never removed. Example: files titled u1 and u2 merged with
        // incoming files titled u2 and u3 give u1, u2 merged with the incoming u2, then u3.
        if (deep) {
            if (fromEntry.getFilesCount() > 0) {
                for (BoardRecord file : fromEntry.getFilesList()) {
                    String uuid = file.getTitle();
                    // The index is checked too, so setFiles is only called with a position that
                    // exists.
                    BoardRecord found = OfflineSync.findByClientUuid(builder.getFilesList(), uuid);
                    int idx = builder.getFilesList().indexOf(found);
                    if (found != null && idx >= 0) {
                        builder.setFiles(idx, found.toBuilder().mergeFrom(file));
                    } else {
                        builder.addFiles(file);
                    }
                }
            }

            if (fromEntry.getCommentsCount() > 0) {
                for (BoardComment conversation : fromEntry.getCommentsList()) {
                    String uuid = conversation.getTitle();
                    BoardComment found = OfflineSync.findByClientUuid(builder.getCommentsList(), uuid);
                    int idx = builder.getCommentsList().indexOf(found);
                    if (found != null && idx >= 0) {
                        builder.setComments(idx, found.toBuilder().mergeFrom(conversation));
                    } else {
                        builder.addComments(conversation);
                    }
                }
            }

            // Members are keyed by id rather than by title.
            if (fromEntry.getMembersCount() > 0) {
                for (BoardMember member : fromEntry.getMembersList()) {
                    String uuid = member.getId();
                    BoardMember found = OfflineSync.findByClientUuid(builder.getMembersList(), uuid);
                    int idx = builder.getMembersList().indexOf(found);
                    if (found != null && idx >= 0) {
                        builder.setMembers(idx, found.toBuilder().mergeFrom(member));
                    } else {
                        builder.addMembers(member);
                    }
                }

            }
        }


        // The stored entry is replaced only here, so a throw part-way through leaves the old entry
        // in place.
        this.setEntry(builder.build());
    }

    public BoardEntry getEntry() {
        return this.entry;
    }


    public String getId() {
        if (this.entry != null) {
            return this.entry.getTitle();
        }
        return null;
    }

    /**
     * Writes the archived flag, the same flag isLocked reads; the rest of the entry is copied
     * unchanged.
     */
    public void setPinned(boolean pinned) {
        BoardEntry.Builder builder = BoardEntry.newBuilder();
        if (this.entry != null) {
            builder.mergeFrom(this.entry);
        }
        builder.setArchived(pinned);
        this.setEntry(builder.build());
    }

    /**
     * Writes the locked flag, which isExternal reads; the rest of the entry is copied unchanged.
     */
    public void setHidden(boolean hidden) {
        BoardEntry.Builder builder = BoardEntry.newBuilder();
        if (this.entry != null) {
            builder.mergeFrom(this.entry);
        }
        builder.setLocked(hidden);
        this.setEntry(builder.build());
    }

    public String getPath() {
        if (this.entry != null) {
            return this.entry.getName();
        }
        return null;
    }

    public String getName() {
        if (this.entry != null) {
            return this.entry.getDescription();
        }
        return null;
    }

    /**
     * Reads the entry's sort order, and compareTo orders items by this value.
     */
    public long getCreatedTime() {
        if (this.entry != null) {
            return this.entry.getSortOrder();
        }
        return 0;
    }

    public long getSequence() {
        if (this.entry != null) {
            return this.entry.getPageCount();
        }
        return 0;
    }

    public long getParentId() {
        if (this.entry != null) {
            return this.entry.getStartTime();
        }
        return 0;
    }

    public boolean isReadOnly() {
        if (this.entry != null) {
            return this.entry.getEnabled();
        }
        return false;
    }


    /**
     * Scans comments whose enabled flag is false and returns true at the first reference in their
     * permission info that is found. Members are looked up through the index's getRecord, tags
     * through getRequest, comments through the cache by id and notes through the cache by name. A
     * missing index or cache also gives true as soon as a reference that needs it is met. No
     * comments, or only enabled ones, give false.
     */
    public boolean hasUnresolvedResources() {
        if (this.entry != null && this.entry.getCommentsCount() > 0) {
            for (BoardComment conversation : this.entry.getCommentsList()) {
                // Enabled comments are not inspected at all.
                if (conversation.getEnabled()) {
                    continue;
                }
                PermissionInfo info = conversation.getPermission();
                if (info != null) {
                    for (int i = 0; i < info.getMembersCount(); ++i) {
                        Page res = info.getMember(i);
                        if (this.resourceIndex == null) {
                            return true;
                        }

                        if (this.resourceIndex.getRecord(res.getTimeout()) != null) {
                            return true;
                        }
                    }

                    for (int i = 0; i < info.getTagsCount(); i++) {
                        BoardCell cell = info.getTag(i);
                        if (this.resourceIndex == null) {
                            return true;
                        }
                        if (this.resourceIndex.getRequest(cell.getPageLimit()) != null) {
                            return true;
                        }
                    }

                    for (int i = 0; i < info.getCommentsCount(); ++i) {
                        BoardPage res = info.getComment(i);
                        if (this.cache == null) {
                            return true;
                        }
                        if (cache.findItemById(res.getVersion()) != null) {
                            return true;
                        }
                    }

                    for (int i = 0; i < info.getNotesCount(); ++i) {
                        BoardNote res = info.getNote(i);
                        if (this.cache == null) {
                            return true;
                        }
                        if (cache.findItemByName(res.getId()) != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public boolean isExternal() {
        if (this.entry != null) {
            return this.entry.getLocked();
        }
        return false;
    }

    public boolean isLocked() {
        if (this.entry != null) {
            return this.entry.getArchived();
        }
        return false;
    }

    /**
     * Tries three sources in order: the index by the entry's version, then a profile built from
     * the meta ACL info when it carries a description or token, then the profile given to
     * initWithResource.
     */
    public UserProfile getResourceItem() {
        if (this.entry == null) {
            return null;
        }
        UserProfile resource = null;
        if (this.resourceIndex != null) {
            resource = this.resourceIndex.loadById(this.entry.getVersion());
        }
        if (resource == null) {
            if (this.entry.hasMeta()) {
                BoardInfo5 info = this.entry.getMeta().getAcl();
                if (info != null && info.hasDescription() || info.hasToken()) {
                    // The built profile gets the cache as its URL builder and this item's board
                    // id.
                    resource = new UserProfile(this.sdk);
                    resource.setUrlBuilder(this.cache);
                    resource.setBoardFromUser(info, this.boardId);
                }
            }
        }
        if (resource == null) {
            resource = this.resourceItem;
        }
        return resource;
    }

    /**
     * Looks the entry's created time up in the index only when that time is above 0, and otherwise
     * looks up the owner's settings name when it is non-empty. Without an index both steps are
     * skipped and null is returned; resourceItem is not used here.
     */
    public UserProfile getLinkedResource() {
        if (this.entry == null) {
            return null;
        }

        UserProfile resource = null;
        if (this.entry.hasCreatedTime() && this.entry.getCreatedTime() > 0) {
            if (this.resourceIndex != null) {
                resource = this.resourceIndex.loadById(this.entry.getCreatedTime());
            }
        }

        if (resource == null) {
            if (this.entry != null && this.entry.hasOwner()) {
                AccessInfo info = this.entry.getOwner();
                Annotation settings = info.getSettings();
                info.getAcl();
                if (settings != null && StringUtils.isNotEmpty(settings.getName())) {
                    String name = settings.getName();
                    if (this.resourceIndex != null) {
                        resource = this.resourceIndex.findDocumentByName(name);
                    }
                }
            }
        }
        return resource;
    }

    /**
     * Finds the owner as a group member: the owner ACL gives a user id (its title) and an email
     * (its token), and its first group's chat names the group to search.
     */
    public MemberItem getVideo() {
        if (this.entry == null) {
            return null;
        }

        if (this.entry != null && this.entry.hasOwner()) {
            AccessInfo info = this.entry.getOwner();
            info.getSettings();
            BoardInfo5 remoted = info.getAcl();
            if (remoted != null) {
                String userId = remoted.getTitle();
                String email = remoted.getToken();
                BoardOwner member = null;
                if (remoted.getGroupsCount() > 0) {
                    member = remoted.getGroups(0).getChat();
                }

                if (member != null) {
                    String tag = member.getName();
                    // The group is looked up through the task manager by the chat's name.
                    BoardOwner group = sdk.getTaskManager().getGroupInfo(tag);
                    // For an unknown group, a member is built from the ACL info alone and bound to
                    // the chat owner, with no previewer set.
                    if (group == null) {
                        GroupMember.Builder builder = GroupMember.newBuilder();
                        builder.setInfo(remoted);
                        MemberItem item = new MemberItem(this.sdk);
                        item.bind(builder.build(), member);
                        return item;
                    }
                    // Matching by user id comes first; a set user id that matches no one returns
                    // null without trying the email.
                    if (StringUtils.isNotEmpty(userId)) {
                        for (GroupMember user : group.getMemberList()) {
                            if (userId.equals(user.getInfo().getTitle())) {
                                MemberItem item = new MemberItem(this.sdk);
                                item.setPreviewer(this.cache);
                                item.bind(user, group);
                                return item;
                            }
                        }
                     }else if(StringUtils.isNotEmpty(email)){
                            for (GroupMember user : group.getMemberList()) {
                                // Only members whose token is non-empty and equal to the email
                                // match.
                                if ((StringUtils.isEmpty(user.getInfo().getToken()) == false) && (email.equals(user.getInfo().getToken()))) {
                                    MemberItem item = new MemberItem(this.sdk);
                                    item.setPreviewer(this.cache);
                                    item.bind(user, group);
                                    return item;
                                }
                            }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sorts ascending by getCreatedTime, which is the entry's sort order; a null argument puts
     * this item after it. Example: 5 against 9 gives -1, 9 against 5 gives 1, and equal values
     * give 0.
     */
    public int compareTo(BoardItem binder) {
        if (binder == null) {
            return 1;
        }

        if (this.getCreatedTime() < binder.getCreatedTime()) {
            return -1;
        } else if (this.getCreatedTime() > binder.getCreatedTime()) {
            return 1;
        }
        return 0;
    }

    public String getBoardId() {
        return this.boardId;
    }

    /**
     * Counts members not flagged deleted; for example, three members with one deleted give 2.
     */
    public int getCount() {
        if (this.entry != null && this.entry.getMembersCount() > 0) {
            int count = 0;
            for (BoardMember note : this.entry.getMembersList()) {
                if (note.getDeleted()) {
                    continue;
                }
                ++count;
            }
            return count;
        }
        return 0;
    }


    /**
     * Resolves the session user id to a profile through the index, then returns the first file
     * that is not enabled and whose timestamp equals that profile's board id, wrapped in a view
     * bound to the index. It returns null when sdk, entry or the index is missing, or when no file
     * matches.
     */
    public DocumentPageView getAssignment() {
        if (this.sdk != null && this.entry != null && this.resourceIndex != null) {
            String myId = this.sdk.getSession().getUserId();
            UserProfile item = this.resourceIndex.loadByName(myId);
            if (item == null) {
                return null;
            }
            if (this.entry.getFilesCount() > 0) {
                for (BoardRecord note : this.entry.getFilesList()) {
                    if (note.getEnabled()) {
                        continue;
                    }
                    if (note.getTimestamp() != item.getBoardId()) {
                        continue;
                    }
                    DocumentPageView assignment = new DocumentPageView(this.sdk);
                    assignment.setRightView(this.resourceIndex);
                    assignment.setDocument(note);
                    return assignment;
                }
            }
        }
        return null;
    }

    /**
     * Compares the view's document size with the current user's profile board id; the entry only
     * has to exist, and its files are not consulted.
     */
    public boolean isAssignedTo(DocumentPageView assignment) {
        if (assignment == null) {
            return false;
        }

        if (this.sdk != null && this.entry != null && this.resourceIndex != null) {
            String myId = this.sdk.getSession().getUserId();
            UserProfile item = this.resourceIndex.loadByName(myId);
            if (item == null) {
                return false;
            }
            if (assignment.getDocumentSize() != item.getBoardId()) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Parses the label as a float, so "4.5" gives 4.5; a label that is not a number, including an
     * empty one, makes parseFloat throw NumberFormatException.
     */
    public float getRating() {
        if (this.entry != null && this.entry.hasLabel()) {
            return Float.parseFloat(this.entry.getLabel());
        }
        return 0;
    }

}
