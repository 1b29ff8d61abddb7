/*
 * Represents an item whose name, type, time and size properties are read through EntityBase, and
 * which can fetch its thumbnail path or its child entries from the SDK. downloadThumbnailPath
 * allows only one thumbnail request at a time, tracked by thumbnailRequestId. getEntries sends a
 * RETRIEVE_LIST request whose response listener fills the entries list that the method returns.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Entry extends EntityBase {
    /**
     * Reused across getEntries calls: each call clears and refills this one instance.
     */
    private List<Entry> entries = new ArrayList<>();
    /**
     * Non-empty while a thumbnail request is in flight; reset to null once the SDK reports that
     * request done.
     */
    private String thumbnailRequestId;

    /**
     * Gets the SDK from SdkFactory and empty ids through the EntityBase default constructor; the
     * ids are set afterwards.
     */
    public Entry() {

    }

    public String getName() {
        return super.getProperty("name");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public boolean hasThumbnail() {
        return true;
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public long getModifiedTime() {
        return super.getPropertyLongValue("modified");
    }

    public long getLength() {
        return super.getPropertyLongValue("length");
    }

    public long getSubItemCount() {
        return super.getPropertyLongValue("length");
    }

    public void downloadThumbnailPath(final OnDownloadListener callback) {
        // A call made while a request is pending is dropped, and its callback is never invoked.
        if (StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailRequestId, new DownloadAdapter("thumbnail_path", callback) {
                @Override
                public void onResponse(final JsonResponse response, final String requestId) {
                    // DownloadAdapter passes the response to the callback first; the guard is
                    // released only after that, once the request is done.
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    public List<Entry> getEntries() {
        entries.clear();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        // Asks for the "entries" list property of this item.
        request.addDataItem("property", "entries");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // On a non-success code or missing data, the list stays empty after the clear
                // above.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData rspData = response.getDatas();
                    if (rspData == null) {
                        return;
                    }
                    List<JsonResponseData> childs = rspData.datasWithKey("entries");
                    if (childs == null) {
                        return;
                    }
                    for (JsonResponseData child : childs) {
                        String entryId = child.stringValueWithKey("id");

                        // Each child takes its own id from the response item and inherits this
                        // entry's object id.
                        Entry entry = new Entry();
                        entry.setId(entryId);
                        entry.setObjectId(mObjectId);
                        entries.add(entry);
                    }
                }
            }
        });

        // The listener fills this list, so its contents depend on when sendRequest delivers the
        // response.
        return entries;
    }
}
