/*
 * Reads binder properties through the inherited property getters: a thumbnail sequence, a meeting
 * auto-recording flag, and the list of meeting recording resources, which it turns into resource
 * objects tied to this binder.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class InnerBinder extends BinderObject {
    private AtomicReference<String> cache = new AtomicReference<>();

    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }

    @NonNull
    public List<BinderResource> getAllMeetRecordResources() {
        // Never returns null; if the property list is absent, the result is simply empty.
        List<BinderResource> resList = new ArrayList<>();
        List<String> resIds = getPropertyStringArrayValue("meet_record_all_resources");
        if (resIds != null) {
            for (String id : resIds) {
                if (StringUtils.isEmpty(id)) {
                    // Empty ids are skipped, so the result can be shorter than the id list.
                    continue;
                }
                EntityBase res = new BinderResource();
                res.setId(id);
                // Each resource shares this binder's object id.
                res.setObjectId(getObjectId());
                resList.add((BinderResource) res);
            }
        }
        return resList;
    }

    public boolean isMeetAutoRecordingEnabled() {
        return getPropertyBoolValue("auto_recording");
    }
}
