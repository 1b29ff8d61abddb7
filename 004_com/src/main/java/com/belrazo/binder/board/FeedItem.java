package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.board.BoardTypes.FeedType;
import com.belrazo.binder.board.BoardTypes.PageType;
import com.belrazo.binder.download.ProgressListener;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.Asset;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.FeedEnvelope;
import com.belrazo.proto.Protocol.FeedItemMessage;
import com.belrazo.proto.Protocol.MemberMessage;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PageItemMode;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.TodoUpdate;
import com.belrazo.proto.Protocol.UserType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements UrlResolver and PageContext so the child objects it creates can build URLs and look
 * up related items through it, and ProgressListener so downloads started with it as listener
 * report back here.
 */
public class FeedItem implements UrlResolver, PageContext, ProgressListener {

    private static final Logger2 LOG = Logger2.getLogger(FeedItem.class);

    /**
     * Client used to construct child objects and to reach the presence manager that builds every
     * URL.
     */
    private BinderClient context = null;
    /**
     * Opaque payload for callers; no method in this class reads it.
     */
    private Object data = null;
    /**
     * The wrapped envelope; null until setFeedItem, and every getter checks it before use except
     * hasComments.
     */
    private FeedEnvelope feedItem = null;
    private FeedProvider provider = null;
    /**
     * Passed unchanged as the extra argument when building the service image and board picture
     * URLs.
     */
    private Object extra = null;

    private String label = null;
    /**
     * Returned by resolveUrl when the linked item has no file name.
     */
    private String fallbackName;

    public double getProgress() {
        return progress;
    }

    /**
     * Stored exactly as given by setProgress; onProgress does not write it, even for a FeedItem
     * target.
     */
    private double progress = 0;
    public void setProgress(double progress) {
        this.progress =progress;
    }

    /**
     * Create a FeedItem instance with the specified BinderClient
     *
     * @param instance
     */
    public FeedItem(BinderClient instance) {
        context = instance;
    }

