package com.belrazo.binder.board;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.BinderLog;
import com.belrazo.binder.util.StringTools;
import com.belrazo.protocol.model.AssigneeMessage;
import com.belrazo.protocol.model.BoardMemberMessage;
import com.belrazo.protocol.model.PageKind;
import com.belrazo.protocol.model.ReferenceMessage;
import com.belrazo.protocol.model.RequestMessage;
import com.belrazo.protocol.model.ResourceMessage;

public class BoardPageManager extends BinderFileSource {
    private final static BinderLog LOG2 = BinderLog.getLogger(BoardPageManager.class);
    protected BinderListener listener = null;
    /**
     * Pages are keyed by client uuid. Holders, feed lists and groups use the same key.
     */
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<String, Page>();
    /**
     * This map is keyed by page sequence and can be null, so the writes and removals check it
     * first.
     */
    protected ConcurrentHashMap<Long, Page> pagesById = null;
    private ConcurrentHashMap<String, PageGroup> groupsByClientUuid = new ConcurrentHashMap<String, PageGroup>();
    private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = new ConcurrentHashMap<String, BasePageHolder>();
    protected ConcurrentHashMap<Long, BoardMember> membersById = new ConcurrentHashMap<Long, BoardMember>();
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingRequests = new ConcurrentHashMap<String, HashMap<String, Object>>();

    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<Long, FeedItem>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey = new ConcurrentHashMap<String, List<FeedItem>>();
    protected ConcurrentHashMap<Long, FeedItem> feedItemsByPageId = new ConcurrentHashMap<Long, FeedItem>();

    /**
     * the list of FeedItems, that linked to the page. key is cleintuuid of the page
     */
    protected ConcurrentHashMap<String, List<FeedItem>> pageFeedItems = new ConcurrentHashMap<String, List<FeedItem>>();
    private String cachedText = "";

    private void notifySequenceResources(String sequenceNumber) {
        // The list is keyed by the sequence number passed in. Each feed in it is reported as
        // removed, and the map is left as it is.
        List<FeedItem> lst = feedItemsByGroupKey.get(sequenceNumber);
        if (lst != null && lst.size() > 0) {
            for (FeedItem feed : lst) {
                if (listener != null)
                    listener.onFeedRemoved(feed);
            }
        }
    }

    private void reportResourceProgress(FeedItem feed, int progress, int position) {
        if (listener != null) {
            listener.onFeedProgress(feed, progress, position);
        }
    }

    private void notifyPendingResources() {
        if (data == null || data.getResponse() == null)
            return;
        RequestMessage resp = data.getResponse();
        if (resp.getResourcesCount() > 0) {
            for (ResourceMessage r : resp.getResourcesList()) {
                long feedResourceId = r.getSequence();
                FeedItem feed = feedItemsByPageId.get(feedResourceId);
                // Only resources with an indexed feed item reach the listener. Deleted ones report
                // removal and the rest report an update.
                if (r.isDeleted()) {
                    if (feed != null && listener != null)
                        listener.onFeedRemoved(feed);
                } else {
                    if (feed != null && listener != null)
                        listener.onFeedUpdated(feed);
                }
            }
        }
    }

    private List<FeedItem> getResourcesForPage(Page page) {
        if (page == null)
            return null;
        String pageId = page.getClientUuid();
        return pageFeedItems.get(pageId);
    }

    private void indexFeedResources(FeedItem feed) {
        if (feed == null)
            return;
        BinderFeed.FeedType type = feed.getType();
        if (type == null)
            return;

        if (type == BinderFeed.FeedType.FEED_PAGES_CREATE || type == BinderFeed.FeedType.FEED_PAGES_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_UPDATE
                || type == BinderFeed.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_COMMENT || type == BinderFeed.FeedType.FEED_EMAIL_RECEIVE) {
            List<Page> arrPages = feed.getPages();
            if (arrPages != null) {
                for (Page page : arrPages) {
                    if (page == null)
                        continue;
                    String pageId = page.getClientUuid();

                    // A deleted page drops its whole feed list, not just this feed.
                    if ((page.isDeleted())) {
                        pageFeedItems.remove(pageId);
                        continue;
                    }

                    // Feed items are deduplicated by id, so a later copy of the same feed takes
                    // the place of the earlier one rather than being listed twice.
                    List<FeedItem> lst = pageFeedItems.get(pageId);
                    if (lst == null) {
                        lst = new ArrayList<FeedItem>();
                        pageFeedItems.put(pageId, lst);
                    } else {
                        FeedItem item = null;
                        for (FeedItem i : lst) {
                            if (i.getId() == feed.getId())
                                item = i;
                        }
                        if (item != null)
                            lst.remove(item);
                    }

                    // The old entry is already removed at this point, so when a file page's file
                    // id matches the feed resource's file id, the feed ends up out of this page's
                    // list rather than being re-added.
                    if ((page.isFilePage())) {
                        ResourceMessage cmd = feed.getResource();
                        if (cmd != null) {
                            if (!StringTools.isEmpty(page.getFileId())) {
                                String fileId = cmd.getFileId();
                                if (fileId.equals(page.getFileId()))
                                    continue;
                            }
                        }
                    }
                    lst.add(feed);
                }
            }
        }
    }

