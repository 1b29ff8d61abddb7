/*
 * Keeps a per-user index of resource files stored on disk and runs the HTTP downloads and uploads
 * that fill it. loadResources rebuilds the index from the saved list and from the files found on
 * disk, and stores the userId that every later storage path is built with. The index is
 * resourceMap, resourceOrderQueue and totalSize, always changed together through cacheResource and
 * removeResource. Requests wait in an upload or a download queue and start only while online and
 * while a slot is free; the HttpTransport callbacks move or copy finished files into the cache,
 * index them, free the slot and start the next request. Results reach each caller's
 * ResourceCallback through events posted to the Reactor, and onTick saves the index after changes
 * and evicts stale entries when the cache grows past the session's limit.
 */
package com.belrazo.binder.resource;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpTransport;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.transport.NamedEvent;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.timer.TickListener;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardPageList;
import com.belrazo.board.BoardProto.BoardPageRange;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.BoardStatusType;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;

/**
 * Registers itself as the HttpCallback of every transfer it starts, passing the ResourceRequest as
 * userData so each callback can recover the request, its type and its caller. It is also a
 * TickListener, which drives saving and eviction.
 */
public class ResourceManager implements HttpCallback, TickListener {
    private static final TagLogger LOG = TagLogger.forClass(ResourceManager.class);
    private BinderSession binder = null;
    private String userId = null;
    /**
     * Pending uploads, taken in FIFO order. Every access is synchronized on the list itself
     * because callbacks and public calls may arrive on different threads.
     */
    private List<ResourceRequest> uploadQueue = new ArrayList<ResourceRequest>();
    /**
     * Pending downloads, guarded the same way. New requests are inserted at index 0, so the most
     * recent download request is started first.
     */
    private List<ResourceRequest> downloadQueue = new ArrayList<ResourceRequest>();
    /**
     * Maps each cached hash to a label holding its last-access time (the entry's startPage).
     * onTick sorts these labels to pick an eviction candidate. cacheResource and removeResource
     * keep its keys equal to resourceMap's keys and log when the two sizes differ.
     */
    private ConcurrentHashMap<String, TimestampedLabel> resourceOrderQueue = new ConcurrentHashMap<String, TimestampedLabel>();
    /**
     * Sum of the duration field, which holds the file length in bytes, over all entries in
     * resourceMap. It is compared against the session's cache limit in onTick.
     */
    private long totalSize = 0;
    // cache only from id to path
    private ConcurrentHashMap<String, String> hashToPath = new ConcurrentHashMap<String, String>();

    /**
     * The index itself: hash to BoardPageRange, where title is the hash, duration the file length,
     * startPage the last access time and endPage the time the entry was first created.
     */
    private ConcurrentHashMap<String, BoardPageRange> resourceMap = new ConcurrentHashMap<String, BoardPageRange>();
    /**
     * Set whenever the index changes; persistResources writes the list to storage only while this
     * is true and then clears it.
     */
    private boolean dirty = false;
    /**
     * Number of queued uploads currently in flight; raised in startUpload and lowered in onData or
     * onError. Immediate uploads are not counted.
     */
    private int uploadingCount = 0;
    /**
     * Number of downloads in flight; raised in startDownload and lowered in onComplete or onError.
     */
    private int downloadingCount = 0;
    /**
     * Gates every queue start: while false, requests stay queued until setOnline(true) drains
     * them.
     */
    private boolean online = false;

    /**
     * Non-null while an immediate upload is in flight. A second immediate upload is refused with
     * 409 until onData or onError clears this field.
     */
    private HttpTransport immediateUpload = null;
    /**
     * Counts onTick calls between saves of the index.
     */
    private int tickCount = 0;
    public ResourceManager(BinderSession binder) {
        this.binder = binder;
    }

    /**
     * Switches the manager to a user. It empties both queues and all index maps, then rebuilds the
     * index from disk. Transfer counters and immediateUpload are left as they are, so transfers
     * already running still free their slots when their callbacks arrive.
     */
    public void loadResources(String userId) {
        this.userId = userId;

        synchronized (uploadQueue) {
            uploadQueue.clear();
        }
        synchronized (downloadQueue) {
            downloadQueue.clear();
        }

        hashToPath.clear();
        resourceMap.clear();
        resourceOrderQueue.clear();

        // The returned map is used as keyed by hash. Each saved entry that finds its file removes
        // it from the map, so afterwards the map holds only files that had no saved entry.
        Map<String, File> files = binder.getLocalStorage().listResources(userId);

        BoardPageList list = binder.getLocalStorage().loadResources(userId);
        if (list != null) {
            // A saved entry is kept only when its file still exists, and it keeps its saved
            // timestamps. For example, with saved entries A and B and files A and C on disk, A is
            // kept with its current length, B is dropped and C is added as new below.
            for (BoardPageRange item : list.getItemsList()) {

                String hash = item.getTitle();
                File file = files.get(hash);
                long length = 0;
                if(file != null) {
                    length = file.length();
                }

                if (files.get(hash) != null) {
                    BoardPageRange.Builder builder = BoardPageRange.newBuilder();
                    builder.mergeFrom(item);
                    builder.setDuration(length); // update file length
                    cacheResource(builder.build());
                    files.remove(hash);
                }
            }
        }

        // add resources found on disk but missing from the saved list
        if(files != null) {
            // Files with no saved entry are indexed under their file name, with both timestamps
            // set to now. Their length still counts toward totalSize.
            for (File file : files.values()) {
                String hash = file.getName();
                long length = 0;
                if(file != null) {
                    length = file.length();
                }

                BoardPageRange.Builder builder = BoardPageRange.newBuilder();
                builder.setTitle(hash);
                long timestamp = System.currentTimeMillis();
                builder.setEndPage(timestamp);
                builder.setStartPage(timestamp);
                builder.setDuration(length); // update file length
                cacheResource(builder.build());
                dirty = true; // mark dirty, persist to disk later.
            }
        }
        LOG.debug("user_id=" + userId + ", resources_count=" + resourceMap.size());
        // Copied from the session directly because setOnline acts only on a change of value.
        online = binder.isUserOnline();
    }