    public void setProvider(FeedProvider provider) {
        this.provider = provider;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Initialize this FeedItem with the specified feed envelope
     *
     * @param req FeedEnvelope
     */
    public void setFeedItem(FeedEnvelope req) {
        feedItem = req;
    }

    /**
     * Maps the protocol enum to BoardTypes.FeedType by constant name, so valueOf throws
     * IllegalArgumentException if a name has no matching constant. FEED_INVALID covers a missing
     * envelope or missing type.
     */
    public FeedType getFeedType() {
        if (null != feedItem && feedItem.hasType()) {
            return FeedType.valueOf(feedItem.getType().name());
        }
        return FeedType.FEED_INVALID;
    }

    /**
     * Envelope sequence number, or 0 when absent.
     */
    public long getId() {
        if (null != feedItem && feedItem.hasSequence()) {
            return feedItem.getSequence();
        }
        return 0;

    }

    /**
     * An empty actor user id is treated the same as a missing one and yields null.
     */
    public String getUserName() {
        if (null != feedItem && feedItem.hasActor()) {
            if (!StringUtils.isEmpty(feedItem.getActor().getUserId())) {
                return feedItem.getActor().getUserId();
            }
        }
        return null;
    }

    /**
     * Prefers a non-empty name on the envelope actor; otherwise uses the provider's member record
     * for this feed via getMember. The next three getters follow the same actor-then-member order.
     */
    public String getDisplayName() {
        if (null != feedItem && feedItem.hasActor()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.hasName()&& !StringUtils.isEmpty(cinfo.getName())){
                return cinfo.getName();
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getName();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the member's title when the actor title is missing or empty.
     */
    public String getSubtitle() {
        if (null != feedItem && feedItem.hasActor()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.hasTitle() && !StringUtils.isEmpty(cinfo.getTitle())) {
                return cinfo.getTitle();
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the member's email when the actor email is missing or empty.
     */
    public String getEmail() {
        if (null != feedItem && feedItem.hasActor()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.hasEmail() && !StringUtils.isEmpty(cinfo.getEmail())) {
                return cinfo.getEmail();
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getEmail();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the member's picture URL, not a URI, when the actor avatar is missing or
     * empty.
     */
    public String getAvatarUrl() {
        if (null != feedItem && feedItem.hasActor()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.hasAvatarUrl() && !StringUtils.isEmpty(cinfo.getAvatarUrl())) {
                return cinfo.getAvatarUrl();
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getPictureUrl();
                }
            }
        }
        return null;
    }

    /**
     * Only service-type actors with a non-empty name get a URI, built from the path
     * /images/service/<encoded name>.png; every other case returns null, as does a URI syntax
     * error.
     */
    public URI getServiceImageUri() {
        URI imageUri = null;
        if (null != feedItem && feedItem.hasActor()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.getType()  == UserType.USER_TYPE_SERVICE) {
                String userName = cinfo.getName();
                if (! StringUtils.isEmpty(userName)) {
                    String url = "";
                    String encodeUser = userName;
                    try {
                        // Form encoding turns spaces into plus signs, so the name Build Bot
                        // becomes Build+Bot in the path. If UTF-8 were reported unsupported, the
                        // raw name would be used unchanged.
                        encodeUser = URLEncoder.encode(userName, "utf-8");
                    } catch (UnsupportedEncodingException ex) {
                        LOG.error(ex.toString());
                    }
                    // The raw, unencoded name is passed as the file name; only the path carries
                    // the encoded form.
                    url = buildUrl(userName, "/images/service/" + encodeUser + ".png", extra);
                    if (null != url && url.length() > 0) {
                        if (url.length() > 0) {
                            try {
                                imageUri = new URI(url);
                            } catch (URISyntaxException ex) {
                                LOG.error(ex.getMessage(), ex);
                                return null;
                            }
                        }
                    }
                }
            }
        }
        return imageUri;
    }

    /**
     * Builds the actor's picture URI for this board. Service actors reuse the service image;
     * actors with any picture id get a board-scoped asset URL; others fall back to the member's
     * own picture URI. Requires both an actor and a board on the envelope.
     */
    public URI getBoardUri() {
        URI boardUri = null;
        if (null != feedItem && feedItem.hasActor() && feedItem.hasBoard()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.getType() == UserType.USER_TYPE_SERVICE) {
                return getServiceImageUri();
            } else if (cinfo.hasPicture() || cinfo.hasPicture2x() || cinfo.hasPicture4x()) {
                // Chooses the first non-zero id among picture, picture2x and picture4x; for
                // example 0, 12 and 15 yield 12.
                long aid = feedItem.getActor().getPicture();
                long mid = feedItem.getActor().getPicture2x();
                long xid = feedItem.getActor().getPicture4x();

                if (0 == aid) {
                    aid = mid;
                }
                if (0 == aid) {
                    aid = xid;
                }
                // The id is matched against the actor's own resource list; no match leaves the
                // result null.
                Asset asset = SyncMerger.findBySequence(feedItem.getActor().getResourcesList(), aid);
                String fileName = null;
                if (null != asset) {
                    fileName = asset.getName();
                    if ((null == fileName || 0 == fileName.length())
                            && feedItem.hasActor()) {
                        // An unnamed asset gets a name from the actor id and envelope count, e.g.
                        // user u1 with count 3 gives u1_3.
                        fileName = feedItem.getActor().getUserId() + "_" + feedItem.getCount();
                    }
                    String url = "";

                    if (null != provider) {
                        // The user segment of the path comes from the provider's member record
                        // rather than the actor, so no provider or no member means a null result.
                        // Example path: /board/b1/user/u1/42 for board b1 and asset sequence 42.
                        BoardMember boardMember = provider.getMember(this);
                        if (null != boardMember) {
                            url = buildUrl(fileName, "/board/" + feedItem.getBoard().getId() +
                                    "/user/" + boardMember.getUserId() + "/" + asset
                                    .getSequence(), extra);
                            if (null != url && url.length() > 0) {
                                if (url.length() > 0) {
                                    try {
                                        boardUri = new URI(url);
                                    } catch (URISyntaxException ex) {
                                        LOG.error(ex.getMessage(), ex);
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getPictureUri();
                }
            }
        }
        return boardUri;
    }

    /**
     * Same flow as getBoardUri, except the final fallback is the member's large picture URI.
     */
    public URI getBoardLinkUri() {
        URI boardUri = null;
        if (null != feedItem && feedItem.hasActor() && feedItem.hasBoard()) {
            ClientInfo cinfo = feedItem.getActor();
            if (cinfo.getType() == UserType.USER_TYPE_SERVICE) {
                return getServiceImageUri();
            } else if (cinfo.hasPicture() || cinfo.hasPicture2x() || cinfo.hasPicture4x()) {
                long aid = feedItem.getActor().getPicture();
                long mid = feedItem.getActor().getPicture2x();
                long xid = feedItem.getActor().getPicture4x();

                // After these two steps mid holds picture2x, else picture4x, else picture; the
                // lookup below prefers picture, so the effective order matches getBoardUri. For
                // example 0, 7 and 9 look up 7, and 0, 0 and 9 look up 9.
                if (0 == mid) {
                    mid = xid;
                }
                if (0 == mid) {
                    mid = aid;
                }
                Asset asset = SyncMerger.findBySequence(feedItem.getActor().getResourcesList(), 0 != aid ? aid : mid);
                String fileName = null;
                if (null != asset) {
                    fileName = asset.getName();
                    if ((null == fileName || 0 == fileName.length())
                            && feedItem.hasActor()) {
                        fileName = feedItem.getActor().getUserId() + "_" + feedItem.getCount();
                    }
                    String url = "";

                    if (null != provider) {
                        BoardMember boardMember = provider.getMember(this);
                        if (null != boardMember) {
                            url = buildUrl(fileName, "/board/" + feedItem.getBoard().getId() +
                                    "/user/" + boardMember.getUserId() + "/" + asset
                                    .getSequence(), extra);
                            if (null != url && url.length() > 0) {
                                if (url.length() > 0) {
                                    try {
                                        boardUri = new URI(url);
                                    } catch (URISyntaxException ex) {
                                        LOG.error(ex.getMessage(), ex);
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                BoardMember user = getMember();
                if (null != user) {
                    return user.getLargePictureUri();
                }
            }
        }
        return boardUri;
    }

    /**
     * The provider's board is preferred over the envelope's; when a provider exists but returns
     * null, the result is null rather than the envelope board.
     */
    public BoardItem createBoardItem() {
        if (null != feedItem && feedItem.hasBoard()) {
            RequestMessage board = null;
            if (null != provider) {
                board = provider.getBoard(this);
            } else {
                board = feedItem.getBoard();
            }
            if (null == board) {
                return null;
            }
            BoardItem bi = new BoardItem(context);
            bi.setOwner(this);
            bi.setBoard(board);
            return bi;
        }
        return null;
    }

    /**
     * A non-empty id from the envelope board wins; otherwise the provider's board id is used, even
     * when the envelope has no board.
     */
    public String getBoardId() {
        if (null != feedItem && feedItem.hasBoard() && !StringUtils.isEmpty(feedItem.getBoard().getId())) {
            return feedItem.getBoard().getId();
        } else if (null != provider) {
            return provider.getBoardId();
        }
        return null;
    }

    /**
     * The envelope board is used directly when it carries a name; only a nameless board triggers
     * the provider lookup, which may return null.
     */
    public String getBoardTitle() {
        if (null != feedItem && feedItem.hasBoard()) {
            RequestMessage board = null;
            if (feedItem.getBoard().hasName()) {
                board = feedItem.getBoard();
            } else {
                if (null != provider) {
                    board = provider.getBoard(this);
                } else {
                    board = feedItem.getBoard();
                }
            }
            if (null == board) {
                return null;
            }

            return board.getName();
        }
        return null;
    }

    /**
     * Each page reference prefers the provider's cached Page for the same sequence and revision;
     * otherwise a new Page is built from the reference with this item as its resolver. A board
     * with no pages gives an empty list, and no board gives null.
     */
    public List<Page> getPages() {
        if (null != feedItem && feedItem.hasBoard()) {
            RequestMessage board = feedItem.getBoard();
            List<Page> pages = new ArrayList<Page>();
            for (AssigneeMessage message : board.getPagesList()) {
                Page page = null;
                if (null != provider) {
                    page = provider.findPage(message.getSequence(), message.getRevision());
                }
                if (null == page) {
                    page = new Page(context);
                    page.setResolver((UrlResolver) this);
                    page.setPage(message, board.getId());
                }
                pages.add(page);
            }
            return pages;
        }
        return null;
    }

    /**
     * Passes this item as the progress listener, so downloads started through this overload report
     * to onProgress, onComplete and onCancel here.
     */
    @Override
    public String buildUrl(String fileName, String path, Object extra) {
        return context.getPresenceManager()
                .buildUrl(fileName, path, this, extra);
    }

    /**
     * Matches only the envelope actor's user id, returning the provider's member for this feed;
     * any other name, or no provider, yields null.
     */
    @Override
    public BoardMember findMemberByName(String name) {
        if (null == feedItem) {
            return null;
        }
        if (feedItem.hasActor() && feedItem.getActor().getUserId().equals(name)) {
            if (null != provider) {
                return provider.getMember(this);
            }
        }
        return null;
    }

    @Override
    public BoardMember findMemberById(long id) {
        return null;
    }

    /**
     * Searches only the items embedded in the envelope board, by sequence.
     */
    @Override
    public FeedItemMessage findFeedItemById(long jobId) {
        if (null == feedItem || !feedItem.hasBoard() ||
                feedItem.getBoard().getItemsCount() <= 0) {
            return null;
        }

        return SyncMerger.findBySequence(feedItem.getBoard().getItemsList(), jobId);
    }

    @Override
    public FeedItemMessage findFeedItemByKey(String keyId) {
        return null;
    }

    /**
     * Dispatches on the target type. Page, comment and attachment targets get a fraction of count
     * over max, e.g. 512 of 2048 gives 0.25; a max of 0 produces a non-finite double rather than
     * an exception. Page and comment progress is reported to the provider as this feed's progress,
     * attachments through their own callback, and a FeedItem target is forwarded as itself.
     */
    @Override
    public void onProgress(Object target, String key, long count, long max) {
        if (target instanceof FeedItem) {
            FeedItem item = (FeedItem) target;
            if (null != provider) {
                provider.onFeedProgress(item, count, max);
            }
        } else if (target instanceof Page) {
            Page item = (Page) target;
            item.setProgress(count * 1.0 / max);
            if (null != provider) {
                provider.onFeedProgress(this, count, max);
            }
        } else if (target instanceof Comment) {
            Comment item = (Comment) target;
            item.setProgress(count * 1.0 / max);
            if (null != provider) {
                provider.onFeedProgress(this, count, max);
            }
        } else if (target instanceof Attachment) {
            Attachment item = (Attachment) target;
            item.setProgress(count * 1.0 / max);
            if (null != provider) {
                provider.onAttachmentProgress(item, count, max);
            }
        }
    }

    /**
     * Only attachment completions are handled: the download state is cleared before the provider
     * is told; other targets are ignored.
     */
    @Override
    public void onComplete(Object target, String key) {
        if (target instanceof Attachment) {
            Attachment item = (Attachment) target;
            item.clearDownload();
            if (null != provider) {
                provider.onAttachmentComplete(item);
            }
        }
    }

    /**
     * Without a provider nothing happens, including the page, comment or attachment cancel
     * handling below.
     */
    @Override
    public void onCancel(Object target, String key, String reason) {
        if (null == provider) {
            return;
        }

        if (target instanceof FeedItem) {
            provider.onFeedCancelled((FeedItem) target);
        } else if (target instanceof Page) {
            ((Page) target).onDownloadCancelled();
            provider.onFeedCancelled(this);
        } else if (target instanceof Comment) {
            ((Comment) target).onDownloadCancelled();
            provider.onFeedCancelled(this);
        } else if (target instanceof Attachment) {
            Attachment item = (Attachment) target;
            item.clearDownload();
            if (null != provider) {
                provider.onAttachmentCancelled(item);
            }
        }
    }

    /**
     * Uses the page's sequence as its number; a null page gives 0.
     */
    @Override
    public long getPageNumber(Page page) {
        if (null == page) {
            return 0;
        }
        return page.getSequence();
    }

    @Override
    public void onEvent(Object target, String data, String pno,
                        PageCallback pageCb, DownloadCallback thumbCb) {

    }

    /**
     * Only page-create and email-receive feeds have a first page item. An embedded first item with
     * sequence 0 is returned as it is; a non-zero sequence is resolved through
     * provider.findFeedItem, and without a provider the result is null.
     */
    public FeedItemMessage getFirstPageItem() {
        if (null != feedItem && feedItem.hasBoard()) {
            FeedType feedType = getFeedType();
            if (feedType == FeedType.FEED_PAGES_CREATE || feedType == FeedType.FEED_EMAIL_RECEIVE) {
                FeedItemMessage fim = null;
                if (feedItem.getBoard().getItemsCount() > 0) {
                    fim = feedItem.getBoard().getItems(0);
                }
                if (null == fim || fim.getSequence() != 0) {
                    if (null != provider && null != fim) {
                        return provider.findFeedItem(fim.getSequence());
                    }
                    return null;
                } else {
                    return fim;
                }
            }
        }
        return null;
    }

    /**
     * True only when a first page item exists and has a non-empty file name.
     */
    public boolean hasPendingPage() {
        FeedItemMessage fim = getFirstPageItem();
        if (null != fim && (null == fim || !StringUtils.isEmpty(fim.getFileName()))) {
            return true;
        }
        return false;
    }

    /**
     * The getters down to getPageItemId all read getFirstPageItem and return null or 0 when it
     * finds nothing.
     */
    public PageItemMode getPageItemMode() {
        FeedItemMessage fim = getFirstPageItem();
        if (null != fim) {
            return fim.getMode();
        }
        return null;
    }

    /**
     * The index is narrowed to int by a cast, so values beyond the int range wrap.
     */
    public int getPageIndex() {
        FeedItemMessage fim = getFirstPageItem();
        if (null != fim) {
            return (int)fim.getIndex();
        }
        return 0;
    }

    /**
     * The envelope count also drives hasComments and the fallback asset name in the picture URI
     * methods.
     */
    public long getUnreadCount() {
        if (null != feedItem && feedItem.hasCount()) {
            return feedItem.getCount();
        }
        return 0;
    }

    public String getPageName() {
        FeedItemMessage fim = getFirstPageItem();
        if (null != fim) {
            return fim.getName();
        }
        return null;
    }

    public long getPageItemId() {
        FeedItemMessage fim = getFirstPageItem();
        if (null != fim) {
            return fim.getSequence();
        }
        return 0;
    }

    /**
     * Needs a first page item with a file name, a positive item id and a provider; any miss gives
     * false.
     */
    public boolean isPageAnnotated() {
        if (!hasPendingPage()) {
            return false;
        }
        long pageItemId = getPageItemId();
        if (pageItemId > 0) {
            if (null != provider) {
                return provider.isAnnotated(pageItemId);
            }
        }
        return false;
    }

    /**
     * Linked items come only from the provider.
     */
    public FeedItemMessage getLinkedItem() {
        if (null != provider) {
            return provider.getLinkedItem(this);
        }

        return null;
    }

    /**
     * Wraps the linked item in an Attachment owned by this item, scoped to the board id from
     * getBoardId.
     */
    public Attachment createAnnotationItem() {
        FeedItemMessage linkedItem = getLinkedItem();
        if (null != linkedItem) {
            Attachment item = new Attachment(context);
            item.setOwner(this);
            item.setItem(linkedItem, getBoardId());
            return item;
        }
        return null;
    }

    /**
     * Builds the download URL of the linked item. When the first page item has a file name the
     * path is /board/<id>/<linked sequence>; otherwise the first page decides, and an image page
     * adds its sequence, e.g. board b1, page 4 and linked item 9 give /board/b1/4/9. The caller's
     * listener gets progress, and this item is passed as extra.
     */
    public String resolveUrl(ProgressListener progress) {
        FeedItemMessage fim = getLinkedItem();
        if (null == fim) {
            return null;
        }

        if (StringUtils.isEmpty(fim.getFileName())) {
            return fallbackName;
        }

        String pathStr = null;
        FeedItemMessage firstItem = getFirstPageItem();
        if (null != firstItem &&
                (null == firstItem || !StringUtils.isEmpty(firstItem.getFileName()))) {
            pathStr = "/board/" + getBoardId() + "/" + fim.getSequence();
        } else {
            Page page = getFirstPage();
            if (null == page) {
                return null;
            }
            if (page.getPageType() == PageType.PAGE_TYPE_IMAGE) {
                pathStr = "/board/" + getBoardId() + "/" + page.getSequence()
                        + "/" + fim.getSequence();
            } else {
                pathStr = "/board/" + getBoardId() + "/" + fim.getSequence();
            }
        }

        return buildUrl(fim.getFileName(), pathStr, progress, this);
    }

    /**
     * Pinning and unpinning are no-ops without a provider.
     */
    public void pin() {
        if (null != provider) {
            provider.setPinned(this, true);
        }

    }

    public void unpin() {
        if (null != provider) {
            provider.setPinned(this, false);
        }
    }

    /**
     * Provider's member for this feed; the actor getters use it as their fallback.
     */
    public BoardMember getMember() {
        if (null != provider) {
            return provider.getMember(this);
        }

        return null;
    }

    public FeedEnvelope getRawFeedItem() {
        return feedItem;
    }

    /**
     * Expects setFeedItem to have been called, since the envelope is read directly.
     */
    public boolean hasComments() {
        if (feedItem.hasCount() && feedItem.getCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only page-related feed types with at least one page qualify. A first page reference carrying
     * details is built locally; one without details is resolved from the provider cache by
     * sequence and revision.
     */
    public Page getFirstPage() {
        if (null != feedItem && feedItem.hasBoard() &&
                feedItem.getBoard().getPagesCount() != 0) {
            FeedType feedType = getFeedType();
            if (feedType == FeedType.FEED_PAGES_CREATE
                    || feedType == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == FeedType.FEED_PAGES_ANNOTATION
                    || feedType == FeedType.FEED_PAGES_UPDATE
                    || feedType == FeedType.FEED_PAGES_COMMENT
                    || feedType == FeedType.FEED_EMAIL_RECEIVE) {
                AssigneeMessage pfim = feedItem.getBoard().getPages(0);
                if (null != pfim && pfim.hasDetails()) {
                    Page page = new Page(context);
                    page.setResolver((UrlResolver) this);
                    page.setPage(pfim, getBoardId());
                    return page;
                } else {
                    if (null != provider) {
                        return provider.findPage(pfim.getSequence(), pfim.getRevision());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getFirstPage, always builds a new Page from the first reference and never consults
     * the provider.
     */
    public Page getPageForNew() {
        if (null != feedItem && feedItem.hasBoard() && feedItem.getBoard().getPagesCount() != 0) {
            FeedType feedType = getFeedType();
            if (feedType == FeedType.FEED_PAGES_CREATE
                    || feedType == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == FeedType.FEED_PAGES_ANNOTATION
                    || feedType == FeedType.FEED_PAGES_UPDATE
                    || feedType == FeedType.FEED_PAGES_COMMENT
                    || feedType == FeedType.FEED_EMAIL_RECEIVE) {
                AssigneeMessage pfim = feedItem.getBoard().getPages(0);
                if (null == pfim) {
                    return null;
                }

                Page page = new Page(context);
                page.setResolver((UrlResolver) this);
                page.setPage(pfim, getBoardId());

                return page;
            }
        }
        return null;
    }

    /**
     * Only board-comment feeds qualify. The first embedded comment is used directly when it has
     * text or media, with index 0; otherwise the provider's cached comment with the same sequence
     * and revision is returned.
     */
    public Comment getCommentItem() {
        if (null != feedItem && feedItem.hasBoard()) {
            FeedType feedType = getFeedType();
            if (feedType == FeedType.FEED_BOARD_COMMENT) {
                CommentMessage message = null;
                if (feedItem.getBoard().getCommentsCount() > 0) {
                    message = feedItem.getBoard().getComments(0);
                }
                if (null != message && (message.hasText() || message.hasMedia())) {
                    Comment comment = new Comment(context);
                    comment.setContext(this, this);
                    comment.setComment(message, getBoardId(), 0);
                    return comment;
                }
                if (null != provider && null != message) {
                    return provider.findComment(message.getSequence(), message.getRevision());
                }
            }
        }
        return null;
    }

    /**
     * Both of these read only from the provider, giving null or 0 without one.
     */
    public Comment getLatestComment() {
        if (null != provider) {
            return provider.getLatestComment(this);
        }

        return null;
    }

    public int getItemCount() {
        if (null != provider) {
            return provider.getItemCount(this);
        }
        return 0;
    }

    /**
     * Searches the items of the envelope board's first page, not the board's own item list.
     */
    @Override
    public FeedItemMessage findLinkedFeedItem(long feedItemId) {
        if (null != feedItem && feedItem.hasBoard() && feedItem.getBoard().getPagesCount() > 0) {
            AssigneeMessage pfim = feedItem.getBoard().getPages(0);
            if (pfim.getItemsCount() == 0) {
                return null;
            }

            return SyncMerger.findBySequenceOrScan(pfim.getItemsList(),
                    feedItemId);
        }

        return null;
    }

    /**
     * Lets the caller choose which listener receives download progress.
     */
    public String buildUrl(String fileName, String path, ProgressListener progress,
                           Object extra) {
        return context.getPresenceManager()
                .buildUrl(fileName, path, progress, extra);
    }

    @Override
    public Page findPageById(long id) {
        return null;
    }

    @Override
    public BoardFile findFileById(long fileId) {
        return null;
    }

    /**
     * The first member message is built locally when it names a user or group; otherwise the
     * provider supplies the primary member. A member found either way is then updated from that
     * message, so a locally built one gets it applied twice. With no members or no result, the
     * actor's member from getMember is used.
     */
    public BoardMember getPrimaryMember() {
        if (null != feedItem && feedItem.getBoard() != null) {
            BoardMember user = null;
            MemberMessage pfim = null;
            if (feedItem.getBoard().getMembersCount() > 0) {
                pfim = feedItem.getBoard().getMembers(0);
                if (pfim.hasUser() || pfim.hasGroup()) {
                    user = new BoardMember(context);
                    user.setOwner(this);
                    user.setMember(pfim, getBoardId());
                } else {
                    if (null != provider) {
                        user = provider.getPrimaryMember(this);
                    }
                }
            }

            if (null == user) {
                user = getMember();
            } else {
                if (null != pfim) {
                    user.updateMember(pfim);
                }
            }
            return user;
        }
        return null;
    }

    /**
     * Each member message is built locally or looked up by user id through the provider;
     * unresolved entries are dropped. If none survive, the actor's member is the only entry, and
     * the list can still be empty.
     */
    public List<BoardMember> getMembers() {
        if (null != feedItem && feedItem.getBoard() != null) {
            List<BoardMember> membersList = new ArrayList<BoardMember>();
            BoardMember user = null;
            if (feedItem.getBoard().getMembersCount() > 0) {
                for (MemberMessage pfim : feedItem.getBoard().getMembersList()) {
                    user = null;
                    if (pfim.hasUser() || pfim.hasGroup()) {
                        user = new BoardMember(context);
                        user.setOwner(this);
                        user.setMember(pfim, getBoardId());
                    } else {
                        if (null != provider) {
                            user = provider.findMember(this, pfim.getUserId());
                        }
                    }
                    if (null != user) {
                        user.updateMember(pfim);
                        membersList.add(user);
                    }
                }
            }
            if (membersList.size() == 0) {
                user = getMember();
                if (null != user) {
                    membersList.add(user);
                }
            }
            return membersList;
        }
        return null;
    }

    /**
     * Email feeds are exactly the email-receive type; the three email getters below read the first
     * page item and return null for other feeds.
     */
    public boolean isEmailFeed() {
        FeedType ft = getFeedType();
        if (null != ft && ft == FeedType.FEED_EMAIL_RECEIVE) {
            return true;
        }
        return false;
    }

    public String getEmailSubject() {
        if (isEmailFeed()) {
            FeedItemMessage fim = getFirstPageItem();
            if (null != fim) {
                return fim.getSubject();
            }
        }
        return null;
    }

    public String getEmailSender() {
        if (isEmailFeed()) {
            FeedItemMessage fim = getFirstPageItem();
            if (null != fim) {
                return fim.getFrom();
            }
        }
        return null;
    }

    public String getEmailTo() {
        if (isEmailFeed()) {
            FeedItemMessage fim = getFirstPageItem();
            if (null != fim) {
                return fim.getTo();
            }
        }
        return null;
    }

    /**
     * Get a list of notes items associated to this email
     *
     * @return list of Attachment objects
     */
    public List<Attachment> getRelatedAnnotations() {
        if (null != feedItem && feedItem.hasBoard() && feedItem.getBoard().getItemsCount() >= 1) {
            if (isEmailFeed()) {
                List<Attachment> anItems = new ArrayList<Attachment>();
                FeedItemMessage firstFeedItem = feedItem.getBoard().getItems(0);
                for (FeedItemMessage fi : feedItem.getBoard().getItemsList()) {
                    if (fi.getSequence() == firstFeedItem.getSequence()) {
                        continue;
                    }
                    FeedItemMessage linkedItem = null != provider ? provider.findFeedItem(fi.getSequence()) : null;
                    if (null != linkedItem) {
                        Attachment aitem = new Attachment(context);
                        aitem.setOwner(this);
                        aitem.setItem(linkedItem, feedItem.getBoard().getId());
                        anItems.add(aitem);
                    }
                }
                return anItems;
            }
        }
        return null;
    }

    /**
     * Only email feeds with at least one item and one page qualify. Each page reference is
     * resolved through the provider by sequence with a null revision, and only pages whose id
     * equals pageId are kept.
     */
    public List<Page> findPagesById(long pageId) {
        if (null != feedItem && feedItem.hasBoard() && feedItem.getBoard().getItemsCount() >= 1 && feedItem.getBoard().getPagesCount() >= 1) {
            if (isEmailFeed()) {
                List<Page> pages = new ArrayList<Page>();
                for (AssigneeMessage page : feedItem.getBoard().getPagesList()) {
                    Page pageItem = null != provider ? provider.findPage(page.getSequence(), null) : null;
                    if (null != pageItem && pageItem.getId() == pageId) {
                        pages.add(pageItem);
                    }
                }
                return pages;
            }
        }
        return null;
    }

    public TodoItem getTodoComment() {
        if (null != feedItem && feedItem.hasBoard() &&
                feedItem.getBoard().getTodosCount() >= 1) {
            if (isTodoFeed()) {
                TodoUpdate todo = feedItem.getBoard().getTodos(0);
                TodoItem todoItem = null;
                if (null != provider) {
                    todoItem = provider.findTodo(todo.getSequence(), todo.getRevision());
                }
                if (null != todoItem) {
                    todoItem.updateTodo(todo);
                    return todoItem;
                }
                todoItem = new TodoItem(context);
                todoItem.setContext(this, this, feedItem.getBoard().getId());
                todoItem.setTodo(todo);

                return todoItem;
            }
        }
        return null;
    }

    public boolean isTodoFeed() {
        FeedType ft = getFeedType();
        if (null == ft) {
            return false;
        }
        if (ft == FeedType.FEED_TODO_CREATE
                || ft == FeedType.FEED_TODO_CREATE_WITH_RESOURCE
                || ft == FeedType.FEED_TODO_UPDATE
                || ft == FeedType.FEED_TODO_DELETE
                || ft == FeedType.FEED_TODO_ASSIGN
                || ft == FeedType.FEED_TODO_COMMENT
                || ft == FeedType.FEED_TODO_ATTACHMENT
                || ft == FeedType.FEED_TODO_DUE_DATE
                || ft == FeedType.FEED_TODO_COMPLETE
                || ft == FeedType.FEED_TODO_REOPEN
                || ft == FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
            return true;
        }
        return false;
    }

    /**
     * Comment target comes only from the provider.
     */
    public Comment getCommentTarget() {
        if (null != provider) {
            return provider.getCommentTarget(this);
        }

        return null;
    }
}
