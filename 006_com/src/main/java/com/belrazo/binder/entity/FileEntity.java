/*
 * Wraps a file item and derives page entities from it. getPages sends a RETRIEVE_LIST request for
 * the pages property and fills a list from the response, while getFirstPage reads the first_page
 * property and keeps one cached PageEntity. Both build each page from the server's ID and this
 * file's object ID, so the pages resolve their properties in the same object.
 */
package com.belrazo.binder.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an uploaded file
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public final class FileEntity extends Entity {
    /**
     * The last page returned by getFirstPage, replaced only when the first_page ID changes.
     */
    private PageEntity firstPage;

    public FileEntity() {
        super();
    }

    /**
     * Gets the sub-pages of this file.
     *
     * @return The sub-pages
     */
    public final List<PageEntity> getPages() {
        String propName = "pages";
        final List<PageEntity> pages = new ArrayList<PageEntity>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addDataItem("property", propName);
        // The listener appends to the same list object that is returned below, so what the caller
        // sees depends on when sendRequest delivers the response.
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public final void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType codeType = response.getCodeType();
                if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData respData = response.getDatas();
                    List<JsonResponseData> datas = respData.datasWithKey("pages");
                    Iterator<JsonResponseData> iterator = datas.iterator();

                    while (iterator.hasNext()) {
                        JsonResponseData json = iterator.next();
                        // Null entries are skipped, so the list can be shorter than the server's
                        // array.
                        if (json == null) {
                            continue;
                        }
                        pages.add(map(json));
                    }
                }

            }
        });
        return pages;
    }

    private PageEntity map(JsonResponseData json) {
        String id = json.stringValueWithKey("id");
        PageEntity pageEntity = new PageEntity();
        pageEntity.setItemId(id);
        pageEntity.setObjectId(objectId);
        return pageEntity;
    }

    /**
     * Gets the first sub-page of this file.
     *
     * @return The first sub-page
     */
    public final PageEntity getFirstPage() {
        String firstPageId = super.getStringProperty("first_page");
        if (!StringUtils.isEmpty(firstPageId)){
            // The cached page is reused while the ID matches: reading p1 twice returns the same
            // object, while p1 and then p2 gives a new one.
            if (firstPage == null || !StringUtils.equals(firstPageId, firstPage.getItemId())) {
                firstPage = new PageEntity();
                firstPage.setItemId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            // A null or empty ID clears the cache, and the method returns null.
            firstPage = null;
        }

        return firstPage;
    }

}