    /**
     * Returns the cache path of an indexed hash, or null when the hash is null or not indexed.
     * Whether the file still exists is not checked.
     */
    public String getResourcePath(String hash) {
        if (hash == null) {
            return null;
        }

        BoardPageRange cachedItem = resourceMap.get(hash);
        if (cachedItem != null) {
            // updates date timestamp.
            BoardPageRange.Builder builder = BoardPageRange.newBuilder();
            // A hit counts as an access: startPage is set to now, which also refreshes the entry's
            // label in resourceOrderQueue and delays its eviction. totalSize is unchanged because
            // cacheResource subtracts the old length before adding the same length again.
            builder.mergeFrom(cachedItem);
            builder.setStartPage(System.currentTimeMillis());
            cacheResource(builder.build());
            dirty = true;

            return binder.getLocalStorage().getResourcePath(hash, userId);
        }
        return null;
    }

    /**
     * Returns a path at once when the hash is cached or listed in hashToPath. Otherwise it queues
     * a download and returns null, and the caller later learns the final path through its
     * callback.
     */
    public String downloadResource(String hash, String url, ResourceCallback callback,
                                   Object userData) {
        String path = getResourcePath(hash);
        if (path != null) {
            return path;
        }

        if (hash != null) {
            String tmpPath = hashToPath.get(hash);
            if (tmpPath != null) {
                LOG.debug("uploading item, hash=" + hash + ", path=" + tmpPath);
                return tmpPath;
            }
        }

        String real_url = buildUrl(url);

        // The download is written to this temporary path; onComplete moves the file to the cache
        // path for the hash.
        String tmpPath = binder.getLocalStorage().newTmpPath(hash, userId);

        ResourceRequest request = new ResourceRequest(real_url, tmpPath, hash,
                ResourceType.RESOURCE_DOWNLOAD, callback, userData);
        synchronized (downloadQueue) {
            LOG.debug("no cached item, hash=" + hash + ", url=" + url + ", dqueue_count="
                    + downloadQueue.size());
            // Inserted at the front, so a newer request is served before older ones that are still
            // waiting.
            downloadQueue.add(0, request);
        }

        // Whether the download actually starts now depends on being online and on a free download
        // slot.
        processDownloadQueue();
        return null;
    }

    /**
     * Shorthand for uploadFile with followRedirect set to true and isMedia set to false, which
     * makes onData copy the uploaded file into the cache.
     */
    public int queueUpload(String path, String strServerPath, ResourceCallback callback,
                           Object userData) {
        return uploadFile(path, strServerPath, true, false, callback, userData);
    }

    /**
     * Returns 404 when the path is not an existing regular file. Otherwise it queues the upload
     * and returns 10001, which means queued, not finished. The request carries no hash, so onData
     * does not add the uploaded file to the cache.
     */
    public int uploadFile(String path, String strServerPath, boolean followRedirect,
                          boolean isMedia, ResourceCallback callback, Object userData) {
        String real_url = null;

        File file = new File(path);

        boolean isExist = file.exists();
        boolean isFile = file.isFile();
        if (!isExist || !isFile) {
            LOG.error("path=" + path + ", exist=" + isExist + ", isFile=" + isFile);
            return 404;
        }

        real_url = buildUrl(strServerPath);

        ResourceRequest request = new ResourceRequest(real_url, path, null,
                ResourceType.RESOURCE_UPLOAD, callback, userData);
        // isMedia is stored as the request's finished flag and followRedirect as its running flag.
        // onData reads isFinished to decide between copying the source into the cache and deleting
        // the source.
        request.setFinished(isMedia);
        request.setRunning(followRedirect);

        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();

        return 10001;
    }

    /**
     * Skips the queue and the upload slot, but only one immediate upload may run at a time. It
     * returns 404 for a missing or empty file, 10201 when offline, 409 while another is running,
     * and otherwise the transport result, with 0 turned into 10001.
     */
    public int uploadImmediately(String path, String strServerPath, ResourceCallback callback,
                                 Object userData) {
        String real_url = null;

        File file = new File(path);

        boolean isExist = file.exists();
        boolean isFile = file.isFile();
        if (!isExist || !isFile) {
            LOG.error("path=" + path + ", exist=" + isExist + ", isFile=" + isFile);
            return 404;
        }

        if (!this.online) {
            return 10201;
        }

        if (immediateUpload != null) {
            return 409;
        }

        real_url = buildUrl(strServerPath);

        ResourceRequest request = new ResourceRequest(real_url, path, null,
                ResourceType.RESOURCE_UPLOAD_IMMEDIATELY, callback, userData);

        // This check runs before immediateUpload is set, so an empty file is refused without
        // occupying the immediate slot.
        if (LocalStorage.getFileSize(path) == 0) {
            return 404;
        }

        immediateUpload = new HttpTransport();
        int ret = immediateUpload.postLocalFile(real_url, path,
                binder.getSession().getLoginToken(), this, request);

        if (ret == 0) {
            ret = 10001;
        }

        return ret;
    }

    /**
     * At most one queued upload runs at a time.
     */
    private boolean canUpload() {
        return uploadingCount < 1;
    }

    /**
     * At most two downloads run at a time.
     */
    private boolean canDownload() {
        return downloadingCount < 2;
    }

