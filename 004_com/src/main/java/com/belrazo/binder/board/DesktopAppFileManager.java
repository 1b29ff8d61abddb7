/*
 * Tracks desktop-agent files for a board and turns agent requests, downloads and URL resolution
 * into callbacks on a MemberListCallback. setListener must run first: it wraps the listener,
 * creates the secret-key map and fills entriesById from the board's files, and onEntriesChanged
 * then keeps that map in step with board updates. removeMember, addItem and requestUpload sign
 * their requests with the secret that inviteMember stored for the app key and send them with a
 * cookie. onResponse uses the cookie's type to pick which entry to update and which callback to
 * fire. release unhooks the presence listener and detaches the wrapped delegate.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.util.EncodingUtils;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.BoardRequestBuilder.ClientList;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.FileInfo;
import com.belrazo.proto.Protocol.FolderInfo;
import com.belrazo.proto.Protocol.FolderInfo.FolderInfoBuilder;
import com.belrazo.proto.Protocol.OsType;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PageInfo;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.RequestMessage.RequestMessageBuilder;
import com.belrazo.proto.Protocol.ResultCode;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DesktopAppFileManager extends MemberListManager {

    private static final Logger2 LOG = Logger2.getLogger(DesktopAppFileManager.class);

    private BinderClient session = null;
    private MemberListCallback listener = null;
    /**
     * File entries keyed by file id; because this is a ConcurrentHashMap, iterating it in
     * onEntriesChanged or getMembers while entries are added or removed does not throw
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<Long, FileEntry> entriesById = new ConcurrentHashMap<Long, FileEntry>();
    /**
     * Maps an app key to its secret key; it stays null until setListener runs, so inviteMember,
     * addMember, signRequest and resolveUrl need setListener to have run first.
     */
    private Map<String, String> secretKeys = null;

    public DesktopAppFileManager(BinderClient session) {
        super(session);
        this.session = session;
    }

    @Override
    public void onResponse(DownloadCallback response, PageCallback pageCallback, Object cookie) {
        // The cookie is the one passed to sendRequest: a FileEntry from removeMember, a
        // ResourceEntry from addItem, or the string IMPORTENTRY from requestUpload. Any other
        // String cookie gets no callback.
        if (cookie instanceof FileEntry) {
            if (response.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                applyFileResponse(response, (FileEntry) cookie);
            } else {
                // When the response carries an error object, its code is reported; otherwise the
                // numeric code of the non-success result code is reported.
                if (response.hasError()) {
                    if (listener != null) {
                        listener.onError(response.getError().getCode(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.getResultCode().getCode(), response.getMessage());
                    }
                }
            }
        } else if (cookie instanceof ResourceEntry) {
            if (response.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                applyResourceResponse(response, (ResourceEntry) cookie);
            } else {
                if (response.hasError()) {
                    if (listener != null) {
                        listener.onError(response.getError().getCode(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.getResultCode().getCode(), response.getMessage());
                    }
                }
            }
        } else if (cookie instanceof String) {
            final String method = (String) cookie;
            if (method.equals("IMPORTENTRY")) {
                if (response.getResultCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onReady();
                    }
                } else {
                    if (response.hasError()) {
                        if (listener != null) {
                            listener.onFailed(response.getError().getCode(), response
                                    .getMessage());
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(response.getResultCode().getCode(), response
                                    .getMessage());
                        }
                    }
                }
            }
        }
    }

    private void applyResourceResponse(DownloadCallback response, ResourceEntry entry) {
        // The entry's own key is passed back with the data and the flag true; onItemAdded fires
        // only after the entry is updated, so the listener sees the new data.
        entry.applyData(response.getData(), entry.getKey(), true);
        if (listener != null) {
            listener.onItemAdded(entry);
        }
    }

    private void applyFileResponse(DownloadCallback response, FileEntry entry) {
        entry.setData(response.getData());
        if (listener != null) {
            // The data is stored before the callback, so the listener reads the updated entry.
            listener.onMemberLeft(entry);
        }
    }

    @Override
    public void onDownloadProgress(Object item, String path, long done, long total) {
        if (item instanceof ResourceEntry) {
            ResourceEntry entry = (ResourceEntry) item;
            // Paths containing /preview? are preview downloads and go to the item callbacks; all
            // other paths are save downloads. Cookies that are not ResourceEntry are ignored.
            if (!path.contains("/preview?")) {
                if (listener != null) {
                    listener.onItemSaveProgress(entry, done, total);
                }
            } else {
                if (listener != null) {
                    listener.onItemProgress(entry, done, total);
                }
            }
        }
    }

    @Override
    public void onDownloadFailed(Object cookie, String path) {
        if (cookie instanceof ResourceEntry) {
            ResourceEntry entry = (ResourceEntry) cookie;
            if (!path.contains("/preview?")) {
                if (listener != null) {
                    // The failure is always reported as 500 with a fixed message; the underlying
                    // cause is not passed on.
                    listener.onItemSaveFailed(entry, 500, "Download entry failed");
                }
            } else {
                if (listener != null) {
                    listener.onItemFailed(entry, 500, "Download entry failed");
                }
            }
        }
    }

    @Override
    public void onDownloadCompleted(Object cookie, String path, String localPath) {
        if (cookie instanceof ResourceEntry) {
            ResourceEntry entry = (ResourceEntry) cookie;
            if (!path.contains("/preview?")) {
                // A saved file records its local path and a preview records a preview path, so the
                // two downloads of one entry do not overwrite each other.
                entry.setLocalPath(localPath);
                if (listener != null) {
                    listener.onItemUpdated(entry);
                }
            } else {
                //Save the path for preview item.
                entry.setPreviewPath(localPath);
                if (listener != null) {
                    listener.onItemRemoved(entry);
                }
            }
        }
    }

    @Override
    public String resolveUrl(String method, String url, Object target) {
        if (target instanceof ResourceEntry) {
            ResourceEntry ri = (ResourceEntry) target;
            // Only ResourceEntry targets whose app key has a non-empty secret get signed;
            // everything else falls through to the plain presence-manager call at the end.
            if (!StringUtils.isEmpty(secretKeys.get(ri.getKey()))) {
                FolderInfoBuilder fib = FolderInfo.newBuilder();
                fib.setAppKey(ri.getKey());
                fib.setPath(ri.getPath());
                String action = "AGENT_REQUEST_DOWNLOAD_FILE";
                // The action name, which becomes part of the signed string, is chosen by whether
                // the URL contains /preview.
                if (url.contains("/preview")) {
                    action = "AGENT_REQUEST_PREVIEW_FILE";
                }
                signRequest(fib, action);
                if (fib.isSigned()) {
                    try {
                        String encodedSW = StringUtils.urlEncode(fib.getSignature(), "utf-8");
                        // Timestamp and Authorization are appended with &, so url must already
                        // carry a query part; the signature is URL-encoded as UTF-8 first.
                        url = url + "&Timestamp=" + fib.getTimestamp() +
                                "&Authorization=" + encodedSW;
                        return session.getPresenceManager().resolveUrl(method, url, this, target);
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure is only logged; control falls through to the
                        // unsigned resolve below.
                        LOG.error("encode url failed" + e.getMessage());
                    }
                }
            }
        }

        return session.getPresenceManager().resolveUrl(method, url, this, target);
    }

    @Override
    public PageInfo getPageById(long id) {
        // Always null; findPageByName and findPageById return null as well.
        return null;
    }

    @Override
    public PageInfo findPageByName(String name) {
        return null;
    }

    @Override
    public void setListener(MemberListCallback listener) {
        // Clears any URL resolver on the base class and makes this object its own owner before the
        // entries are loaded.
        super.setUrlResolver(null);
        this.owner = this;
        // A null listener leaves any earlier wrapper in place rather than clearing it.
        if (listener != null) {
            this.listener = new ListenerWrapper(listener);
        }
        // A fresh map drops every secret registered before this call.
        secretKeys = new HashMap<String, String>();
        loadEntries();
    }

    /*
     * Loads the file entries of the current board, skipping deleted and cloud ones.
     */
    private void loadEntries() {
        // Without a board the map is left as it was. With one, existing ids are overwritten, but
        // entries for files no longer listed are not removed, and no listener callback fires.
        if (board == null || board.getBoard() == null) {
            return;
        }
        for (FileInfo item : board.getBoard().getFiles()) {
            if (item.isDeleted() ||
                    item.getOwner().getOsType() == OsType.OS_TYPE_CLOUD) {
                continue;
            }
            FileEntry entry = new FileEntry(session);
            entry.setProvider(this);
            entry.updateFrom(item);
            entriesById.put(item.getId(), entry);
        }
    }

    @Override
    public void release() {
        // unregister the presence event handler
        session.getPresenceManager().removeListener(this);
        // setListener only ever stores a ListenerWrapper, so the cast holds; the wrapper stays in
        // the field, so later null checks still pass and calls go to a wrapper whose delegate is
        // null.
        if (listener != null) {
            ((ListenerWrapper) listener).setDelegate(null);
        }
    }

    @Override
    public void onEntriesChanged(String method, BoardRequestBuilder br) {
        ClientInfo client = null;
        for (FileInfo item : br.getBoard().getFiles()) {
            long eid = item.getId();
            FileEntry entry = entriesById.get(eid);
            // For an unknown id, deleted or cloud-owned files are skipped as in loadEntries, and
            // any other file is created and reported through onMemberAdded. Example: file 7
            // arriving undeleted is added; a later update for 7 marked deleted calls
            // onMemberUpdated and removes it from the map, so a further undeleted update for 7
            // counts as new.
            if (entry == null) {
                if (item.isDeleted() ||
                        item.getOwner().getOsType() == OsType.OS_TYPE_CLOUD) {
                    continue;
                }
                entry = new FileEntry(session);
                entry.setProvider(this);
                entry.updateFrom(item);
                entriesById.put(eid, entry);
                if (listener != null) {
                    listener.onMemberAdded(entry);
                }
            } else {
                // The entry is refreshed before either callback, so listeners see the latest
                // fields; a deleted entry is reported before it is removed.
                entry.updateFrom(item);
                if (item.isDeleted()) {
                    if (listener != null) {
                        listener.onMemberUpdated(entry);
                    }
                    entriesById.remove(eid);
                } else {
                    if (listener != null) {
                        listener.onMemberRemoved(entry);
                    }
                }
            }
        }

        // For each listed client, every entry whose key equals that client's app key is reported
        // through onMemberRemoved, so one entry can be reported twice in a single call.
        ClientList clientList = br.getClientList();
        if (clientList != null && clientList.size() > 0) {
            List<ClientInfo> clients = clientList.getClients();
            for (ClientInfo client1 : clients) {
                client = client1;
                String appKey = client.getAppKey();
                Collection<FileEntry> values = entriesById.values();
                Iterator<FileEntry> itr = values.iterator();
                while (itr.hasNext()) {
                    FileEntry fileEntry = itr.next();
                    if (appKey.equals(fileEntry.getKey())) {
                        if (listener != null) {
                            listener.onMemberRemoved(fileEntry);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        // Returns a fixed name built from the SDK's board domain constant plus a download path.
        return SDKConstant.BOARD_DOMAIN_URL + "/download/desktopapp";
    }

    @Override
    public List<FileEntry> getMembers() {
        List<FileEntry> list = new ArrayList<FileEntry>();
        // Builds a new sorted list on each call, so callers can change it without touching the
        // map; the order comes from FileEntryComparator.
        for (long key : entriesById.keySet()) {
            list.add(entriesById.get(key));
        }
        Collections.sort(list, new FileEntryComparator());
        return list;
    }

    @Override
    public int removeMember(FileEntry entry) {
        // A missing entry or key returns 400 and sends nothing; otherwise the chat manager's
        // result is returned, and the reply arrives in onResponse with this entry as the cookie.
        if (entry == null || entry.getKey() == null) {
            return 400;
        }
        FolderInfoBuilder fib = FolderInfo.newBuilder();
        fib.setAppKey(entry.getKey());
        String action = "AGENT_REQUEST_LIST_FOLDER";
        signRequest(fib, action);
        return session.getChatManager().sendRequest(fib.build(), this, entry);
    }

    @Override
    public int addItem(ResourceEntry entry) {
        if (entry == null || entry.getKey() == null) {
            return 400;
        }
        FolderInfoBuilder fib = FolderInfo.newBuilder();
        fib.setAppKey(entry.getKey());
        // The path is optional; without it the folder request carries only the app key.
        if (entry.getPath() != null) {
            fib.setPath(entry.getPath());
        }
        String method = "AGENT_REQUEST_LIST_FOLDER";
        signRequest(fib, method);
        return session.getChatManager().sendRequest(fib.build(), this, entry);

    }

    @Override
    public int addItemWithOptions(ResourceEntry item, BoardItem board) {
        // board must be non-null; its id is passed on as a String.
        return requestUpload(item, board.getBoardId());
    }

    private int requestUpload(ResourceEntry item, String boardId) {
        if (item == null || item.getKey() == null || boardId == null) {
            return 400;
        }
        RequestMessageBuilder rmb = RequestMessage.newBuilder();
        rmb.setBoardId(boardId);
        FolderInfoBuilder fib = FolderInfo.newBuilder();
        fib.setAppKey(item.getKey());
        if (item.getPath() != null) {
            fib.setPath(item.getPath());
        }
        String method = "AGENT_REQUEST_UPLOAD_RESOURCE";
        signRequest(fib, method);
        // The IMPORTENTRY cookie routes the reply to the onReady or onFailed branch of onResponse,
        // not to an entry.
        return session.getChatManager().sendRequest(rmb.build(), fib.build(), this, "IMPORTENTRY");
    }

    @Override
    public void inviteMember(FileEntry member, String secretKey) {
        // Registering a key again replaces the earlier secret.
        secretKeys.put(member.getKey(), secretKey);
    }

    @Override
    public void addMember(FileEntry member) {
        // Removing the secret makes later requests and URLs for this key go unsigned.
        secretKeys.remove(member.getKey());
    }


    private void signRequest(FolderInfoBuilder fib, String method) {
        String appKey = fib.getAppKey();
        String secretKey = secretKeys.get(appKey);
        // With no secret or an empty one, the builder gets no timestamp or signature and the
        // request is sent as it is.
        if (StringUtils.isEmpty(secretKey)) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        fib.setTimestamp(timestamp);
        //Get the secret key, and sign the request
        StringBuilder sb = new StringBuilder();
        // The string to sign is the method, the timestamp in milliseconds and the nonce, separated
        // by newlines. For example, AGENT_REQUEST_LIST_FOLDER, 1700 and nonce n give
        // AGENT_REQUEST_LIST_FOLDER\n1700\nn, which is keyed with the secret through HMAC-SHA1.
        sb.append(method).append("\n").append(fib.getTimestamp()).append("\n")
                .append(fib.getNonce());
        try {
            String sw = EncodingUtils.hmacSha1(sb.toString(), secretKey);
            sw = sw.replace("\n", "");
            fib.setSignature(sw);
        } catch (SignatureException e) {
            LOG.error(e.toString());
        }
    }

    /**
     * Does nothing when a request finishes; replies are handled in onResponse.
     */
    @Override
    public void onRequestFinished(Object cookie, String path, String result, PageCallback pageCallback, DownloadCallback response) {
    }

    @Override
    public PageInfo findPageById(long id) {
        return null;
    }
}
