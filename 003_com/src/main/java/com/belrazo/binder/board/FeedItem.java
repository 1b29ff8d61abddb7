/*
 * Wraps one board activity-feed entry (a BoardFeed message) and turns its actor, board, pages,
 * resources, comments, to-dos, members and folders into the app's item objects. Most getters read
 * the embedded entry first and then ask the optional FeedCallback for cached or fuller records,
 * returning null, 0 or false when neither has the data. The same instance is handed to the child
 * objects it builds as their cache, URL resolver or URL builder. It is also the ResourceCallback
 * for downloads started through invoke, so download progress and completion come back here and are
 * passed on to the callback. A combined progress value is derived from two progress fields and the
 * conversion status of the entry's resource. setFeedEntry has to be called before the getters
 * return anything but defaults.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardFeed;
import com.belrazo.board.BoardProto.BoardResourceStatus;
import com.belrazo.board.BoardProto.BoardUser;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.ConnectRequest;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.BoardTagList;
import com.belrazo.board.BoardProto.Folder;
import com.belrazo.board.BoardProto.FolderEntry;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.Recipient;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.UserResource;
import com.belrazo.board.BoardProto.UserType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FeedItem implements FeedParent, FeedProvider, ResourceCallback {
    private static final TagLogger LOG = TagLogger.forClass(FeedItem.class);
    /**
     * Used to build every child object, to reach the upload manager in invoke and to read the
     * signed-in user's id in getRecipients.
     */
    private BinderSession session = null;

    /**
     * Held only for callers through getPayload and setPayload; no other method here reads it.
     */
    private Object payload = null;


    /**
     * Null until setFeedEntry is called; the accessors treat null as having no data and return
     * their default.
     */
    private BoardFeed feedEntry = null;
    /**
     * Optional source of cached records (users, pages, boards, resources, folders) and the sink
     * for progress, completion and selection events; without it many lookups fall back to the
     * embedded entry or return null.
     */
    private FeedCallback callback = null;
    /**
     * Passed as the data argument of each download started by the URI getters.
     */
    private Object parent = null;
    private String label = null;


    /**
     * Transfer progress as a percentage (0 to 100), set by setTransferProgress and raised to 100
     * by getProgress once the entry has a positive sequence.
     */
    private double transferProgress = 0;

    /**
     * Server-side processing progress as a percentage, set directly, started at 10 by
     * setTransferProgress and raised to 100 by getProgress once the resource is settled.
     */
    private double processProgress = 0;
    /**
     * Explicit completion flag; isComplete can still report true when this is false.
     */
    private boolean complete;

    public FeedItem(BinderSession session) {
        this.session = session;
    }

    public void setCallback(FeedCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public Object getPayload() {
        return this.payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setFeedEntry(BoardFeed entry) {
        this.feedEntry = entry;
    }

    /**
     * Maps the proto enum to BinderTypes.FeedType by constant name, so both enums must share
     * names; Enum.valueOf throws IllegalArgumentException for a name with no match.
     */
    public BinderTypes.FeedType getType() {
        if (feedEntry == null)
            return BinderTypes.FeedType.FEED_INVALID;
        if (!feedEntry.hasType())
            return BinderTypes.FeedType.FEED_INVALID;
        return BinderTypes.FeedType.valueOf(feedEntry.getType().name());
    }

    public long getCreatedTime() {
        if (feedEntry == null)
            return 0;
        return feedEntry.getCreatedTime();
    }

    public long getFileSize() {
        if (feedEntry == null)
            return 0;
        if (!feedEntry.hasFileSize())
            return 0;

        return feedEntry.getFileSize();
    }

    /**
     * Returns the actor's user id, treating an empty id the same as a missing actor.
     */
    public String getName() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (StringUtils.isEmpty(user.getId()))
            return null;

        return user.getId();
    }

    /**
     * Uses the actor's own display name when it is set and non-empty, otherwise the profile from
     * findUser, which asks the callback first and otherwise builds a profile from this same actor.
     */
    public String getDisplayName() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.hasDisplayName() && !StringUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getDisplayName() : null;
        }
    }

    public String getDescription() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.hasDescription() && !StringUtils.isEmpty(user.getDescription())) {
            return user.getDescription();
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getDescription() : null;
        }
    }

    /**
     * Falls back to the profile's team title, not a profile subtitle, when the actor has no
     * subtitle of its own.
     */
    public String getSubtitle() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.hasSubtitle() && !StringUtils.isEmpty(user.getSubtitle())) {
            return user.getSubtitle();
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getTeamTitle() : null;
        }
    }

    /**
     * Falls back to the profile's email address when the actor carries no label.
     */
    public String getLabel() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.hasLabel() && !StringUtils.isEmpty(user.getLabel())) {
            return user.getLabel();
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getUserEmail() : null;
        }
    }

    /**
     * Applies only to service actors and is built from the service's display name; any other actor
     * type yields null.
     */
    public URI getServiceImageUri() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.getType() == UserType.USER_TYPE_SERVICE) {
            String serviceName = user.getDisplayName();
            if (StringUtils.isEmpty(serviceName))
                return null;
            // The name is URL-encoded for the image path, so a service called "Foo Bar" requests
            // "/images/service/Foo+Bar.png", while the unencoded name is the download key. If
            // encoding throws, the raw name goes into the path instead.
            String encodeName = "";
            try {
                encodeName = URLEncoder.encode(serviceName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LOG.error(e.toString());
                encodeName = serviceName;
            }
            String url = invoke(serviceName, "/images/service/" + encodeName + ".png", this.parent);
            // An empty or null answer from the resource manager, or a string that URI cannot
            // parse, gives null rather than an exception.
            if (url != null && url.length() > 0) {
                try {
                    return new URI(url);
                } catch (URISyntaxException ex) {
                    LOG.error(ex.getMessage(), ex);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Picks the actor picture from the embedded resources and asks the resource manager for its
     * URL; actors with no picture fields fall back to the profile image from findUser. A board is
     * required even for service actors.
     */
    public URI getThumbnailUri() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        if (!feedEntry.hasBoard())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.getType() == UserType.USER_TYPE_SERVICE) {
            return getServiceImageUri();
        }
        if (user.hasPicture() || user.hasPicture2X() || user.hasPicture4X()) {
            long pictureId = feedEntry.getActor().getPicture();
            long picture2xId = feedEntry.getActor().getPicture2X();
            long picture4xId = feedEntry.getActor().getPicture4X();
            // Prefers the smallest non-zero picture: with picture 0, 2x 17 and 4x 23 the sequence
            // looked up is 17; if all three are 0 the lookup uses 0.
            pictureId = (pictureId != 0) ? pictureId : picture2xId;
            pictureId = (pictureId != 0) ? pictureId : picture4xId;
            UserResource link = OfflineSync
                    .findBySequence(feedEntry.getActor().getResourcesList(), pictureId);
            if (link != null) {
                // A resource with no name gets the download key "<actorId>_<feedSequence>", for
                // example "u42_318".
                String label = link.getName();
                if (label == null || label.length() == 0) {
                    if (feedEntry.hasActor()) {
                        label = feedEntry.getActor().getId() + "_" + feedEntry.getSequence();
                    }
                }
                // Without a callback, or when it finds no profile, no URL can be built because the
                // path needs the profile's user id; the result is then null.
                if (this.callback != null) {
                    UserProfile profile = callback.findUser(this);
                    if (profile == null)
                        return null;
                    // The path has the form /board/<boardId>/user/<userId>/<resource path>, with
                    // the board id taken from the embedded entry.
                    String url = invoke(label,
                            "/board/" + feedEntry.getBoard().getId() + "/user/" + profile.getUserId() + "/" + link
                                    .getPath(), this.parent);
                    if (url != null && url.length() > 0) {
                        try {
                            return new URI(url);
                        } catch (URISyntaxException ex) {
                            LOG.error(ex.getMessage(), ex);
                            return null;
                        }
                    }
                }
            }
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getProfileImageUri() : null;
        }
        return null;
    }

    /**
     * Same flow as getThumbnailUri but for the larger preview image; when the actor has picture
     * fields but no URL can be built it returns null instead of falling back to the profile.
     */
    public URI getPreviewUri() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        if (!feedEntry.hasBoard())
            return null;
        BoardUser user = feedEntry.getActor();
        if (user.getType() == UserType.USER_TYPE_SERVICE) {
            return getServiceImageUri();
        }
        if (user.hasPicture() || user.hasPicture2X() || user.hasPicture4X()) {
            long pictureId = feedEntry.getActor().getPicture();
            long picture2xId = feedEntry.getActor().getPicture2X();
            long picture4xId = feedEntry.getActor().getPicture4X();
            // Prefers 2x, then 4x, then 1x: with 2x 0, 4x 23 and 1x 5 the sequence looked up is
            // 23.
            picture2xId = (picture2xId == 0) ? picture4xId : picture2xId;
            picture2xId = (picture2xId == 0) ? pictureId : picture2xId;
            UserResource link = OfflineSync
                    .findBySequence(feedEntry.getActor().getResourcesList(), picture2xId);
            if (link != null) {
                String label = link.getName();
                if (label == null || label.length() == 0) {
                    if (feedEntry.hasActor()) {
                        label = feedEntry.getActor().getId() + "_" + feedEntry.getSequence();
                    }
                }
                if (this.callback != null) {
                    UserProfile profile = callback.findUser(this);
                    if (profile == null)
                        return null;

                    String url = invoke(label,
                            "/board/" + feedEntry.getBoard().getId() + "/user/" + profile.getUserId() + "/" + link
                                    .getPath(), this.parent);
                    if (url != null && url.length() > 0) {
                        try {
                            return new URI(url);
                        } catch (URISyntaxException ex) {
                            LOG.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
            return null;
        } else {
            UserProfile profile = findUser();
            return (profile != null) ? profile.getProfileImage2xUri() : null;
        }
    }

    /**
     * Wraps the board in a BoardItem3 that resolves URLs through this item. When a callback exists
     * its board takes priority, and a null from it gives null with no fallback to the embedded
     * board.
     */
    public BoardItem3 getBoardEntry() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        Board boardEntry = null;
        if (callback != null) {
            boardEntry = callback.getBoard(this);
        } else {
            boardEntry = feedEntry.getBoard();
        }
        if (boardEntry == null)
            return null;
        BoardItem3 board = new BoardItem3(this.session);
        board.setUrlResolver(this);
        // BoardItem3 reads a board's key from BoardInfo7.name and its title from BoardInfo7.title.
        board.setBoard(BoardInfo7.newBuilder().setName(boardEntry.getId()).setTitle(boardEntry.getName()).build());
        return board;
    }

    /**
     * Returns the embedded board id when it is non-empty, otherwise the callback's board id, or
     * null when there is no callback.
     */
    public String getBoardId() {
        if (feedEntry == null)
            return (this.callback != null) ? callback.getBoardId() : null;
        if (!feedEntry.hasBoard())
            return (this.callback != null) ? callback.getBoardId() : null;

        return (StringUtils.isEmpty(feedEntry.getBoard().getId())) ? (this.callback != null) ? callback
                .getBoardId() : null : feedEntry.getBoard().getId();
    }

    /**
     * Unlike getBoardEntry, the embedded board wins here when it has a name, and the callback is
     * asked only when it does not.
     */
    public String getBoardTitle() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        Board boardEntry = null;
        if (feedEntry.getBoard().hasName()) {
            boardEntry = feedEntry.getBoard();
        } else if (callback != null) {
            boardEntry = callback.getBoard(this);
        }
        if (boardEntry == null)
            return null;

        return boardEntry.getName();
    }

    /**
     * Builds one PageItem per embedded page in order, reusing the callback's cached page with the
     * same sequence and revision when there is one. A board with no pages gives an empty list, and
     * a missing board gives null.
     */
    public List<PageItem> getPages() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        Board boardEntry = feedEntry.getBoard();
        List<PageItem> pages = new ArrayList<PageItem>();
        for (Page pageEntry : boardEntry.getPagesList()) {
            PageItem page = null;
            if (callback != null) {
                page = callback.findPage(pageEntry.getSequence(), pageEntry.getRevision());
            }
            if (page == null) {
                page = new PageItem(session);
                // The cast selects the FeedParent overload of setCache, since this class
                // implements more than one interface.
                page.setCache((FeedParent) this);
                page.setPageWithBoardId(pageEntry, boardEntry.getId());
            }
            pages.add(page);
        }
        return pages;
    }

    @Override
    public String invoke(String key, String path, Object data) {
        // The resource manager builds the URL and reports the download to this item.
        return this.session.getUploadManager().downloadResource(key, path, this, data);
    }

    /**
     * Looks up a board resource by its sequence in the embedded board's resource list.
     */
    @Override
    public BoardPage findItemById(long resourceId) {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (feedEntry.getBoard().getResourcesCount() <= 0)
            return null;

        return OfflineSync.findBySequence(feedEntry.getBoard().getResourcesList(), resourceId);
    }

    @Override
    public UserProfile loadById(long sequence) {
        return null;
    }


    @Override
    public BoardPage findResource(long timestamp) {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (feedEntry.getBoard().getPagesCount() <= 0)
            return null;

        // Time lookups search only the first page's resources (its page list), matching the
        // timestamp against their sequence.
        Page pageEntry = feedEntry.getBoard().getPages(0);
        if (pageEntry.getPageCount() == 0)
            return null;

        return OfflineSync.findBySequenceLinear(pageEntry.getPageList(), timestamp);
    }


    @Override
    public BoardPage findItemByName(String resourceName) {
        return null;
    }

    @Override
    public BoardPage getResourceById(long nameHash, long sequence) {

        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long annotationId) {
        return null;
    }


    @Override
    public PageItem getRecord(long pageId) {
        return null;
    }

    @Override
    public PageGroupItem getRequest(long requestId) {
        return null;
    }

    /**
     * Only the feed's actor can be resolved: a matching id is handed to the callback, and any
     * other id, or no callback, gives null.
     */
    @Override
    public UserProfile loadByName(String userId) {

        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        if (feedEntry.getActor().getId().equals(userId)) {
            if (callback != null) {
                return callback.findUser(this);
            }
        }
        return null;
    }

    @Override
    public UserProfile findDocumentByName(String resourceName) {
        return null;
    }

    /**
     * Stores nothing and only reports the page's id, or 0 for a null page.
     */
    @Override
    public long saveRecord(PageItem page) {
        if (page == null)
            return 0;
        return page.getPageId();
    }

    /**
     * Receives download progress for whatever object started the download and passes it on to the
     * callback. Objects of any other type are ignored.
     */
    @Override
    public void onProgress(Object object, String path, long bytesloaded, long bytesTotal) {
        if (object instanceof FeedItem) {
            FeedItem item = (FeedItem) object;
            if (this.callback != null) {
                callback.onProgress(item, bytesloaded, bytesTotal);
            }
        } else if (object instanceof PageItem) {
            ((PageItem) object).setProgress(bytesloaded * 1.0 / bytesTotal);
            if (this.callback != null) {
                // For pages and comments the callback is told about this feed item; for resources
                // it is told about the resource itself.
                callback.onProgress(this, bytesloaded, bytesTotal);
            }
        } else if (object instanceof PageComment) {
            ((PageComment) object).setProgress(bytesloaded * 1.0 / bytesTotal);
            if (this.callback != null) {
                callback.onProgress(this, bytesloaded, bytesTotal);
            }
        } else if (object instanceof BoardResource) {
            BoardResource resource = (BoardResource) object;
            resource.setProgress(bytesloaded * 1.0 / bytesTotal);
            if (callback != null) {
                callback.onProgress(resource, bytesloaded, bytesTotal);
            }
        }
    }

    @Override
    public void onSuccess(Object object, String path, String content, com.belrazo.board.BoardProto.BoardItem request,
                          ConnectResponse response) {

    }

    @Override
    public void onFailure(Object object, String path, com.belrazo.board.BoardProto.BoardItem request,
                          ConnectResponse response) {
    }

    /**
     * Clears the loading flags of the object that finished and notifies the callback; the error
     * text is not looked at.
     */
    @Override
    public void onCompleted(Object object, String path, String error) {
        // This return comes first, so without a callback the children's loading flags are not
        // reset either.
        if (this.callback == null)
            return;

        if (object instanceof FeedItem) {
            FeedItem item = (FeedItem) object;
            callback.onCompleted(item);
        } else if (object instanceof PageItem) {
            ((PageItem) object).resetLoadingFlags();
            callback.onCompleted(this);
        } else if (object instanceof PageComment) {
            ((PageComment) object).clearLoading();
            callback.onCompleted(this);
        } else if (object instanceof BoardResource) {
            BoardResource resource = (BoardResource) object;
            resource.resetLoading();
            if (this.callback != null) {
                callback.onCompleted(resource);
            }
        }
    }

    /**
     * Resolves the resource that a page-create or email-receive entry is about. Every other feed
     * type gives null, as does a board with no resources.
     */
    public BoardPage getResourceOf() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (getType() == BinderTypes.FeedType.FEED_PAGES_CREATE || getType() == BinderTypes.FeedType
                .FEED_EMAIL_RECEIVE) {
            BoardPage resource =
                    (feedEntry.getBoard().getResourcesCount() > 0) ? feedEntry.getBoard().getResources(0) : null;
            // The first embedded resource is returned as it is when its sequence is 0; otherwise
            // the callback's record with that sequence is used, e.g. sequence 42 becomes
            // callback.findResource(42).
            if (resource != null && resource.getSequence() == 0) {
                return resource;
            }
            if (callback != null && resource != null) {
                return callback.findResource(resource.getSequence());
            }
        }
        return null;
    }

    /**
     * True when the resolved resource has a non-empty url field. Like the other getters built on
     * getResourceOf, it resolves the resource again on each call.
     */
    public boolean hasAttachmentUrl() {

        BoardPage resource = getResourceOf();
        if (resource != null && !(StringUtils.isEmpty(resource.getUrl()))) {
            return true;
        }
        return false;
    }

    public BoardResourceStatus getStatus() {
        BoardPage resource = getResourceOf();
        if (resource != null)
            return resource.getStatus();

        return null;
    }

    public int getPageCount() {

        BoardPage resource = getResourceOf();
        // The total page count is narrowed to int by a cast.
        if (resource != null)
            return (int) resource.getTotalPages();

        return 0;
    }

    public long getSequence() {
        if (feedEntry == null)
            return 0;
        if (!feedEntry.hasSequence())
            return 0;
        return feedEntry.getSequence();
    }

    /**
     * Returns the resource's name field, not its url field.
     */
    public String getResourceUrl() {
        BoardPage resource = getResourceOf();
        if (resource != null)
            return resource.getName();

        return null;
    }

    /**
     * True only when the resolved resource has a non-empty content hash; the progress and
     * conversion checks below use this to decide whether a resource exists.
     */
    public boolean hasResource() {

        BoardPage resource = getResourceOf();
        if (resource != null && !(StringUtils.isEmpty(resource.getContentHash()))) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the callback's resource for this feed in a BoardResource tied to this item and the
     * board id from getBoardId.
     */
    public BoardResource getAnnotation() {
        BoardPage resource = callback.getFeedResource(this);

        if (resource != null) {
            BoardResource annotation = new BoardResource(this.session);
            annotation.setCache(this);
            annotation.setResource(resource, this.getBoardId());
            return annotation;
        }
        return null;
    }

    /**
     * Only email-receive entries have attachments. The first resource, which is the email itself,
     * is skipped by sequence, and each other resource is resolved through the callback; ones it
     * cannot find are left out.
     */
    public List<BoardResource> getAnnotations() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        // A board with no resources gives null, and so does any non-email feed type, while an
        // email with only its main resource gives an empty list.
        if (feedEntry.getBoard().getResourcesCount() < 1)
            return null;
        List<BoardResource> annotations = null;
        if (isEmailReceive()) {
            annotations = new ArrayList<BoardResource>();
            BoardPage mainResource = feedEntry.getBoard().getResources(0);
            for (BoardPage resourceEntry : feedEntry.getBoard().getResourcesList()) {
                if (resourceEntry.getSequence() == mainResource.getSequence()) {
                    continue;
                }
                resourceEntry = callback.findResource(resourceEntry.getSequence());
                if (resourceEntry != null) {
                    BoardResource resource = new BoardResource(this.session);
                    resource.setCache(this);
                    resource.setResource(resourceEntry, feedEntry.getBoard().getId());
                    annotations.add(resource);
                }
            }
        }
        return annotations;
    }

    /**
     * Returns a page group only for email-receive entries with a positive group id and a callback;
     * otherwise null.
     */
    public PageGroupItem getPageGroupOf(long pagegroupId) {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (this.isEmailReceive()) {
            if (pagegroupId > 0 && callback != null) {
                return this.callback.findPageGroup(pagegroupId);
            }
        }
        return null;
    }

    public void select() {
        if (this.callback != null) {
            this.callback.setSelected(this, true);
        }
    }

    public void deselect() {
        if (this.callback != null) {
            this.callback.setSelected(this, false);
        }
    }

    /**
     * Builds display strings for the actor's recipients, leaving out the signed-in user and
     * recipients with no id. Each one uses the first of: the recipient's display name, the owner
     * id of the matching contact, or the full name of the callback's profile. A recipient none of
     * these resolve is left out.
     */
    public List<String> getRecipients() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasActor())
            return null;
        if (!(feedEntry.getActor().getRecipientsCount() > 0))
            return null;
        List<String> recipients = new ArrayList<String>();
        String myId = this.session.getSession().getUserId();
        for (Recipient recipient : feedEntry.getActor().getRecipientsList()) {
            String userId = recipient.getUser().getId();
            if (StringUtils.isEmpty(userId))
                continue;
            if (StringUtils.isNotEmpty(myId) && myId.equals(userId))
                continue;
            if (StringUtils.isNotEmpty(userId)) {
                String email = recipient.getUser().getDisplayName();
                if (StringUtils.isNotEmpty(email)) {
                    recipients.add(email);
                    continue;
                }
                BoardTagList owner = this.session.getSession().findContact(userId);
                if (owner != null) {
                    recipients.add(owner.getContact().getOwnerId());
                    continue;
                }

                if (this.callback != null) {
                    UserProfile profile = this.callback.findUser(userId);
                    if (profile != null) {
                        recipients.add(profile.getFullName());
                    }
                }
            }
        }
        return recipients;
    }

    /**
     * Asks the callback first; if that gives nothing and the entry has an actor, builds a profile
     * from the actor's id, display name and description, attached to this item's board. With
     * neither it returns null.
     */
    public UserProfile findUser() {

        UserProfile user = null;
        if (callback != null) {
            user = callback.findUser(this);
        }
        if (feedEntry != null && feedEntry.hasActor() && user == null) {
            user = new UserProfile(this.session);
            user.setUrlBuilder(this);
            // UserProfile reads the user id from BoardInfo5.title and the display name from owner_id.
            BoardUser actor = feedEntry.getActor();
            BoardInfo5.Builder actorUser = BoardInfo5.newBuilder();
            if (actor.hasId())
                actorUser.setTitle(actor.getId());
            if (actor.hasDisplayName())
                actorUser.setOwnerId(actor.getDisplayName());
            if (actor.hasDescription())
                actorUser.setDescription(actor.getDescription());
            user.setBoardFromUser(actorUser.build(), this.getBoardId());
        }
        return user;
    }

    public BoardFeed getFeedEntry() {
        return this.feedEntry;
    }

    /**
     * True only for an entry with a positive sequence; getProgress and isFinal use this to treat
     * the entry as already stored.
     */
    public boolean isDurationSet() {
        if (feedEntry == null)
            return false;
        if (!feedEntry.hasSequence())
            return false;
        if (feedEntry.getSequence() > 0)
            return true;
        return false;
    }

    /**
     * Applies to the page feed types and email receive. The first embedded page is built locally
     * when it has content; otherwise the callback's cached page with the same sequence and
     * revision is used.
     */
    public PageItem getFirstPage() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (feedEntry.getBoard().getPagesCount() == 0)
            return null;
        if (getType() == BinderTypes.FeedType.FEED_PAGES_CREATE || getType() == BinderTypes.FeedType
                .FEED_PAGES_CREATE_WITH_ANNOTATION || getType() == BinderTypes.FeedType
                .FEED_PAGES_ANNOTATION || getType() == BinderTypes.FeedType.FEED_PAGES_UPDATE ||
                getType() == BinderTypes.FeedType.FEED_PAGES_COMMENT || getType() == BinderTypes.FeedType
                .FEED_EMAIL_RECEIVE) {
            Page pageEntry = feedEntry.getBoard().getPages(0);
            if (pageEntry != null && pageEntry.hasContent()) {
                PageItem page = new PageItem(this.session);
                page.setCache((FeedParent) this);
                page.setPageWithBoardId(pageEntry, this.getBoardId());
                return page;
            } else {
                if (callback != null) {
                    return callback.findPage(pageEntry.getSequence(), pageEntry.getRevision());
                }
            }
        }
        return null;
    }

    /**
     * Same feed types as getFirstPage, but the first embedded page is always built locally with no
     * content check and no callback lookup.
     */
    public PageItem getFirstPageOrNull() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (feedEntry.getBoard().getPagesCount() == 0)
            return null;
        if (getType() == BinderTypes.FeedType.FEED_PAGES_CREATE || getType() == BinderTypes.FeedType
                .FEED_PAGES_CREATE_WITH_ANNOTATION || getType() == BinderTypes.FeedType
                .FEED_PAGES_ANNOTATION || getType() == BinderTypes.FeedType.FEED_PAGES_UPDATE ||
                getType() == BinderTypes.FeedType.FEED_PAGES_COMMENT || getType() == BinderTypes.FeedType
                .FEED_EMAIL_RECEIVE) {
            Page pageEntry = feedEntry.getBoard().getPages(0);
            if (pageEntry != null) {
                PageItem page = new PageItem(this.session);
                page.setCache((FeedParent) this);
                page.setPageWithBoardId(pageEntry, this.getBoardId());
                return page;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Only board-comment entries have a comment. The first embedded comment is built locally when
     * it has rich text or a title; otherwise it is fetched from the callback by sequence and
     * revision.
     */
    public PageComment getComment() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (getType() == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
            Annotation2 commentEntry = (feedEntry.getBoard().getCommentsCount() > 0) ? feedEntry.getBoard().getComments(0)
                    : null;
            if (commentEntry != null && (commentEntry.hasRichText() || commentEntry.hasTitle())) {
                PageComment comment = new PageComment(this.session);
                // The comment gets this item in both roles it is bound to.
                comment.bind(this, this);
                comment.setSource(commentEntry, this.getBoardId(), 0);
                return comment;
            } else {
                if (callback != null && commentEntry != null) {
                    return callback.findComment(commentEntry.getSequence(), commentEntry.getRevision());
                }
            }
        }
        return null;
    }

    public PageComment getPendingComment() {
        if (callback != null) {
            return callback.getPendingComment(this);
        }
        return null;
    }

    public int getUnreadCount() {
        if (callback != null) {
            return callback.getUnreadCount(this);
        }
        return 0;
    }

    /**
     * Resolves the board's first member. A member with a user entry is looked up by user id, and
     * one without is asked of the callback as the first member. A found profile gets the member
     * data merged in, otherwise a new profile is built from the member record.
     */
    public UserProfile getFirstItem() {

        if (feedEntry != null && feedEntry.getBoard() != null) {
            if (feedEntry.getBoard().getMembersCount() > 0) {
                BoardMemberInfo2 item = feedEntry.getBoard().getMembers(0);
                UserProfile user = null;
                if (item.hasUser()) {
                    String userId = item.getUser().getId();
                    if (callback != null) {
                        user = callback.findUser(userId);
                    }
                } else {
                    if (callback != null) {
                        user = callback.getFirstMember(this);
                    }
                }
                if (user == null) {
                    user = new UserProfile(this.session);
                    user.setUrlBuilder(this);
                    user.setBoard(item, this.getBoardId());
                } else if (item != null) {
                    user.mergeBoard(item);
                }
                return user;
            }
        }
        return null;
    }

    /**
     * Resolves every board member in order with the same found-or-built rule as getFirstItem,
     * except that members without a user entry are matched by timestamp. An entry with no members
     * gives an empty list.
     */
    public List<UserProfile> getItems() {
        if (feedEntry != null && feedEntry.getBoard() != null) {

            List<UserProfile> items = new ArrayList<UserProfile>();
            if (feedEntry.getBoard().getMembersCount() > 0) {
                for (BoardMemberInfo2 info : feedEntry.getBoard().getMembersList()) {
                    UserProfile user = null;
                    if (info.hasUser()) {
                        String userId = info.getUser().getId();
                        if (callback != null) {
                            user = callback.findUser(userId);
                        }
                    } else {
                        if (callback != null) {
                            // Members without a user entry are resolved by their member sequence
                            // (the record's timestamp, which UserProfile uses as the member id)
                            // instead of a user id.
                            user = callback.findMember(this, info.getTimestamp());
                        }
                    }
                    if (user == null) {
                        user = new UserProfile(this.session);
                        user.setUrlBuilder(this);
                        user.setBoard(info, this.getBoardId());
                    } else {
                        if (info != null) {
                            user.mergeBoard(info);
                        }
                    }
                    if (user != null) {
                        items.add(user);
                    }
                }
            }
            return items;
        }
        return null;
    }

    public boolean isEmailReceive() {

        BinderTypes.FeedType type = getType();
        if (type != null && type == BinderTypes.FeedType.FEED_EMAIL_RECEIVE) {
            return true;
        }
        return false;
    }

    /**
     * The email fields come from the resource found by getResourceOf and are null for any other
     * feed type or when no resource resolves.
     */
    public String getEmailFrom() {
        if (isEmailReceive()) {
            BoardPage email = getResourceOf();
            if (email != null) {
                return email.getEmailFrom();
            }
        }
        return null;
    }

    public String getEmailId() {
        if (isEmailReceive()) {
            BoardPage email = getResourceOf();
            if (email != null) {
                return email.getEmailId();
            }
        }
        return null;
    }

    public String getFolderIdOfEmail() {
        if (isEmailReceive()) {
            BoardPage email = getResourceOf();
            if (email != null) {
                return email.getEmailFolderId();
            }
        }
        return null;
    }

    /**
     * Complete when the flag is set, or when the first page exists and its page id is 0.
     */
    public boolean isComplete() {
        if (this.complete) {
            return true;
        }
        PageItem page = getFirstPage();
        if (page != null && page.getPageId() == 0) {
            return true;
        }
        return false;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Expected as a percentage on the same 0 to 100 scale as transferProgress.
     */
    public void setProcessProgress(double progress) {
        this.processProgress = progress;
    }


    public double getProgress() {
        // overall progress is the mean of transfer and processing progress, at least 10
        if (isDurationSet()) {
            // These assignments change the stored fields, so once the entry has a positive
            // sequence later calls keep transfer at 100 and processing at 100 when there is no
            // resource or it is settled.
            if (!hasResource()) {
                processProgress = 100;
            } else {
                if (isSettled()) {
                    processProgress = 100;
                }
            }
            if (transferProgress < 100) {
                transferProgress = 100;
            }
        }
        // Example: transfer 100 and processing 10 give 55; a new item with both at 0 averages 0
        // and is reported as 10; a settled stored entry gives 100.
        double progress = (transferProgress + processProgress) / 2.0;
        progress = progress < 10 ? 10 : progress;
        return progress;
    }

    /**
     * False when there is no resource; otherwise true only for the convert-failed status.
     */
    private boolean isConvertFailed() {
        if (hasResource() == false) {
            return false;
        }
        return getResourceOf().getStatus() == BoardResourceStatus
                .BOARD_RESOURCE_STATUS_CONVERT_FAILED;
    }

    /**
     * Counts as converted when there is no resource, so isSettled is always true for entries
     * without one.
     */
    private boolean isConverted() {
        if (hasResource() == false) {
            return true;
        }
        return getResourceOf().getStatus() == BoardResourceStatus
                .BOARD_RESOURCE_STATUS_CONVERTED;
    }

    /**
     * A name containing ".zip" anywhere, in any case (for example "Slides.ZIP" or "a.zip.pdf"),
     * counts as unconvertible whatever its status.
     */
    private boolean isUnconvertible() {
        if (!hasResource()) {
            return true;
        }

        if (getResourceOf().getName().toLowerCase().indexOf(".zip") != -1 ) {
            return true;
        }
        return getResourceOf().getStatus() ==
                BoardResourceStatus.BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED;
    }

    /**
     * Settled means conversion has ended one way or another: failed, converted, unconvertible or
     * no resource at all.
     */
    private boolean isSettled() {
        return isConvertFailed() || isConverted() || isUnconvertible();
    }

    /**
     * With a resource this is isSettled. Without one isInProgress is !isComplete(), so the result
     * is just isComplete().
     */
    public boolean isFinal() {
        if (hasResource()) {
            return isSettled();
        }
        return !isInProgress();
    }

    /**
     * With a resource, the four statuses listed (queued, converting, converted, convert failed)
     * count as in progress; any other status does not.
     */
    private boolean isInProgress() {
        if (!hasResource()) {
            return !isComplete();
        }

        BoardResourceStatus status = getResourceOf().getStatus();
        return status == BoardResourceStatus.BOARD_RESOURCE_STATUS_QUEUED ||
                status == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING ||
                status == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED ||
                status == BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED;
    }

    /**
     * When the transfer reaches 100 before processing has started, processing is moved to 10, so
     * getProgress reports (100 + 10) / 2 = 55 instead of 50.
     */
    public void setTransferProgress(double progress) {
        this.transferProgress = progress;
        if (progress >= 100f && processProgress <= 0) {
            processProgress = 10;
        }
    }


    /**
     * Only to-do feed types with at least one embedded to-do give a result. The callback's cached
     * to-do is updated in place with the embedded data; otherwise a new item is built for the
     * board and bound to this item.
     */
    public BoardItem getTodo() {
        if (feedEntry == null)
            return null;
        if (!feedEntry.hasBoard())
            return null;
        if (feedEntry.getBoard().getTodosCount() < 1)
            return null;

        if (isTodoEvent() == true) {
            BoardEntry item = feedEntry.getBoard().getTodos(0);

            BoardItem todo = null;
            if (this.callback != null) {
                // A to-do entry keeps its sequence in start_time (BoardItem.getParentId).
                todo = callback.findTodo(item.getStartTime(), item.getVersion());
            }
            if (todo != null) {
                todo.replace(item);
            } else {
                todo = new BoardItem(this.session);
                todo.init(this, this, feedEntry.getBoard().getId());
                todo.setEntry(item);
            }
            return todo;

        }
        return null;
    }

    /**
     * Covers the to-do event types only; getType never returns null, so every other type,
     * including FEED_INVALID, gives false.
     */
    public boolean isTodoEvent() {
        BinderTypes.FeedType type = getType();
        if (null == type) {
            return false;
        }
        if (type == BinderTypes.FeedType.FEED_TODO_CREATE || type == BinderTypes.FeedType
                .FEED_TODO_CREATE_WITH_RESOURCE || type == BinderTypes.FeedType.FEED_TODO_UPDATE
                || type == BinderTypes.FeedType.FEED_TODO_DELETE || type == BinderTypes.FeedType
                .FEED_TODO_ASSIGN || type == BinderTypes.FeedType.FEED_TODO_COMMENT || type ==
                BinderTypes.FeedType.FEED_TODO_ATTACHMENT || type == BinderTypes.FeedType
                .FEED_TODO_DUE_DATE || type == BinderTypes.FeedType.FEED_TODO_COMPLETE || type ==
                BinderTypes.FeedType.FEED_TODO_REOPEN || type == BinderTypes.FeedType
                .FEED_TODO_DUE_DATE_ARRIVE) {
            return true;
        }
        return false;
    }

    public PageComment getLastComment() {
        if (callback != null) {
            return callback.getLastComment(this);
        }
        return null;
    }

    /**
     * True for the four folder event types: create, delete, recycle and rename.
     */
    public boolean isFolderEvent() {
        BinderTypes.FeedType type = getType();
        if (type == null) {
            return false;
        }
        if (type == BinderTypes.FeedType.FEED_FOLDER_CREATE || type == BinderTypes.FeedType
                .FEED_FOLDER_DELETE || type == BinderTypes.FeedType.FEED_FOLDER_RECYCLE || type ==
                BinderTypes.FeedType.FEED_FOLDER_RENAME) {
            return true;
        }
        return false;
    }

    /**
     * Gives the id of a folder entry linked to this feed. The loop keeps the last top-level entry,
     * not the first, and the nested search below runs only when there are none.
     */
    public String getFolderId() {

        if (feedEntry == null || feedEntry.getBoard() == null)
            return null;
        Board boardEntry = feedEntry.getBoard();
        FolderEntry foremostFolderEntry = null;
        for (FolderEntry folderEntry : boardEntry.getFolderEntriesList()) {
            foremostFolderEntry = folderEntry;
        }
        if (foremostFolderEntry == null) {
            boolean found = false;
            if (boardEntry.getFoldersList().size() > 0) {
                // The first folder with direct entries gives its first entry and ends the search.
                // A folder without entries sets the candidate from findFirstFolder, and a later
                // folder can overwrite it. Example: folders A (no entries, child B with entry b1)
                // then C (entry c1) give c1, not b1.
                for (Folder folder : boardEntry.getFoldersList()) {

                    for (FolderEntry folderEntry : folder.getEntriesList()) {//the level 2
                        foremostFolderEntry = folderEntry;
                        found = true;
                        break;
                    }
                    if (found) {
                        break;
                    }
                    foremostFolderEntry = findFirstFolder(folder);//go next level
                }

            }
        }

        if (foremostFolderEntry != null) {
            return foremostFolderEntry.getId();
        }
        return null;
    }

    /**
     * Looks only at the first child folder: it returns that child's first entry if it has one,
     * otherwise goes down into that child. Later siblings are never checked, and a folder with no
     * children gives null.
     */
    private FolderEntry findFirstFolder(Folder folder) {

        if (folder == null) {
            return null;
        }
        for (Folder i : folder.getFoldersList()) {
            for (FolderEntry info : i.getEntriesList()) {
                return info;
            }
            return findFirstFolder(i);
        }
        return null;
    }

    /**
     * Returns the deepest-listed folder name for folder events, which is the last name in the
     * order built by getPathNames.
     */
    public String getLastPath() {
        if (!isFolderEvent()) {
            return null;
        }
        List<String> list = getPathNames();
        if (list != null && list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Lists folder names depth-first in pre-order, so a top folder A with child B that has child C
     * gives [A, B, C]. Each name is the callback's folder label when it is non-empty, otherwise
     * the name in the proto.
     */
    public List<String> getPathNames() {
        if (feedEntry == null || feedEntry.getBoard() == null) {
            return null;
        }
        if (feedEntry.getBoard().getFoldersCount() == 0) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        Board boardEntry = feedEntry.getBoard();

        BoardNode node;
        String name = null;
        for (Folder i : boardEntry.getFoldersList()) {
            node = null;
            name = null;
            if (callback != null) {
                node = callback.findFolder(i.getSequence());
            }
            if (node != null) {
                name = node.getLabel();
            }
            if (StringUtils.isNotEmpty(name)) {
                list.add(name);
            } else {
                list.add(i.getName());
            }
            // Second-level folders are handled here, and collectPathNames adds everything beneath
            // each of them in the same order.
            for (Folder c : i.getFoldersList()) {

                name = null;
                if (callback != null) {
                    node = callback.findFolder(c.getSequence());
                }
                if (node != null) {
                    name = node.getLabel();
                }
                if (StringUtils.isNotEmpty(name)) {
                    list.add(name);
                } else {
                    list.add(c.getName());
                }
                collectPathNames(c, c, list);
            }
        }
        return list;
    }

    /**
     * Recursive pre-order walk that adds each child folder's name (callback label first, proto
     * name otherwise) before going down into it. A null list skips adding names but the walk still
     * runs.
     */
    private void collectPathNames(Folder folder, Folder node,
                                  List<String> names) {

        if (folder == null) {
            return;
        }
        BoardNode levelNode;
        String name;
        for (Folder c : folder.getFoldersList()) {
            if (names != null) {
                name = null;
                levelNode = null;
                if (callback != null) {
                    levelNode = callback.findFolder(c.getSequence());
                }
                if (levelNode != null) {
                    name = levelNode.getLabel();
                }
                if (StringUtils.isNotEmpty(name)) {
                    names.add(name);
                } else {
                    names.add(c.getName());
                }
            }
            collectPathNames(c, c, names);
        }
    }

    /**
     * Reports the page type of the first page from getPages, or null when the board has no pages
     * or no board is embedded.
     */
    public BinderTypes.PageType getPageSource() {
        List<PageItem> items = getPages();
        if (items != null && items.size() >= 1) {
            PageItem i = items.get(0);
            if (i == null) {
                return null;
            }
            return i.getPageType();

        }
        return null;
    }
}