    /**
     * Starts at most one upload per call, which is enough for a one-slot limit. It is called after
     * every enqueue, when going online, and after every upload result.
     */
    public void processUploadQueue() {
        if (!online || !canUpload()) {
            return;
        }

        synchronized (uploadQueue) {
            if (uploadQueue.size() > 0) {
                ResourceRequest request = uploadQueue.remove(0);
                startUpload(request);
            }
        }
    }

    /**
     * Answers queued requests that no longer need the network, then starts the first one that does
     * and stops. For example, with queue [X cached, Y in hashToPath, Z new], X and Y are completed
     * from the cache and Z is started. A second free slot is filled on the next call.
     */
    public void processDownloadQueue() {
        if (!online || !canDownload()) {
            return;
        }

        synchronized (downloadQueue) {
            while (downloadQueue.size() > 0) {
                ResourceRequest request = downloadQueue.remove(0);

                if (request.getName() != null && request.getName().length() > 0) {
                    BoardPageRange cachedPage = resourceMap.get(request.getName());

                    if (cachedPage != null) {
                        LOG.debug("cached url=" + request.getUrl() + ", hash=" + request.getName()
                                + ", dqueue_count=" + downloadQueue.size());

                        String id = request.getName();
                        String path = request.getPath();
                        if (!StringUtils.isEmpty(id)) {
                            // For a cached hash the callback gets the cache path instead of the
                            // request's temporary path.
                            path = binder.getLocalStorage().getResourcePath(id, userId);
                        }

                        notifyComplete(request, request.getTag(), request.getUrl(), path, null, null);
                        continue;
                    }

                    String tmpPath = hashToPath.get(request.getName());
                    if (tmpPath != null) {
                        LOG.debug("uploading item path=" + tmpPath + ", hash=" + request.getName());
                        notifyComplete(request, request.getTag(), request.getUrl(), request.getPath(), null, null);
                        continue;
                    }
                }

                // Only one download is started per call; the break leaves the remaining requests
                // for later calls.
                startDownload(request);
                break;
            }
        }
    }

