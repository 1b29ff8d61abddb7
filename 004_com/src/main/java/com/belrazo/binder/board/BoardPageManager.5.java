package com.belrazo.binder.board;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.model.AssigneeMessage;
import com.belrazo.protocol.model.ClientInfo;
import com.belrazo.protocol.model.DownloadCallback;
import com.belrazo.protocol.model.Item;
import com.belrazo.protocol.model.PageCallback;
import com.belrazo.protocol.model.PageList;
import com.belrazo.protocol.model.PageType;
import com.belrazo.protocol.model.ParamType;
import com.belrazo.protocol.model.ReferenceMessage;
import com.belrazo.protocol.model.RequestMessage;
import com.belrazo.protocol.model.ViewToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Page operations on one board, sent through core.getBoardApi(). Each public method returns 400
 * for bad arguments, or when boardId or core is null, before anything is sent. Methods that return
 * a String or Page return null in that case. Synchronous calls report success as 10000.
 */
public class BoardPageManager extends BinderFileSource {

    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);

    protected BinderListener listener = null;
    /**
     * Keyed by client uuid. The create and delete methods look pages up here right after a call
     * returns 10000, so entries are expected to be added or removed by the time that call returns.
     */
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<String, Page>();

    private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = new ConcurrentHashMap<String, BasePageHolder>();
    private String token = "";

    @Override
    public int countMembers(String name) {
        // Despite the method name, this renames the board to name. It returns the server result
        // unchanged.
        if (name == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.setName(name);

        int result = core.getBoardApi().updateBoard(requestBuilder.build());
        if (result != 10000) {
            LOG2.error("update board failed, result=" + result);
        } else {
            // After a successful update, getPath() should already give the new name. A mismatch is
            // only logged and does not change the returned result.
            String name2 = getPath();
            if (name2 != null && !name2.equals(name)) {
                LOG2.error("name not updated");
            }
        }

        return result;
    }

    @Override
    public int getTotal() {
        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        // The owner deletes the board for everyone; any other role only leaves it. The result of
        // whichever call runs is returned directly.
        LOG2.debug("getBoardAccessType()=" + getSortOrder().name());
        if (getSortOrder() == BinderObject.BoardRole.BOARD_OWNER) {
            return core.getBoardApi()
                    .deleteBoard(builder.build(), this,
                            "BOARD");
        }

        return core.getBoardApi()
                .leaveBoard(builder.build(), this,
                        "BOARDMEMBER");

    }

    @Override
    public int moveEntries(List<Page> items, String newPath, boolean showUI) {
        if (boardId == null || core == null) {
            return 400;
        }

        // Returns 10002 when requests are still queued, before any message is built, so nothing is
        // sent and nothing is half-built.
        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        // A null or empty newPath leaves the target name unset rather than sending an empty name.
        if (newPath != null && newPath.length() > 0) {
            fromBoardBuilder.setName(newPath);
        }
        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        // A null items list is not an error; a transfer with no pages is still sent. A group is
        // expanded into one group reference plus one page entry per child. A group with no
        // children adds nothing, not even its reference. An item that reports isGroup() but is not
        // a PageGroup is sent as a single page.
        if (null != items) {
            for (Page page : items) {
                if (page.isGroup() && page instanceof PageGroup) {
                    PageGroup g = (PageGroup) page;
                    List<Page> children = listChildren(page);
                    if (null != children && children.size() > 0) {
                        ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                        refBuilder.setGroupUuid(g.getUuid());
                        refBuilder.setTitle(g.getTitle());
                        fromMessageBuilder.addReferences(refBuilder.build());
                        for (Page p : children) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(resolvePageId(p));
                            fromMessageBuilder.addPages(pageBuilder.build());
                        }
                    }
                } else {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(resolvePageId(page));
                    fromMessageBuilder.addPages(pageBuilder.build());
                }
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        // This move sends the "COPYPAGE" tag, while copyEntries sends "MOVEPAGE". Keep the tag
        // each path sends as it is, because this class registers itself as the callback for both.
        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "COPYPAGE");
        return result;
    }

    @Override
    public int moveEntries(List<Page> items, BoardItem board, boolean showUI) {
        // The target board and its id are checked before this board's own state, so a missing
        // target gives 400 even when this manager is usable.
        if (null == board || null == board.getBoardId()) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setId(board.getBoardId());

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                if (page.isGroup() && page instanceof PageGroup) {
                    PageGroup g = (PageGroup) page;
                    List<Page> children = listChildren(page);
                    if (null != children && children.size() > 0) {
                        ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                        refBuilder.setGroupUuid(g.getUuid());
                        refBuilder.setTitle(g.getTitle());
                        fromMessageBuilder.addReferences(refBuilder.build());
                        for (Page p : children) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(resolvePageId(p));
                            fromMessageBuilder.addPages(pageBuilder.build());
                        }
                    }
                } else {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(resolvePageId(page));
                    fromMessageBuilder.addPages(pageBuilder.build());
                }
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "COPYPAGE");
        return result;
    }

    // Deletes from this board the pages listed in the response
    private void deletePages(PageCallback delmessage) {
        if (delmessage == null || !delmessage.hasResponse()) {
            return;
        }

        if (!delmessage.getResponse().hasClientInfo()
                || delmessage.getResponse().getClientInfo().getPageListsCount() == 0) {
            return;
        }

        if (boardId == null || core == null) {
            return;
        }

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);

        for (PageList pageList : delmessage.getResponse().getClientInfo().getPageListsList()) {
            if (!pageList.hasBoard() || pageList.getBoard().getPagesCount() == 0) {
                continue;
            }
            for (AssigneeMessage message : pageList.getBoard().getPagesList()) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(message.getSequence());
                pageBuilder.setClientUuid(message.getClientUuid());
                pageBuilder.setDeleted(true);
                requestBuilder.addPages(pageBuilder.build());
            }
        }

        int result = core.getBoardApi().deletePages(requestBuilder.build(), this,
                "DELETEPAGEAGERMOVE");
        // This call is checked against 10001, not 10000. Any other result goes to the listener, if
        // one is set, because this method has no return value.
        if (result != 10001) {
            if (listener != null) {
                listener.onDeletePagesFailed(result, "Delete pages failed");
            }
        }
    }

    @Override
    public int copyEntries(List<Page> items, String newPath, boolean showUI) {
        if (newPath == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setName(newPath);

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        // Unlike moveEntries, groups are not expanded here. Every item, group or not, is sent as
        // one page through resolvePageId.
        if (null != items) {
            for (Page page : items) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(resolvePageId(page));
                fromMessageBuilder.addPages(pageBuilder.build());
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "MOVEPAGE");
        return result;
    }

    @Override
    public int copyEntries(List<Page> items, BoardItem board, boolean showUI) {
        if (null == board) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setId(board.getBoardId());

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(resolvePageId(page));
                fromMessageBuilder.addPages(pageBuilder.build());
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "MOVEPAGE");
        return result;
    }

    @Override
    public int deleteEntry(Page item) {
        if (item == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        int result = 200;
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);

        // A group is deleted by its group uuid through a reference marked deleted. A single page
        // is deleted by sequence and client uuid.
        if (item.isGroup()) {
            String group_uuid = item.getGroupUuid();
            if (!StringUtils.isEmpty(group_uuid)) {
                ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                refBuilder.setGroupUuid(group_uuid);
                refBuilder.setDeleted(true);
                requestBuilder.addReferences(refBuilder.build());
            }
        } else {
            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
            pageBuilder.setSequence(item.getSequence());
            pageBuilder.setClientUuid(item.getClientUuid());
            pageBuilder.setDeleted(true);
            requestBuilder.addPages(pageBuilder.build());
        }

        List<Item> options = null;
        // ask for a cover update when this page is the board's cover
        if (isFirstPage(item)) {
            options = new ArrayList<Item>();
            Item.Builder itemBuilder = Item.newBuilder();
            itemBuilder.setParam(ParamType.BOARD_REQUEST_UPDATE_COVER);
            options.add(itemBuilder.build());
        }

        if (item.isGroup()) {
            result = core.getBoardApi()
                    .deletePageGroup(requestBuilder.build());
        } else {
            // Only single-page deletes send options. When the board is visible, push notification
            // is turned off for this delete, added after any cover request.
            if (isVisible()) {
                if (options == null) {
                    options = new ArrayList<Item>();
                }
                Item.Builder itemBuilder = Item.newBuilder();
                itemBuilder.setParam(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                options.add(itemBuilder.build());
            }
            result = core.getBoardApi().deletePage(requestBuilder.build(),
                    options);
        }

        // Success is checked locally: if the page can still be found by its client uuid, that is
        // only logged, and 10000 is still returned.
        if (result == 10000) {
            Page page = pages2.get(item.getClientUuid());
            if (page != null) {
                LOG2.error("page not deleted");
            }
        } else {
            LOG2.error("page delete failed, result=" + result);
        }

        return result;
    }

    /**
     * Despite the name, this creates a new whiteboard page of the given size and returns its new
     * client uuid. It returns null if creation fails.
     */
    @Override
    public String getThumbnailUrl(Page page, int width, int height) {
        if (boardId == null || core == null) {
            return null;
        }

        // The client uuid is made here so the new page can be found in pages2 after createPage
        // returns. The uuid is returned even when that lookup fails.
        String clientuuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(clientuuid);
        pageBuilder.setPageNumber(pageNumberBefore(page));
        pageBuilder.setPageType(PageType.PAGE_TYPE_WHITEBOARD);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPage(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(clientuuid);
            if (newpage == null) {
                LOG2.error("page not created");
            } else {
                LOG2.debug("whiteboard created, clientuuid=" + clientuuid
                        + ", object=" + newpage);
            }
            return clientuuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    @Override
    public String buildUrl(String source, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        if (StringUtils.isEmpty(source)) {
            return null;
        }

        String clientuuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(clientuuid);

        // The new page joins pageAfter's group only when that page has a non-empty group uuid. A
        // null pageAfter puts it in no group.
        if (pageAfter != null) {
            String group_uuid = pageAfter.getGroupUuid();
            if (StringUtils.isNotEmpty(group_uuid)) {
                pageBuilder.setGroupUuid(group_uuid);
            }
        }

        BoardMember user = findCurrentBoard();
        // The creator is set only for a known member with a positive id; otherwise the field is
        // left for the server.
        if (user != null && user.getId() > 0) {
            pageBuilder.setCreatorId(user.getId());
        }

        pageBuilder.setPageNumber(computePageNumberAfter(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_URL);
        pageBuilder.setUrl(source);
        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPage(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(clientuuid);
            if (newpage == null) {
                LOG2.error("page not created");
            } else {
                LOG2.debug("url page created, clientuuid=" + clientuuid + ", object="
                        + newpage);
            }
            return clientuuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    @Override
    public Page createFile(String bindertoken, long binderid, long userid, String clientuuid,
            Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        if (StringUtils.isEmpty(bindertoken) || StringUtils.isEmpty(clientuuid)) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_IMAGE);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (bindertoken != null) {
            pageBuilder.setImagePath(bindertoken);
        }
        if (clientuuid != null) {
            pageBuilder.setThumbnailPath(clientuuid);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return newpage;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    @Override
    public String createFile(String binderurl, long binderid, long userid, String clientuuid,
            String path, long filelength, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_VIDEO);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (binderurl != null) {
            pageBuilder.setSourcePath(binderurl);
        }
        if (clientuuid != null) {
            pageBuilder.setImagePath(clientuuid);
        }
        if (path != null) {
            pageBuilder.setThumbnailPath(path);
        }
        if (filelength > 0) {
            pageBuilder.setFileLength(filelength);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return uuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    @Override
    public String createFile(String binderurl, long binderid, long userid, String clientuuid,
            String desc, String type, long filelength, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        if (type != null) {
            pageBuilder.setNoteType(type);
        }
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_NOTE);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (binderurl != null) {
            pageBuilder.setSourcePath(binderurl);
        }
        if (clientuuid != null) {
            pageBuilder.setImagePath(clientuuid);
        }
        if (desc != null) {
            pageBuilder.setThumbnailPath(desc);
        }
        if (filelength > 0) {
            pageBuilder.setFileLength(filelength);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return uuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    @Override
    public int handleEvent(String file_path, Page pageAfter, Object handler) {
        if (StringUtils.isEmpty(file_path)) {
            return 400;
        }

        File file = new File(file_path);
        String filename = file.getName();

        return requestServerConvert(file_path, filename, pageAfter, handler);
    }

    private void handleViewTokenResponse(DownloadCallback downloadCallback) {
        // The listener is not told anything when there is no response, no board, no view tokens,
        // or core is null.
        if (downloadCallback == null || !downloadCallback.hasResponse()) {
            return;
        }

        if (!downloadCallback.getResponse().hasBoard() ||
                downloadCallback.getResponse().getBoard().getViewTokensCount() == 0) {
            return;
        }

        if (core == null) {
            return;
        }

        RequestMessage binderresponse = downloadCallback.getResponse().getBoard();
        Iterator<ViewToken> iterator = binderresponse.getViewTokensList().iterator();
        // only the first view token is used
        if (iterator.hasNext()) {
            ViewToken item = iterator.next();
            String viewUrl = SDKConstant.BOARD_DOMAIN_URL
                    + "/v/"
                    + item.getToken();
            String threadUrl = SDKConstant.BOARD_DOMAIN_URL
                    + "/t/"
                    + binderresponse.getThreadToken();
            if (listener != null) {
                listener.onViewTokenCreated(viewUrl, threadUrl);
            }
        } else {
            if (listener != null) {
                listener.onViewTokenFailed(500, "view token not found in response");
            }
        }
    }

    @Override
    public int getSize() {
        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        return core.getBoardApi().requestViewToken(builder.build(), this,
                "VIEWTOKEN");
    }

    @Override
    public int addNames(List<String> names, String subject) {
        if (boardId == null || core == null) {
            return 400;
        }

        if (names == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        return core.getBoardApi().emailViewToken(builder.build(), names,
                subject,
                this, "EMAILVIEWTOKEN");
    }

    @Override
    public int addEntries(List<Page> pages) {
        if (pages == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        ViewToken.Builder restrictBuilder = ViewToken.newBuilder();
        for (Page page : pages) {
            if (page.isGroup() && page instanceof PageGroup) {
                List<Page> children = listChildren(page);
                if (null != children) {
                    for (Page p : children) {
                        long cid = resolvePageId(p);
                        if (cid > 0) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(cid);
                            restrictBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolvePageId(page);
                if (id > 0) {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(id);
                    restrictBuilder.addPages(pageBuilder.build());
                }
            }
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);
        builder.addViewTokens(restrictBuilder.build());

        return core.getBoardApi().requestViewToken(builder.build(), this,
                "VIEWTOKEN");
    }

    @Override
    public int addEntries(List<Page> pages, List<String> names, String subject) {
        if (pages == null || names == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        ViewToken.Builder restrictBuilder = ViewToken.newBuilder();
        for (Page page : pages) {
            if (page.isGroup() && page instanceof PageGroup) {
                List<Page> children = listChildren(page);
                if (null != children) {
                    for (Page p : children) {
                        long cid = resolvePageId(p);
                        if (cid > 0) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(cid);
                            restrictBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolvePageId(page);
                if (id > 0) {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(id);
                    restrictBuilder.addPages(pageBuilder.build());
                }
            }
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);
        builder.addViewTokens(restrictBuilder.build());

        return core.getBoardApi().emailViewToken(builder.build(), names,
                subject,
                this, "EMAILVIEWTOKEN");
    }
}
