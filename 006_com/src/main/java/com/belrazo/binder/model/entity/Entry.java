/*
 * Represents a file entry or folder whose attributes come from the SDK property store. getEntries
 * fetches child entries with a RETRIEVE_LIST request and rebuilds the single list held by the
 * instance from the reply. downloadThumbnailPath fetches the thumbnail path asynchronously through
 * the base class.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Entry extends EntityBase {

    /**
     * Child list owned by this entry and handed out by getEntries. The same instance is reused, so
     * earlier callers see it cleared and refilled.
     */
    private List<Entry> mEntries;

    public Entry() {
        super();
        mEntries = new ArrayList<Entry>();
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

    /**
     * Delegates to getPropertyValueAsync, so the listener gets progress updates and then either
     * the path or an error.
     */
    public void downloadThumbnailPath(OnDownloadListener cb) {
        super.getPropertyValueAsync("thumbnail_path", cb);
    }

    /**
     * Clears the list before sending, so if the request fails or returns no entries the caller
     * gets an empty list. Each child copies this entry's object id and takes its own id from the
     * reply.
     */
    public List<Entry> getEntries() {
        mEntries.clear();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "entries");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();

                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Get file entries data
                    JsonResponseData datas = response.getDatas();
                    if (datas == null) {
                        return;
                    }

                    List<JsonResponseData> dataEntries = datas.datasWithKey("entries");
                    if (dataEntries != null) {
                        for (JsonResponseData data : dataEntries) {
                            String id = data.stringValueWithKey("id");

                            Entry entry = new Entry();
                            entry.setId(id);
                            entry.setObjectId(mObjectId);
                            mEntries.add(entry);
                        }
                    }
                }
            }
        });
        return mEntries;
    }

}