    /**
     * Takes the upload slot before posting; onData or onError gives it back. Only plain and
     * multipart uploads are started here, because immediate uploads never enter the queue.
     */
    private void startUpload(ResourceRequest request) {
        LOG.info("upload queue item, url=" + request.getUrl()
                + ", path=" + request.getPath() + ", hash=" + request.getName()
                + ", type=" + request.getType());

        HttpTransport httpTransport = new HttpTransport();
        uploadingCount++;

        if (request.getType() == ResourceType.RESOURCE_UPLOAD) {
            httpTransport.postLocalFile(
                    request.getUrl(),
                    request.getPath(),
                    binder.getSession().getLoginToken(),
                    this, request);
        }
        else if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
            // Multipart requests send the protobuf payload together with a header map. onData
            // later reads that map as source path to hash.
            MultipartUploadRequest req = (MultipartUploadRequest)request;
            httpTransport.postProtobuf(
                    req.getUrl(),
                    req.getPayload(),
                    req.getHeaders(),
                    binder.getSession().getLoginToken(), this, req);
        }
        else {
            LOG.error("not support, type=" + request.getType()
                    + ", path=" + request.getPath());
        }
    }

    /**
     * Streams the body straight into the request's temporary path and takes one of the two
     * download slots.
     */
    private void startDownload(ResourceRequest request) {
        String tmpPath = request.getPath();

        LOG.info("download queue item, url=" + request.getUrl()
                + ", tmp path=" + request.getPath() + ", hash=" + request.getName()
                + ", type=" + request.getType());
        HttpTransport httpTransport = new HttpTransport();
        downloadingCount++;
        httpTransport.downloadToStream(request.getUrl(), tmpPath, binder.getSession().getLoginToken(), this, request);
    }

    /**
     * Acts only on a real change of value. Going online drains both queues; going offline only
     * stops new starts and leaves running transfers alone.
     */
    public void setOnline(boolean online) {
        if (this.online != online) {
            this.online = online;
            if (this.online) {
                processDownloadQueue();
                processUploadQueue();
            }
        }
    }

    @Override
    public void onProgress(HttpTransport sender, Object userData, String strURL, long lProgress,
                           long lTotal) {
        // Unlike results and errors, progress is forwarded directly on the calling thread instead
        // of being posted to the Reactor.
        ResourceRequest request = (ResourceRequest) userData;
        if (request == null || request.getCallback() == null) {
            return;
        }
        request.getCallback().onProgress(request.getTag(), request.getUrl(), lProgress, lTotal);
    }

    @Override
    public void onError(HttpTransport sender, Object userData, String strURL, int code) {
        // A 407 (proxy authentication required) is reported to the session before the request
        // itself is reported.
        if (code == 407) {
            if (binder != null) {
                LOG.error("BinderResourceMgr, onHttpError=408");
                binder.onProxyAuthorizationFailed();
            }
        }

        // After reporting the failure, the switch below frees the slot matching the request type
        // and starts the next queued request.
        ResourceRequest request = (ResourceRequest) userData;

        if(request == null) {
            return;
        }

        LOG.error("type=" + request.getType() + ", failed, error=" + code
                + ", url=" + request.getUrl() + ", path=" + request.getPath());
        if (request.getCallback() != null) {
            BoardItem payloadItem = null;
            if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                MultipartUploadRequest req = (MultipartUploadRequest) request;
                payloadItem = req.getPayload();
            }

            ConnectResponse connectResponse = null;
            // Downloads report no ConnectResponse. For the other types, the HTTP code is looked up
            // as a ResponseCode, and a code with no matching constant becomes
            // RESPONSE_ERROR_FAILED.
            if (request.getType() != ResourceType.RESOURCE_DOWNLOAD) {
                ResponseCode responseCode = ResponseCode.valueOf(code);
                if (responseCode == null) {
                    responseCode = ResponseCode.RESPONSE_ERROR_FAILED;
                }
                ConnectResponse.Builder builder = ConnectResponse.newBuilder();
                builder.setResponseCode(responseCode);
                connectResponse = builder.build();
            }

            notifyError(request, request.getTag(), request.getUrl(), code, connectResponse,
                    payloadItem);
        }

        // Without this release the counter would stay raised and canUpload or canDownload would
        // block the queue.
        switch (request.getType()) {
            case RESOURCE_DOWNLOAD:
            {
                downloadingCount--;
                processDownloadQueue();
                break;
            }
            case RESOURCE_UPLOAD:
            case RESOURCE_UPLOAD_MULTIPART:
            {
                uploadingCount--;
                processUploadQueue();
                break;
            }
            case RESOURCE_UPLOAD_IMMEDIATELY:
            {
                immediateUpload = null;
                break;
            }
        }
    }

    /**
     * @see HttpCallback#onComplete(com.belrazo.binder.http.HttpTransport, Object, String, int)
     */
    @Override
    public void onComplete(HttpTransport sender, Object userData, String strURL, int code) {
        // Handles finished downloads and any other transfer the transport reports here. A 407 code
        // is reported to the session first, as in onError.
        if (code == 407) {
            if (binder != null) {
                LOG.error("BinderResourceMgr, onHttpCompleted=408");
                binder.onProxyAuthorizationFailed();
            }
        }

        ResourceRequest request = (ResourceRequest) userData;

        if(request == null) {
            return;
        }

        // A 2xx code means success. A request with no hash just gets its own path back; otherwise
        // the file is moved into the cache and indexed.
        if (code >= 200 && code <= 299) {
            LOG.info("download ok, url=" + request.getUrl()
                    + ", tmp path=" + request.getPath() + ", hash=" + request.getName()
                    + ", type=" + request.getType());

            if (request.getName() == null || request.getName().length() == 0) {
                notifyComplete(request, request.getTag(), request.getUrl(), request.getPath(), null, null);
            } else {
                // The final location is derived from hash and user, so the same hash always maps
                // to the same cache file.
                String strNewPath = binder.getLocalStorage().getResourcePath(request.getName(), userId);

                boolean rep = binder.getLocalStorage().moveFile(request.getPath(), strNewPath);
                LOG.info("downloaded, url=" + request.getUrl() + ", path=" + request.getPath()
                        + ", hash=" + request.getName() + ", move=" + rep);

                File file = new File(strNewPath);
                // The length of the moved file becomes the entry's duration and is added to
                // totalSize by cacheResource.
                long length = file.length();

                long timestamp = System.currentTimeMillis();
                BoardPageRange.Builder builder = BoardPageRange.newBuilder();
                builder.setTitle(request.getName());
                builder.setEndPage(timestamp);
                builder.setStartPage(timestamp);
                builder.setDuration(length);
                cacheResource(builder.build());
                dirty = true;

                // The callback gets the cache path when the move succeeded, and the temporary path
                // otherwise.
                notifyComplete(request, request.getTag(), request.getUrl(), rep ? strNewPath
                        : request.getPath(), null, null);
            }
        } else {
            LOG.error("download failed, error=" + code + ", url=" + request.getUrl() + ", tmp path="
                    + request.getPath() + ", hash=" + request.getName() + ", type="
                    + request.getType());

            // A failed response leaves a partial file at the temporary path, so it is deleted
            // before the error is reported with a null url.
            binder.getLocalStorage().deleteFile(request.getPath());

            notifyError(request, request.getTag(), null, code, null, null);
        }

        // Only downloads free a slot here; upload slots are freed in onData or onError.
        if (request.getType() == ResourceType.RESOURCE_DOWNLOAD) {
            downloadingCount--;
            processDownloadQueue();
        }
    }

    /**
     * Handles the response body of plain, multipart and immediate uploads: it updates the cache,
     * reports success or failure and frees the slot.
     */
    @Override
    public void onData(HttpTransport sender, Object userData, String strURL, int code,
                       String strMimeType, byte[] data) {
        if (code == 407) {
            if (binder != null) {
                LOG.error("BinderResourceMgr, onHttpCompleted=408");
                binder.onProxyAuthorizationFailed();
            }
        }
        ResourceRequest request = (ResourceRequest) userData;

        ConnectResponse response = null;
        // Only a protobuf body is parsed. A parse failure is logged and leaves response null, just
        // as any other MIME type does.
        if ("application/x-protobuf".equals(strMimeType)) {
            try {
                response = ConnectResponse.PARSER.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            if (request != null) {
                LOG.error("upload response not supported, mime=" + strMimeType + ", url="
                        + request.getUrl() + ", path=" + request.getPath());
            }
        }

        if(request == null) {
            return;
        }

        // Ensures the callbacks below always get a non-null response, even when the body was
        // missing or unreadable.
        if (response == null) {
            ConnectResponse.Builder builder = ConnectResponse.newBuilder();
            builder.setResponseCode(ResponseCode.RESPONSE_ERROR_FAILED);
            builder.setMessage("No response.");
            response = builder.build();
        }

        if (code >= 200 && code <= 299) {
            LOG.info("upload ok, url=" + request.getUrl() + ", path=" + request.getPath()
                    + ", hash=" + request.getName() + ", type=" + request.getType());

            String strNewPath = binder.getLocalStorage().getResourcePath(request.getName(), userId);
            File file = null;
            if (request.getType() == ResourceType.RESOURCE_UPLOAD) {
                // The source already sits at the cache path, so the only step left is clearing the
                // hash from hashToPath.
                if (request.getPath().equals(strNewPath)) {
                    LOG.warn("");
                    hashToPath.remove(request.getName());
                } else if (request.getName() == null || request.getName().length() == 0) {
                    LOG.error("uploaded resource, url=" + request.getUrl() + ", path="
                            + request.getPath() + ", empty hash");
                } else {
                    // A request not flagged finished, or with no path, gets its source copied into
                    // the cache and indexed with the copied length and the current time. A
                    // finished request instead has its source file deleted and is not indexed.
                    if (!request.isFinished() || request.getPath() == null) {
                        boolean rep = false;
                        strNewPath = binder.getLocalStorage()
                                .getResourcePath(request.getName(), userId);
                        rep = binder.getLocalStorage().copyFile(request.getPath(), strNewPath);
                        LOG.info("uploaded resource, url=" + request.getUrl() + ", path="
                                + request.getPath() + ", hash=" + request.getName() + ", copy=" + rep);

                        file = new File(strNewPath);
                        long length = file.length();
                        long timestamp = System.currentTimeMillis();
                        BoardPageRange.Builder builder = BoardPageRange.newBuilder();
                        builder.setTitle(request.getName());
                        builder.setEndPage(timestamp);
                        builder.setStartPage(timestamp);
                        builder.setDuration(length);
                        cacheResource(builder.build());
                        dirty = true;
                    } else {
                        binder.getLocalStorage().deleteFile(request.getPath());
                    }

                    // Cleared once the upload succeeds, so later downloads of this hash no longer
                    // get the pending path from hashToPath.
                    hashToPath.remove(request.getName());
                }
            } else if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                MultipartUploadRequest req = (MultipartUploadRequest) request;
                // The header map is read as source path to hash; each hash is cached and cleared
                // from hashToPath separately.
                for (String path : req.getHeaders().keySet()) {
                    String hash = req.getHeaders().get(path);
                    if (hash == null || hash.length() == 0) {
                        LOG.error("uploaded multipart resource, url=" + request.getUrl()
                                + ", path=" + path + ", empty hash");
                        continue;
                    }

                    if (!request.isFinished() || request.getPath() == null) {
                        // strNewPath starts as the cache path for the request's own name. It is
                        // replaced inside this branch, so later entries compare against the path
                        // set for the entry before them.
                        if (!strNewPath.equals(path)) {
                            boolean rep = false;
                            strNewPath = binder.getLocalStorage().getResourcePath(hash, userId);
                            rep = binder.getLocalStorage().copyFile(path, strNewPath);
                            LOG.info("uploaded multipart resource, url=" + request.getUrl()
                                    + ", path=" + path + ", hash=" + hash + ", copy=" + rep);

                            file = new File(strNewPath);
                            long length = file.length();
                            long timestamp = System.currentTimeMillis();
                            BoardPageRange.Builder builder = BoardPageRange.newBuilder();
                            builder.setTitle(hash);
                            builder.setEndPage(timestamp);
                            builder.setStartPage(timestamp);
                            builder.setDuration(length);
                            cacheResource(builder.build());
                            dirty = true;
                        }
                    } else
                    {
                        // On this branch the request's own path is deleted, not the path of the
                        // current header entry.
                        binder.getLocalStorage().deleteFile(request.getPath());
                    }

                    hashToPath.remove(hash);
                }
            }

            // Multipart requests report the payload returned by their own getPayload.
            BoardItem payloadItem = request.getPayload();
            if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                MultipartUploadRequest req = (MultipartUploadRequest) request;
                payloadItem = req.getPayload();
            }
            notifyUploadComplete(request, request.getTag(), request.getUrl(), request.getPath(),
                    response, payloadItem);
        } else {
            LOG.error("upload failed, error=" + code + ", url=" + request.getUrl() + ", path="
                    + request.getPath());
            // The response passed on is either the parsed body or the synthesized failure built
            // above.
            if (request.getCallback() != null) {
                BoardItem payloadItem = null;
                if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                    MultipartUploadRequest req = (MultipartUploadRequest) request;
                    payloadItem = req.getPayload();
                }
                notifyError(request, request.getTag(), null, code, response, payloadItem);
            }
        }

        // Queued upload types free their slot and pull the next request; an immediate upload
        // clears its guard instead.
        if (request.getType() == ResourceType.RESOURCE_UPLOAD
                || request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
            uploadingCount--;
            processUploadQueue();
        } else if (request.getType() == ResourceType.RESOURCE_UPLOAD_IMMEDIATELY) {
            immediateUpload = null;
        }
    }

    /**
     * Redirects are not handled here; nothing is done when one is reported.
     */
    @Override
    public void onRedirect(HttpTransport sender, Object userData, String strBaseUrl,
                           HttpResponse response) {
    }

    @Override
    public void onTick() {
        // Saves the index on every eleventh call, for example on calls 11 and 22, and only when
        // dirty is set.
        tickCount++;
        if (tickCount > 10) {
            persistResources();
            tickCount = 0;
        }

        // A cache limit of zero or less turns eviction off. Otherwise at most one entry is removed
        // per tick, and only when totalSize is over the limit.
        if (binder == null)
            return;
        // delete at most one object at a time
        if (binder.getCacheLimit() > 0 && totalSize > binder.getCacheLimit()
                && resourceOrderQueue.size() > 0) {
            long timestamp = System.currentTimeMillis();
            List<TimestampedLabel> list = new ArrayList<TimestampedLabel>();
            list.addAll(resourceOrderQueue.values());
            // Takes a copy of all labels and sorts it, then looks only at the first one in the
            // comparator's order.
            Collections.sort(list, new TimestampedLabel.TimestampComparator());

            TimestampedLabel oldestPage = list.get(0);
            // An entry is evicted only if its last access is more than 86,400,000 ms (24 hours)
            // ago. For example, with limit 100 MB and totalSize 120 MB, a first entry last
            // accessed 30 hours ago is removed, while one accessed 2 hours ago blocks eviction for
            // this tick.
            if (timestamp - oldestPage.getTimestamp() > 24 * 3600 * 1000) {
                String id = oldestPage.getLabel();
                // The path is built before the entry leaves the index. removeResource also
                // subtracts the entry's length from totalSize before the file itself is deleted.
                String path = binder.getLocalStorage().getResourcePath(id, userId);
                removeResource(id);

                binder.getLocalStorage().deleteFile(path);
            }
        }
    }

    private void persistResources() {
        if (!dirty) {
            return;
        }

        BoardPageList.Builder builder = BoardPageList.newBuilder();
        // ConcurrentHashMap holds no null keys. A value can still be gone by the time of the get
        // if the entry was removed meanwhile, which is why both checks skip quietly.
        for (String strId : resourceMap.keySet()) {
            if (strId == null)
                continue;

            BoardPageRange item = resourceMap.get(strId);
            if (item == null)
                continue;

            builder.addItems(item);
        }
        BoardPageList hashes = builder.build();
        binder.getLocalStorage().saveResources(hashes, userId);
        dirty = false;
    }

    /**
     * Prefixes the board domain to a path built by a caller; a null argument becomes the text null
     * under string concatenation.
     */
    private String buildUrl(String url) {
        return SDKConstant.BOARD_DOMAIN_URL + url;
    }

    /**
     * Endpoint for the multipart board uploads below.
     */
    private String getBoardUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(SDKConstant.BOARD_DOMAIN_URL);
        sb.append("/board");
        return sb.toString();
    }

    /**
     * Endpoint for uploadPictures.
     */
    private String getUserUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(SDKConstant.BOARD_DOMAIN_URL);
        sb.append("/user");
        return sb.toString();
    }

    /**
     * Requires a board header with exactly one page tag, and returns 400 otherwise. Up to three
     * local files are taken from the page's hash, extra and metadata fields. Empty fields are
     * skipped, and a non-empty path that is not an existing regular file returns 404 before
     * anything is queued.
     */
    public int uploadPageImages(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()
                || payload.getHeader().getBoard().getTagsCount() != 1) {
            return 400;
        }

        Page page = payload.getHeader().getBoard().getTags(0);

        String path;
        File file;
        // Keys are source paths with empty values, so two fields naming the same file produce a
        // single entry.
        Map<String, String> files = new HashMap<String, String>();

        {
            path = page.getHash();

            if (path == null || path.length() == 0) {
                // no vector, skip
            } else {
                file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("vector, path=" + path + ", exist=" + isExist + ", isFile=" + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        {
            path = page.getExtra();

            if (path == null || path.length() == 0) {
                // no background, skip
            } else {
                file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("background, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        {
            path = page.getMetadata();

            if (path == null || path.length() == 0) {
                // no thumbnail, skip
            } else {
                file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("thumbnail, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        // Returns 10001 once the multipart request is queued; the outcome arrives through
        // onSuccess or onFailure.
        String url = getBoardUrl();
        MultipartUploadRequest request = new MultipartUploadRequest(
                url,
                payload,
                files,
                callback, userData);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Besides the single page, the page must hold exactly one layer, and that layer's file path is
     * the only file sent; otherwise 400 is returned.
     */
    public int uploadComment(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()
                || payload.getHeader().getBoard().getTagsCount() != 1) {
            return 400;
        }

        Page page = payload.getHeader().getBoard().getTags(0);

        if (page.getLayerCount() != 1) {
            return 400;
        }

        Annotation2 comment = page.getLayer(0);
        Map<String, String> files = new HashMap<String, String>();

        {
            String path = comment.getFilePath();

            if (path == null || path.length() == 0) {
                // no comment file, skip
            } else {
                File file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("comment, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        String url = getBoardUrl();
        MultipartUploadRequest request = new MultipartUploadRequest(
                url,
                payload,
                files,
                callback, userData);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Checks that the page has exactly one item, then requires every page entry's url to be an
     * existing file. Empty urls are not skipped here, so one fails with 404. With no page entries,
     * the request is queued with an empty file map.
     */
    public int uploadElements(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()
                || payload.getHeader().getBoard().getTagsCount() != 1) {
            return 400;
        }

        Page page = payload.getHeader().getBoard().getTags(0);

        if (page.getItemCount() != 1) {
            return 400;
        }

        Map<String, String> files = new HashMap<String, String>();

        for (int i = 0; i < page.getPageCount(); i++) {
            String path = page.getPage(i).getUrl();

            File file = new File(path);
            boolean isExist = file.exists();
            boolean isFile = file.isFile();
            if (!isExist || !isFile) {
                LOG.error("element resource, path=" + path + ", exist=" + isExist + ", isFile="
                        + isFile);
                return 404;
            } else {
                files.put(path, "");
            }
        }

        String url = getBoardUrl();
        MultipartUploadRequest request = new MultipartUploadRequest(
                url,
                payload,
                files,
                callback, userData);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Needs an info header instead of a board one. Three info fields are used as local picture
     * paths at 1x, 2x and 4x, and the request is posted to the user endpoint.
     */
    public int uploadPictures(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasInfo()) {
            return 400;
        }

        BoardInfo5 info = payload.getHeader().getInfo();

        Map<String, String> files = new HashMap<String, String>();

        {
            String path = info.getOrganizationId();

            if (path == null || path.length() == 0) {
                // no picture, skip
            } else {
                File file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("picture, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        {
            String path = info.getCompanyName(); // 2xpicture

            if (path == null || path.length() == 0) {
                // no 2x picture, skip
            } else {
                File file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("picture2x, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        {
            String path = info.getJobTitle(); // 4xpicture

            if (path == null || path.length() == 0) {
                // no 4x picture, skip
            } else {
                File file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("picture4x, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        String url = getUserUrl();
        MultipartUploadRequest request = new MultipartUploadRequest(
                url,
                payload,
                files,
                callback, userData);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Runs the failure callback later as a Reactor event, not inside the transport callback. The
     * callback receives the request's own tag and payload. A request without a callback is dropped
     * silently.
     */
    private void notifyError(final ResourceRequest request, final Object userData,
                             final String url, final int code, final ConnectResponse response, final BoardItem payload) {
        if (request == null || request.getCallback() == null)
            return;

        NamedEvent task = new NamedEvent("onHttpError") {
            @Override
            public void execute() {
                request.getCallback().onFailure(request.getTag(), url, request.getPayload(), response);
            }
        };
        Reactor.getInstance().post(task);
    }

    /**
     * Posts onCompleted with the given user data, url and path; no response or payload reaches the
     * callback.
     */
    private void notifyComplete(final ResourceRequest request, final Object userData,
                                final String url, final String path, final ConnectResponse response, final BoardItem payload) {
        if (request == null || request.getCallback() == null)
            return;

        NamedEvent task = new NamedEvent("onHttpCompleted") {
            @Override
            public void execute() {
                request.getCallback().onCompleted(userData, url, path);
            }
        };
        Reactor.getInstance().post(task);
    }

    /**
     * Posts onSuccess with the server response and the board payload, so the caller can match the
     * result with what it sent.
     */
    private void notifyUploadComplete(final ResourceRequest request, final Object userData,
                                      final String url, final String path, final ConnectResponse response, final BoardItem payload) {
        if (request == null || request.getCallback() == null)
            return;

        NamedEvent task = new NamedEvent("onHttpCompleted") {
            @Override
            public void execute() {
                request.getCallback().onSuccess(userData, url, path, payload, response);
            }
        };
        Reactor.getInstance().post(task);
    }

    /**
     * Requires a board with exactly one annotation. The annotation's file path is optional, and an
     * empty one queues a payload-only multipart request.
     */
    public int uploadBoardAnnotation(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()) {
            return 400;
        }

        BoardInfo7 board = payload.getHeader().getBoard();

        if (board.getAnnotationCount() != 1) //only one annotation can be uploaded
            return 400;

        Annotation2 annotation = board.getAnnotation(0);
        Map<String, String> files = new HashMap<String, String>();

        {
            String path = annotation.getFilePath();

            if (path == null || path.length() == 0) {
                // no picture, skip
            } else {
                File file = new File(path);
                boolean isExist = file.exists();
                boolean isFile = file.isFile();
                if (!isExist || !isFile) {
                    LOG.error("picture, path=" + path + ", exist=" + isExist + ", isFile="
                            + isFile);
                    return 404;
                } else {
                    files.put(path, "");
                }
            }
        }

        String url = getBoardUrl();
        MultipartUploadRequest request = new MultipartUploadRequest(
                url,
                payload,
                files,
                callback, userData);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Requires a board with exactly one member, whose url is the local file to send and whose
     * subtitle and parentId go into the server path. The destination folder comes from the first
     * status of type RESOURCE_REQUEST_RESOURCE_TYPE.
     */
    public int uploadBoardResource(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()) {
            return 400;
        }

        BoardInfo7 board = payload.getHeader().getBoard();

        if (board.getMembersCount() != 1) //only one resource file can be uploaded
            return 400;

        String realUrl = null;
        BoardPage resource = board.getMembers(0);

        String folder = null;
        for (BoardStatus status : payload.getItemsList()) {
            if (status.getType() == BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                folder = status.getMessage();
                break;
            }
        }

        try {
            if (board.getStrokesCount() > 0) {//upload a file attached to a todo
                BoardInfo3 currentAction = board.getStrokes(0);
                // When the first stroke has no comments, realUrl stays null here.
                if (currentAction != null && currentAction.getCommentsCount() > 0) {
                    String ref = currentAction.getComments(0).getReference();
                    String type_name = currentAction.getName();
                    if (currentAction.getStartTime() > 0) {
                        type_name = String.valueOf(currentAction.getStartTime());
                    }
                    if(!StringUtils.isEmpty(ref)) {
                        //todo with a reference
                        realUrl = "/board/" + board.getName() + "/todo/" + type_name + "/" +
                                URLEncoder.encode(resource.getSubtitle(), "utf-8") + "?type=original" + "&client_uuid=" + URLEncoder.encode(resource.getParentId(), "utf-8")
                                + "&ref=" + URLEncoder.encode(ref, "utf-8");

                    } else {
                        realUrl = "/board/" + board.getName() + "/todo/" + type_name + "/" +
                                URLEncoder.encode(resource.getSubtitle(), "utf-8") + "?type=original" + "&client_uuid=" + URLEncoder.encode(resource.getParentId(), "utf-8");

                    }
                }
            } else if (!StringUtils.isEmpty(folder) && folder.equals("cover")) { // cover
                // For a cover the result is, for example,
                // "/board/upload?id=b1&name=a+b.png&type=cover".
                realUrl = "/board/upload?id=" + board.getName() + "&name=" +
                        URLEncoder.encode(resource.getSubtitle(), "utf-8") + "&type=cover";
            } else if (StringUtils.isNotEmpty(folder)) {//file under folder
                // folder is appended without encoding, so it must already be URL-safe; subtitle
                // and parentId are encoded.
                realUrl = "/board/" + board.getName() + "/" + URLEncoder.encode(resource.getSubtitle(), "utf-8") + "?type=original" + "&client_uuid=" +
                        URLEncoder.encode(resource.getParentId(), "utf-8") +
                        "&name=" + URLEncoder.encode(resource.getSubtitle(), "utf-8") + "&destfolder=" + folder + "&newfile=" + URLEncoder.encode(resource.getParentId(), "utf-8");
            } else {//file under root folder
                realUrl = "/board/" + board.getName() + "/" + URLEncoder.encode(resource.getSubtitle(), "utf-8") + "?type=original" + "&client_uuid=" + URLEncoder.encode(resource.getParentId(), "utf-8") +
                        "&name=" + URLEncoder.encode(resource.getSubtitle(), "utf-8") + "&newfile=" + URLEncoder.encode(resource.getParentId(), "utf-8");
            }
        } catch (UnsupportedEncodingException exception) {
            LOG.error(exception.getMessage());
        }

        realUrl = buildUrl(realUrl);
        ResourceRequest request = new ResourceRequest(realUrl, resource.getUrl(), null,
                ResourceType.RESOURCE_UPLOAD, callback, userData);
        // The payload is kept on the request so the success and failure callbacks can hand it
        // back.
        request.setPayload(payload);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Requires exactly one page tag holding exactly one page resource, and returns 400 otherwise.
     * For example, board b1, timeout 3, type page, subtitle p.png and parentId c9 give
     * "/board/upload?id=b1&seq=3&type=page&name=p.png&client_uuid=c9".
     */
    public int uploadPageResource(BoardItem payload, ResourceCallback callback, Object userData) {
        if (payload == null || !payload.hasHeader() || !payload.getHeader().hasBoard()) {
            return 400;
        }

        BoardInfo7 board = payload.getHeader().getBoard();
        if(board.getTagsCount() != 1) //only one page status message can be uploaded
            return 400;

        Page page = board.getTags(0);

        String realUrl = null;
        if(page.getPageCount() != 1 ) //only one page resource file can be uploaded
            return 400;
        BoardPage resource = page.getPage(0);
        String type = null;
        for(BoardStatus status : payload.getItemsList()) {
            if(status.getType() == BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                // When no matching status exists, type stays null and string concatenation writes
                // the text null into the query.
                type = status.getMessage();
                break;
            }
        }

        try {
            realUrl = "/board/upload?id=" + board.getName() + "&seq=" + page.getTimeout() + "&type="+ type
                    + "&name=" + URLEncoder.encode(resource.getSubtitle(),"utf-8")
                    + "&client_uuid=" + URLEncoder.encode(resource.getParentId(),"utf-8");
        } catch (UnsupportedEncodingException exception) {
            LOG.error(exception.getMessage());
        }

        realUrl = buildUrl(realUrl);

        ResourceRequest request = new ResourceRequest(realUrl, resource.getUrl(), null,
                ResourceType.RESOURCE_UPLOAD, callback, userData);
        request.setPayload(payload);
        synchronized (uploadQueue) {
            uploadQueue.add(request);
        }
        processUploadQueue();
        return 10001;
    }

    /**
     * Drops queued downloads whose callback is this exact instance, compared by reference. Running
     * transfers and the upload queue keep their callbacks. Iterating backwards keeps the unvisited
     * indices valid while items are removed.
     */
    public Object removeCallbacks(ResourceCallback callback) {
        ResourceRequest request;
        synchronized (downloadQueue) {
            for (int i = downloadQueue.size() - 1; i >= 0; i--) {
                request = downloadQueue.get(i);
                if (request.callback == callback) {
                    downloadQueue.remove(request);
                }
            }
        }
        return null;
    }

    /**
     * Inserts or replaces an index entry and keeps totalSize and resourceOrderQueue in step with
     * it. Replacing subtracts the old length first: with old 300 and new 500 bytes, totalSize
     * rises by 200, not by 500.
     */
    private void cacheResource(BoardPageRange item) {
        BoardPageRange old = resourceMap.get(item.getTitle());
        if (old != null) {
            totalSize -= old.getDuration();
            resourceOrderQueue.remove(item.getTitle());
        }

        resourceMap.put(item.getTitle(), item);
        totalSize += item.getDuration();

        // The label's timestamp is the entry's startPage, the time the eviction check measures age
        // from.
        TimestampedLabel newPage = new TimestampedLabel(item.getStartPage(), item.getTitle());
        resourceOrderQueue.put(newPage.getLabel(), newPage);

        if (resourceOrderQueue.size() != resourceMap.size()) {
            LOG.error("hash = " + item.getTitle() + ", m_resourceOrderQueue = "
                    + resourceOrderQueue.size() + ",m_resourceMap = " + resourceMap.size());
        }
    }

    /**
     * Removes a hash from the index and from totalSize. The file on disk is left in place, so the
     * caller must delete it as onTick does. An unknown hash is only logged.
     */
    public void removeResource(String hash) {
        BoardPageRange item = resourceMap.get(hash);
        if (item == null) {
            LOG.error("resource not found, hash=" + hash);
            return;
        }

        resourceMap.remove(item.getTitle());
        totalSize -= item.getDuration();
        resourceOrderQueue.remove(item.getTitle());

        if (resourceOrderQueue.size() != resourceMap.size()) {
            LOG.error("hash = " + item.getTitle() + ", m_resourceOrderQueue = "
                    + resourceOrderQueue.size() + ",m_resourceMap = " + resourceMap.size());
        }
    }
}