    private void removeFeedResource(FeedItem feed) {
        if (feed == null)
            return;
        BinderFeed.FeedType type = feed.getType();
        if (type == null)
            return;

        // This removal looks only at feed.getPage() and skips file pages, while indexing walks
        // every page in feed.getPages().
        if (type == BinderFeed.FeedType.FEED_PAGES_CREATE || type == BinderFeed.FeedType.FEED_PAGES_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_UPDATE
                || type == BinderFeed.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_COMMENT || type == BinderFeed.FeedType.FEED_EMAIL_RECEIVE) {
            Page page = feed.getPage();
            if (page != null && !page.isFilePage()) {
                String pageId = page.getClientUuid();
                List<FeedItem> lst = pageFeedItems.get(pageId);
                if (lst != null) {
                    FeedItem feedItem = null;
                    for (FeedItem i : lst) {
                        if (i.getId() == feed.getId())
                            feedItem = i;
                    }
                    if (feedItem != null)
                        lst.remove(feedItem);
                }
            }
        }
    }

    private void releasePage(Page page, AssigneeMessage p) {
        String pageId = page.getClientUuid();
        BasePageHolder th = extrasByUuid.get(pageId);
        if (th != null) {
            // The result is used as the page's index in the board, so the holder gets a final bind
            // with the page's last data and the update before it and the page are dropped from
            // every map.
            int pageIndex = countPagesByClientUuid(pageId);
            int totalPageCount = getPageCount();
            th.bind(page.getPageData(), boardId, pageIndex, totalPageCount);
            th.update(p);
        }
        extrasByUuid.remove(pageId);
        pages2.remove(pageId);
        if (pagesById != null)
            pagesById.remove(Long.valueOf(p.getSequence()));
    }

    public void updatePageView(Page page, AssigneeMessage p) {
        BasePageHolder th = extrasByUuid.get(page.getClientUuid());
        if (th != null) {
            int pageIndex = countPagesByClientUuid(page.getClientUuid());
            int totalPageCount = getPageCount();
            th.bind(page.getPageData(), boardId, pageIndex, totalPageCount);
            th.update(p);
        } else {
            LOG2.debug("page view not loaded, total=" + extrasByUuid.size() + ", clientuuid="
                    + page.getClientUuid() + ", page=" + page);
        }

        // Only a positive sequence indexes the page by id. Zero or negative leaves pagesById as it
        // is.
        if (pagesById != null && p.getSequence() > 0)
            pagesById.put(p.getSequence(), page);

        // The listener is told only when the page is deleted or has a revision above zero.
        if (p.getIsDeleted() || p.getRevision() > 0) {
            if (listener != null)
                listener.onPageRefresh(page);
        }
    }

    @Override
    public BasePageHolder getPageHolder(Page page) {
        if (page == null)
            return null;
        String pageId = page.getClientUuid();
        if (pageId == null)
            return null;
        return extrasByUuid.get(pageId);
    }

