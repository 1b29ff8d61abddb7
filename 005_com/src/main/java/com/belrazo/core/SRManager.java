/*
 * Keeps an in-memory list of the current user's "sr_boards" binders, built on the shared
 * subscription base. Retrieve responses become UserBinder objects, each keyed by the owner id and
 * the binder id. Subscribe responses update mObjects directly and sort each change into the
 * created, updated or deleted output collections for the base class.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 *<pre>
 * Subscribes to self's "sr_boards" binders on the server
 * and maintains the list in memory for querying.
 *</pre>
 */
public class SRManager extends ObjectSubscriptionBase<UserBinder> {

    public SRManager(@NonNull MxBinderSdk binderSdk) {
        super(binderSdk, binderSdk.getUserId(), "sr_boards");
    }

    @Override
    protected @NonNull Collection<UserBinder> parseRetrieveResponse(
            @NonNull Collection<JsonResponseData> datas) {
        Collection<UserBinder> ret = new ArrayList<>();
        for (JsonResponseData data : datas) {
            String binderId = data.stringValueWithKey("id");
            // Retrieve does not read "operation"; every record's "id" becomes a binder.
            UserBinder binder = new UserBinder(mObjectId, binderId);
            ret.add(binder);
        }
        return ret;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas,
                                          @NonNull Collection<UserBinder> created /*output*/,
                                          @NonNull Collection<UserBinder> updated /*output*/,
                                          @NonNull Collection<UserBinder> deleted /*output*/) {
        for (JsonResponseData data : datas) {
            String binderId = data.stringValueWithKey("id");
            UserBinder fakeObj = new UserBinder(mObjectId, binderId);
            String operation = data.stringValueWithKey("operation");
            // ADD and UPDATE are handled the same way. contains() decides the bucket, so a
            // repeated ADD is reported as updated rather than added twice. For updates, the stored
            // instance stays in mObjects and the new object goes to updated.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(fakeObj)) {
                    updated.add(fakeObj);
                } else {
                    mObjects.add(fakeObj);
                    created.add(fakeObj);
                }
            } else if ("DELETE".equals(operation)) {
                // The iterator lets matches be removed mid-loop. The stored instance, not fakeObj,
                // is reported as deleted. Unknown operations are skipped.
                Iterator<UserBinder> iter = mObjects.iterator();
                while (iter.hasNext()) {
                    UserBinder obj = iter.next();
                    // match by equality, not by reference
                    if (fakeObj.equals(obj)) {
                        iter.remove();
                        deleted.add(obj);
                    }
                }
            }
        }
    }
}
