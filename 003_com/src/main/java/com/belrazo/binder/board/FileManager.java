package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.util.DigestUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Access;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardNoteList;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardStatus2;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one GroupItem per social account whose getEnabled() is false and whose role is not
 * OS_TYPE_CLOUD. Agent requests are signed with a per-agent key.
 */
public class FileManager extends AbstractFileManager {
    private static final TagLogger LOG = TagLogger.forClass(FileManager.class);

    private BinderSession client = null;
    private FileListener listener = null;

    /**
     * Keyed by the social account id.
     */
    private ConcurrentHashMap<Long,GroupItem> items = new ConcurrentHashMap<Long,GroupItem>();
    /**
     * Maps agent id to signing key. It stays null until setListener, so putItemPath,
     * removeItemPath, signRequest and invoke throw NullPointerException before then.
     */
    private Map<String,String> itemPaths = null;

    public FileManager(BinderSession client) {
        super(client);
        this.client = client;
    }

    @Override
    public void onResponse(ConnectResponse reply, BoardItem item, Object data) {
        if (data instanceof  GroupItem) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                handleItemResponse(reply, (GroupItem)data);
            } else if (reply.hasDetailCode()) {
                if (listener != null) {
                    listener.onRequestFailed(reply.getDetailCode().getNumber(), reply.getToken());
                }
            } else {
                if (listener != null) {
                    listener.onRequestFailed(reply.getResponseCode().getNumber(), reply.getToken());
                }
            }
        } else if (data instanceof  FileItem) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                handleFolderResponse(reply, (FileItem)data);
            } else if (reply.hasDetailCode()) {
                if (listener != null) {
                    listener.onRequestFailed(reply.getDetailCode().getNumber(), reply.getToken());
                }
            } else {
                if (listener != null) {
                    listener.onRequestFailed(reply.getResponseCode().getNumber(), reply.getToken());
                }
            }
        } else if (data instanceof String && ((String)data).equals("IMPORTENTRY")) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                if (listener != null) {
                    listener.onImportCompleted();
                }
            } else if (reply.hasDetailCode()) {
                if (listener != null) {
                    listener.onImportFailed(reply.getDetailCode().getNumber(), reply.getToken());
                }
            } else {
                if (listener != null) {
                    listener.onImportFailed(reply.getResponseCode().getNumber(), reply.getToken());
                }
            }
        }
    }

    private void handleFolderResponse(ConnectResponse reply, FileItem item) {
        item.load(reply.getSettings(), item.getAgentId(), true);
        if (listener != null) {
            listener.onFolderLoaded(item);
        }
    }

    private void handleItemResponse(ConnectResponse reply, GroupItem item) {
        item.loadFiles(reply.getSettings());
        if (listener != null) {
            listener.onItemDetailsLoaded(item);
        }
    }

    @Override
    public void onProgress(Object tag, String url, long downloaded, long total) {
        if (tag instanceof FileItem) {
            FileItem item = (FileItem)tag;
            if (!url.contains("/preview?")) {
                if (listener != null) {
                    listener.onDownloadProgress(item, downloaded, total);
                }
            } else {
                if (listener != null) {
                    listener.onPreviewProgress(item, downloaded, total);
                }
            }
        }
    }

    @Override
    public void onCompleted(Object tag, String url, String localPath) {
        if (tag instanceof FileItem) {
            FileItem item = (FileItem)tag;
            if (!url.contains("/preview?")) {
                // For downloads, the local path is stored as the icon URL.
                item.setIconUrl(localPath);
                if (listener != null) {
                    listener.onDownloadReady(item);
                }
            } else {
                item.setPreviewUrl(localPath);
                if (listener != null) {
                    listener.onPreviewReady(item);
                }
            }
        }
    }

    @Override
    public String invoke(String requestId, String requestUrl, Object tag) {
        if (tag instanceof FileItem) {
            FileItem item = (FileItem)tag;
            if (!StringUtils.isEmpty(itemPaths.get(item.getAgentId()))) {
                Access.Builder builder = Access.newBuilder();
                builder.setAgentId(item.getAgentId());
                builder.setPath(item.getPath());
                String requestAction = "AGENT_REQUEST_DOWNLOAD_FILE";
                // The action test matches "/preview", while the progress and completion callbacks
                // match "/preview?".
                if (requestUrl.contains("/preview")) {
                    requestAction = "AGENT_REQUEST_PREVIEW_FILE";
                }
                signRequest(builder, requestAction);
                if (builder.hasSignature()) {
                    try {
                        String authorization = StringUtils.urlEncode(builder.getSignature(), "utf-8");
                        requestUrl += "&Timestamp=" + builder.getTimestamp() + "&Authorization=" + authorization;
                        return client.getUploadManager().downloadResource(requestId, requestUrl, this, tag);
                    } catch (UnsupportedEncodingException e) {
                        LOG.error("encode url failed" + e.getMessage());
                    }
                }
            }
        }
        return client.getUploadManager().downloadResource(requestId, requestUrl, this, tag);
    }

    @Override
    public BoardPage findResource(long boardId) {
        return null;
    }

    @Override
    public BoardPage findItemByName(String path) {
        return null;
    }

    /**
     * Every call replaces itemPaths, discarding all stored signing keys, and preloads the items
     * again. A null listener keeps the previous one.
     */
    @Override
    public void setListener(FileListener listener) {
        super.bind((FeedParent)null);

        this.urlResolver = this;

        if (listener != null) {
            this.listener = new UiThreadBoardEventListener(listener);
        }

        this.itemPaths = new HashMap<String,String>();

        this.loadItems();
    }

    /**
     * Preloaded items get this as previewer, as do items added later in onRequestReceived.
     */
    private void loadItems() {
        if (userInfo != null && userInfo.getCurrentBoard() != null) {
            // preload items
            List<BoardNoteList> groupList = userInfo.getCurrentBoard().getSocialAccountsList();
            for (BoardNoteList groupInfo : groupList) {
                if (!groupInfo.getEnabled() && groupInfo.getSettings().getRole() != BoardStatus2.OS_TYPE_CLOUD) {
                    GroupItem item = new GroupItem(client);
                    item.setPreviewer(this);
                    item.setGroup(groupInfo);

                    items.put(groupInfo.getId(), item);
                }
            }
        }
    }

    @Override
    public void cleanup() {
        client.getUploadManager().removeCallbacks(this);
        if (listener != null) {
            ((UiThreadBoardEventListener) listener).setListener(null);
        }
    }

    /**
     * Merges an account update. Eligible new groups are added. Known groups are updated, and they
     * are removed once getEnabled() turns true. A known group that turns OS_TYPE_CLOUD stays and
     * is reported as changed.
     */
    @Override
    public void onRequestReceived(String requestId, AccountInfo newInfo) {
        // update items
        List<BoardNoteList> groupList = newInfo.getInfo().getSocialAccountsList();

        for (BoardNoteList groupInfo : groupList) {
            long id = groupInfo.getId();
            GroupItem item = items.get(id);
            if (item == null) {
                if (groupInfo.getEnabled() || groupInfo.getSettings().getRole() == BoardStatus2.OS_TYPE_CLOUD) continue;
                item = new GroupItem(client);
                item.setPreviewer(this);
                item.setGroup(groupInfo);
                items.put(id, item);
                if (listener != null) {
                    listener.onItemAdded(item);
                }
            } else {
                item.setGroup(groupInfo);
                if (groupInfo.getEnabled()) {
                    if (listener != null) {
                        listener.onItemRemoved(item);
                    }
                    // The listener is notified before the item leaves the map.
                    items.remove(id);
                } else {
                    if (listener != null) {
                        listener.onItemChanged(item);
                    }
                }
            }
        }

        AccountInfo.PresenceSnapshot access = newInfo.getAccess();
        // Each access entry whose title equals an item id reports that item as changed. This scans
        // all items once per entry.
        if (access != null && access.getUsersCount() > 0) {
            List<UserInfo> entries = access.getUsersList();
            for (UserInfo entry : entries) {
                String boardId = entry.getTitle();
                Collection<GroupItem> values = items.values();
                for (GroupItem item : values) {
                    if (boardId.equals(item.getId())) {
                        if (listener != null) {
                            listener.onItemChanged(item);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getDownloadUrl() {
        return SDKConstant.BOARD_DOMAIN_URL + "/download/desktopapp";
    }

    /**
     * Returns a sorted snapshot; later map changes do not affect it.
     */
    @Override
    public List<GroupItem> getItems() {
        List<GroupItem> results = new ArrayList<GroupItem>();
        for (long id : items.keySet()) {
            GroupItem item = items.get(id);
            results.add(item);
        }
        Collections.sort(results, new GroupComparator());
        return results;
    }

    @Override
    public int refreshFolder(GroupItem item) {
        if (item != null && item.getId() != null) {
            Access.Builder builder = Access.newBuilder();
            builder.setAgentId(item.getId());
            signRequest(builder, "AGENT_REQUEST_LIST_FOLDER");
            return client.getBoardService().listAgentFolder(builder.buildPartial(), this, item);
        } else {
            return 400;
        }
    }

    @Override
    public int listFolder(FileItem item) {
        if (item != null && item.getAgentId() != null) {
            Access.Builder builder = Access.newBuilder();
            builder.setAgentId(item.getAgentId());
            if (item.getPath() != null) {
                builder.setPath(item.getPath());
            }
            signRequest(builder, "AGENT_REQUEST_LIST_FOLDER");
            return client.getBoardService().listAgentFolder(builder.buildPartial(), this, item);
        } else {
            return 400;
        }
    }

    @Override
    public int uploadFile(FileItem item, BoardItem3 ref) {
        // ref must be non-null; no folder is given.
        return this.uploadResource(item, ref.getBoardKey(), null);
    }

    /**
     * The target becomes the BoardInfo7 name. Returns 400 when file, its agent id or target is
     * missing. The reply is tagged "IMPORTENTRY".
     */
    public int uploadResource(FileItem file, String target, String folder) {
        if (file != null && file.getAgentId() != null && target != null) {
            BoardInfo7.Builder builder = BoardInfo7.newBuilder();
            builder.setName(target);
            Access.Builder entry = Access.newBuilder();
            entry.setAgentId(file.getAgentId());
            if (file.getPath() != null) {
                entry.setPath(file.getPath());
            }
            if (StringUtils.isNotEmpty(folder)) {
                entry.setFolder(folder);
            }
            signRequest(entry, "AGENT_REQUEST_UPLOAD_RESOURCE");
            return client.getBoardService().uploadAgentResource(builder.build(), entry.buildPartial(), this, "IMPORTENTRY");
        } else {
            return 400;
        }
    }

    @Override
    public void putItemPath(GroupItem item, String path) {
        // The key is stored under the item id, which signRequest looks up as the agent id.
        itemPaths.put(item.getId(), path);
    }

    @Override
    public void removeItemPath(GroupItem item) {
        itemPaths.remove(item.getId());
    }

    // Signs the request with the key stored for its agent; unsigned when no key is stored.
    private void signRequest(Access.Builder builder, String requestAction) {
        String agentId = builder.getAgentId();
        String signKey = itemPaths.get(agentId);
        if (StringUtils.isEmpty(signKey)) {
            return;
        }

        long requestTime = System.currentTimeMillis();
        // The timestamp is set on the builder before signing, so the sent and signed values match.
        builder.setTimestamp(requestTime);
        // Action, timestamp and signed value are joined by newlines, e.g.
        // "AGENT_REQUEST_LIST_FOLDER\n1234\n" followed by the signed value.
        String dataToSign =  requestAction + "\n" + builder.getTimestamp() + "\n" + builder.getSignedValue();
        try {
            String signature = DigestUtils.computeSignature(dataToSign, signKey);
            // Line breaks in the computed signature are removed before it is stored.
            signature = signature.replace("\n","");
            builder.setSignature(signature);
        } catch (SignatureException e) {
            // On failure the builder keeps the timestamp but has no signature, and invoke
            // then sends the URL unsigned.
            LOG.error(e.toString());
        }
    }

    @Override
    public void onSuccess(Object tag, String requestUrl, String localPath, BoardItem request, ConnectResponse reply) { }

    @Override
    public void onFailure(Object tag, String requestUrl, BoardItem request, ConnectResponse reply) { }

    @Override
    public BoardPage findItemById(long folderId) { return null; }

    @Override
    public BoardPage getResourceById(long startId, long endId) { return null; }

    @Override
    public PageGroupItem getLinkedResource(long itemId) { return null; }
}