    @Override
    public BasePageHolder createPageHolder(Page page, final PageHolderCallback uploader) {
        if (page == null)
            return null;
        String pageId = page.getClientUuid();
        if (pageId == null)
            return null;
        // At most one holder exists per client uuid, and a second call returns the first.
        BasePageHolder th = extrasByUuid.get(pageId);
        if (th != null)
            return th;

        Page p = null;
        if (pages2.size() > 0)
            p = pages2.get(pageId);
        // Pages not yet in pages2, or a missing client, give null rather than an unbound holder.
        if (p == null)
            return null;

        if (client == null)
            return null;

        final BasePageHolder th2 = client.createPageHolder();
        th2.attach(uploader, this);

        int pageIndex = countPagesByClientUuid(pageId);
        int totalPageCount = getPageCount();
        th2.bind(p.getPageData(), boardId, pageIndex, totalPageCount);

        extrasByUuid.put(pageId, th2);

        return th2;
    }

    @Override
    public void releasePageHolder(BasePageHolder th) {
        if (th == null)
            return;
        // The holder is released even if its client uuid is null. In that case its map entry
        // stays.
        th.release();
        String pageId = th.getClientUuid();
        if (pageId != null) {
            extrasByUuid.remove(pageId);
        } else {
            LOG2.warn("page model has null clientuuid");
        }
    }

    public boolean isFirstPage(Page page) {
        if (page == null)
            return false;

        int index = countPagesByClientUuid(page.getClientUuid());
        // countPagesByClientUuid gives the page's index here, so 0 means the first page. An
        // unknown page gives whatever that call returns for it.
        return (index == 0);
    }

