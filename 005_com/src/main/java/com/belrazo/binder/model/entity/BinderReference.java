/*
 * Represents a binder reference that points at files or pages, reading its flags and times from
 * EntityBase properties. getFiles sends a RETRIEVE_LIST request for reference_files and turns each
 * entry into a BinderFile or a BinderPage. Every call reuses one list. The sequence and the
 * creator are each read once and then served from fields.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Entity class for Binder Reference.
 */
public class BinderReference extends EntityBase {

    /**
     * The single list instance returned by every getFiles call; each call clears it before
     * refilling it.
     */
    private List<EntityBase> files;
    private BinderMember creatorCache;

    /**
     * -1 marks the sequence as not yet read, so a stored negative sequence would be read again on
     * every call.
     */
    private long sequenceCache = -1;

    public BinderReference() {
    }

    public BinderReference(String id, String objectId) {
        super(id, objectId);
    }


    /**
     * Get a list of EntityBase object.
     *
     * @return A list of EntityBase object
     */
    public List<EntityBase> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }

        // Clearing the shared list also empties any list a caller kept from an earlier getFiles
        // call.
        files.clear();
        JsonRequest json = new JsonRequest("RETRIEVE_LIST");
        json.setRequestId(UUID.randomUUID().toString());
        json.setObjectId(mObjectId);
        json.setItemId(mId);
        json.addDataItem("property", "reference_files");
        mBinderSdk.sendRequest(json, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String rid) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // A success without data or without reference_files leaves the list empty.
                    if (data == null) return;

                    List<JsonResponseData> datas = data.datasWithKey("reference_files");
                    if (datas == null) return;

                    for (JsonResponseData d : datas) {
                        String id = d.stringValueWithKey("id");
                        String type = d.stringValueWithKey("type");
                        // Entries whose type is neither FILE nor PAGE, including a missing type,
                        // are skipped.
                        if ("FILE".equals(type)) {
                            BinderFile file = new BinderFile();
                            file.setId(id);
                            file.setObjectId(mObjectId);
                            files.add(file);
                        } else if ("PAGE".equals(type)) {
                            BinderPage page = new BinderPage();
                            page.setId(id);
                            page.setObjectId(mObjectId);
                            files.add(page);
                        }
                    }
                }
            }
        });

        return files;
    }

    /**
     * Check if this BinderReference is deleted already.
     *
     * @return true if this BinderReference is deleted, false otherwise
     */
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Check if the original file this reference refers to is deleted or not.
     *
     * @return true if the original file this reference refers to is deleted.
     */
    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }

    public final long getSequence() {
        if(sequenceCache < 0) {
            sequenceCache = getPropertyLongValue("sequence");
        }
        return sequenceCache;
    }

    public final long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public final long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public final BinderMember getCreator() {
        // Unlike the page version, the creator is resolved only once. After the first non-empty
        // id, the cached member is returned even if the creator property later changes. An empty
        // id leaves the cache null and is tried again on the next call.
        if(creatorCache == null) {
            String id = super.getProperty("creator");
            if(!TextUtils.isEmpty(id)) {
                creatorCache = new BinderMember(mObjectId, id);
            }
        }
        return creatorCache;
    }
}
