/*
 * Keeps the current user's "action_items" collection as UserBinder objects, each built from a
 * response item's "id" and the owning user id. The retrieve override returns a fresh list without
 * touching mObjects. The subscribe override applies ADD, UPDATE and DELETE deltas to mObjects and
 * fills the added, updated and deleted collections.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActionItemManager extends ObjectSubscriptionBase<UserBinder> {

    /**
     * Package-private, so instances are created only from inside this package; the base class is
     * keyed by the user id and "action_items".
     */
    ActionItemManager(@NonNull MxBinderSdk sdk) {
        super(sdk, sdk.getUserId(), "action_items");
    }

    @Override
    protected Collection<UserBinder> parseRetrieveResponse(@NonNull Collection<JsonResponseData> dataSet) {
        final Collection<UserBinder> result = new ArrayList<>();
        for (JsonResponseData data : dataSet) {
            String id = data.stringValueWithKey("id");
            result.add(new UserBinder(mObjectId, id));
        }

        return result;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataSet, @NonNull Collection<UserBinder> added, @NonNull Collection<UserBinder> updated, @NonNull Collection<UserBinder> deleted) {
        for (JsonResponseData responseData : dataSet) {
            String id = responseData.stringValueWithKey("id");
            UserBinder binder = new UserBinder(mObjectId, id);
            String operation = responseData.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike: an id already in mObjects goes to updated, and an
            // unknown id is stored and goes to added.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(binder)) {
                    updated.add(binder);
                } else {
                    mObjects.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                // Removing through the iterator allows changing mObjects while walking it. Every
                // equal entry is removed and reported, and an unknown id reports nothing.
                for (Iterator<UserBinder> iterator = mObjects.iterator(); iterator.hasNext(); ) {
                    UserBinder tmp = iterator.next();
                    if (binder.equals(tmp)) {
                        iterator.remove();
                        deleted.add(tmp);
                    }
                }
            }


        }
    }
}