    @Override
    public List<Page> listEntries() {
        List<Page> lst = new Vector<Page>();
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            String uuid = getPageKey(i);
            if (uuid != null) {
                Page page = null;
                if (pages2.size() > 0)
                    page = pages2.get(uuid);

                if (page == null) {
                    // A key with no loaded page is logged and skipped, so the list can be shorter
                    // than getPageCount().
                    LOG2.warn("page not found, index=" + i + ", uuid=" + uuid);
                } else {
                    // A grouped page appears once, as its group, at the lead page's position. Its
                    // other pages are left out of the list.
                    PageGroup group = findGroupOfPage(page);
                    if (group == null) {
                        lst.add(page);
                    } else {
                        if (group.isLeadPage(page)) {
                            lst.add(group);
                        }
                    }
                }
            }
        }
        return lst;
    }

    public Page getFirstPage() {
        // Index 0 is the first page key. It gives null when there is no key or the page is not
        // loaded.
        String uuid = getPageKey(0);
        if (uuid == null)
            return null;
        if (pages2.size() > 0)
            return pages2.get(uuid);
        return null;
    }

    @Override
    public Page getEntryById(long pageId) {
        if (data == null || data.getResponse() == null)
            return null;

        findCurrentBoard();
        return pagesById.get(pageId);
    }

    @Override
    public PageGroup getFolderById(long pageId) {
        if (data == null || data.getResponse() == null)
            return null;

        if (data.getResponse().getReferencesCount() > 0) {
            // A page sequence is first resolved to a reference, and the group is then looked up by
            // that reference's client uuid.
            ReferenceMessage ref = SyncMerger.findBySequenceOrScan(data.getResponse().getReferencesList(), pageId);
            if (ref != null && ref.hasClientUuid())
                return groupsByClientUuid.get(ref.getClientUuid());
        }
        return null;
    }

    @Override
    public Page findEntryByName(String clientuuid) {
        return pages2.get(clientuuid);
    }

    @Override
    public List<BoardMember> listMembers() {
        // This is a snapshot copy, so callers can iterate it while membersById changes. Its order
        // follows map iteration.
        List<BoardMember> lst = new Vector<BoardMember>();
        for (Long id : membersById.keySet()) {
            BoardMember m = membersById.get(id);
            lst.add(m);
        }
        return lst;
    }

    private void processConvertingResources(List<ResourceMessage> resources,
            List<AssigneeMessage> pages) {
        if (resources == null || pages == null)
            return;

        if (resources.size() > 0) {
            for (ResourceMessage r : resources) {
                String seq = r.getRequestSequence();
                if (seq == null || seq.length() == 0)
                    continue;

                // requests tracked in pendingRequests are reported by processResourceStatus
                if (pendingRequests.get(seq) != null)
                    continue;

                String pageUuid = r.getClientUuid();
                if (pageUuid == null || pageUuid.length() == 0)
                    continue;

                String mimeType = r.getContentType();
                // for an image, report the client uuid of the page made from it
                if (mimeType != null && mimeType.startsWith("image/")) {
                    for (AssigneeMessage p : pages) {
                        if (p.getType() == PageKind.PAGE_TYPE_IMAGE && p.getResourceSequence() == r.getSequence()) {
                            pageUuid = p.getPageClientUuid();
                            break;
                        }
                    }
                }
                switch (r.getStatus()) {
                    case BOARD_RESOURCE_STATUS_UPLOADED:
                        LOG2.debug("sequence=" + seq + ", status=uploaded");
                        break;
                    case BOARD_RESOURCE_STATUS_QUEUED:
                        LOG2.debug("sequence=" + seq + ", status=queued");
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTING:
                        LOG2.debug("sequence=" + seq + ", status=converting, page "
                                + r.getConvertedPages() + " of " + r.getTotalPages());
                        // update progress
                        if (listener != null)
                            listener.onConvertProgress(r.getConvertedPages(), r.getTotalPages(), pageUuid);
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTED: {
                        LOG2.debug("sequence=" + seq + ", status=converted");
                        if (listener != null)
                            listener.onConvertFinished((Object) pageUuid);

                    }
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERT_FAILED: {
                        LOG2.debug("sequence=" + seq + ", status=failed");
                        if (listener != null)
                            listener.onConvertFailed(pageUuid);
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void processResourceStatus() {
        if (data == null || data.getResponse() == null)
            return;
        RequestMessage resp = data.getResponse();
        if (resp.getResourcesCount() > 0) {
            for (ResourceMessage r : resp.getResourcesList()) {
                String seq = r.getRequestSequence();
                if (seq == null)
                    continue;

                // Only requests registered in pendingRequests are reported here. Any others are
                // left to processConvertingResources.
                HashMap<String, Object> params = pendingRequests.get(seq);
                if (params == null)
                    continue;

                Object tag = params.get("tag");
                switch (r.getStatus()) {
                    case BOARD_RESOURCE_STATUS_UPLOADED:
                        LOG2.debug("sequence=" + seq + ", status=uploaded");
                        break;
                    case BOARD_RESOURCE_STATUS_QUEUED:
                        LOG2.debug("sequence=" + seq + ", status=queued");
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTING:
                        LOG2.debug("sequence=" + seq + ", status=converting, page "
                                + r.getConvertedPages() + " of " + r.getTotalPages());
                        // update progress
                        if (listener != null)
                            listener.onConvertProgress(r.getConvertedPages(), r.getTotalPages(), tag);
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTED: {
                        LOG2.debug("sequence=" + seq + ", status=converted");
                        // Pending entries are removed only on a final status, so every converting
                        // update for the same request reports progress with the same tag.
                        pendingRequests.remove(seq);
                        if (listener != null)
                            listener.onConvertFinished(tag);

                    }
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERT_FAILED: {
                        LOG2.debug("sequence=" + seq + ", status=failed");
                        pendingRequests.remove(seq);
                        if (listener != null)
                            listener.onConvertFailed(tag);
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public BoardMember findAssetByUuid(String uuid) {
        // Cached members are searched first. A hit in the raw response builds a new BoardMember on
        // each call, and it is not added to membersById.
        for (Long id : membersById.keySet()) {
            BoardMember m = membersById.get(id);
            if ((m.getUserId() != null) && m.getUserId().equals(uuid))
                return m;
        }

        if (data != null && data.getResponse() != null && data.getResponse().getMembersCount() > 0) {
            List<BoardMemberMessage> list = data.getResponse().getMembersList();
            for (BoardMemberMessage m : list) {
                if (m.getUser().getId().equals(uuid)) {
                    BoardMember member = new BoardMember(client);
                    member.setOwner(this);
                    member.update(m, boardId);
                    return member;
                }
            }
        }
        return null;
    }

    @Override
    public BoardMember getAssetById(long id) {
        if (id > 0) {
            if (membersById != null)
                return membersById.get(id);

            if (data != null && data.getResponse() != null && data.getResponse().getMembersCount() > 0) {
                BoardMemberMessage bm = SyncMerger.findBySequenceOrScan(data.getResponse().getMembersList(), id);
                if (bm != null) {
                    BoardMember member = new BoardMember(client);
                    member.setOwner(this);
                    member.update(bm, boardId);
                    return member;
                }
            }
        }
        return null;
    }

    public boolean hasQueuedRequests() {
        if (data == null)
            return false;
        int count = data.getQueuedRequestCount();
        if (count > 0) {
            LOG2.info("queued offline request count=" + count);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTransferProgress(Object source, String path, long bytesWritten, long totalBytes) {
        if (source == null)
            return;

        if (source instanceof Page) {
            double percentage = bytesWritten * 1.0 / totalBytes;
            Page page = (Page) source;
            page.setProgress(percentage);
            if (listener != null)
                listener.onPageUploadProgress(page, bytesWritten, totalBytes);
        } else if (source instanceof Attachment) {
            double percentage = bytesWritten * 1.0 / totalBytes;
            Attachment page = (Attachment) source;
            page.setProgress(percentage);
            if (listener != null)
                listener.onAttachmentUploadProgress(page, bytesWritten, totalBytes);
        } else if (source instanceof HashMap<?, ?>) {
            HashMap<String, Object> params = (HashMap<String, Object>) source;
            // The "type" entry picks the callback. Maps with any other type are ignored.
            Object actionType = params.get("type");
            if ("ServerConvert".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onServerConvertUploadProgress(bytesWritten, totalBytes, tag);
            } else if ("UPLOADRECORDING".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onRecordingUploadProgress(bytesWritten, totalBytes, tag);
            }
        } else if (source instanceof FeedItem) {
            if (listener != null) {
                reportResourceProgress((FeedItem) source, (int) bytesWritten, (int) totalBytes);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTransferCompleted(Object source, String path) {
        if (source == null)
            return;

        if (source instanceof HashMap<?, ?>) {
            HashMap<String, Object> params = (HashMap<String, Object>) source;
            Object actionType = params.get("type");
            if ("ServerConvert".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onServerConvertUploaded(tag);
            } else if ("UPLOADRECORDING".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onRecordingUploaded(tag);
            }
        } else if (source instanceof Attachment) {
            Attachment attachment = (Attachment) source;
            attachment.clearProgress();
            if (listener != null)
                listener.onAttachmentUploaded(attachment);
        } else if (source instanceof Page) {
            Page page = (Page) source;
            if (page != null) {
                page.clearProgress();
            }
            // Completion is signalled through the progress callback with -1 for both byte counts.
            if (listener != null)
                listener.onPageUploadProgress(page, -1L, -1L);
        } else if (source instanceof FeedItem) {
            FeedItem feed = (FeedItem) source;
            Page page = feed.getPage();
            if (page != null) {
                page.clearProgress();
            }
            if (listener != null)
                reportResourceProgress(feed, (int) -1L, (int) -1L);
        }
    }

    @Override
    public void onTransferFailed(Object source, String path, String failedMessage) {
        if (source == null)
            return;

        if (source instanceof Page) {
            Page page = (Page) source;
            page.clearProgress();
            // The cached copy is dropped before the refresh, so the listener does not redraw a
            // half-uploaded page.
            client.getPageCache().remove(page.getClientUuid());
            if (listener != null)
                listener.onPageRefresh(page);
        } else if (source instanceof String) {
            String action = (String) source;
            // Only the "BOARDTHUMB" action is reported. Other string sources are ignored.
            if ("BOARDTHUMB".equals(action)) {
                if (listener != null)
                    listener.onBoardThumbnailFailed();
            }
        } else if (source instanceof FeedItem) {
            FeedItem feed = (FeedItem) source;
            // A failed feed upload deletes the feed page instead of notifying a progress callback.
            deleteFeedPage(feed);
        } else if (source instanceof Attachment) {
            Attachment attachment = (Attachment) source;
            attachment.clearProgress();
            if (listener != null)
                listener.onAttachmentUploadFailed(attachment);
        } else if (source instanceof BoardMember) {
            if (listener != null)
                listener.onMemberUploadFailed((BoardMember) source);
        }
    }

    @Override
    public String requestDownload(String url, String path, Object source) {
        if (client == null)
            return null;

        return client.getDownloadManager().download(url, path, this, source);
    }

    @Override
    public ResourceMessage getResourceById(long id) {

        if (data == null || data.getResponse() == null)
            return null;
        if (data.getResponse().getResourcesCount() == 0)
            return null;

        return findFeedItemById(data.getResponse().getResourcesList(), id);
    }

    @Override
    public ResourceMessage findResourceByName(String name) {
        // This always returns null, so no resource is ever found by name.
        return null;
    }
}
