/*
 * Wraps one transaction inside a user's binder and reads binder-level state (binder id, last
 * access time, unread count) from the owning UserBinder. Identity combines the inherited object
 * and item ids with that binder's id. submitStep finds the step's primary action, sends it through
 * the inherited SDK and reports the result to a callback once the response arrives.
 * getSearchMetadata turns the card list view JSON into a flat, cached array of keyword strings.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserBinderTransaction extends BinderTransaction {
    private final String logTag = UserBinderTransaction.class.getSimpleName();

    /**
     * Matched case-insensitively, so a key spelled "ID" or "Amount_Color" is also left out of the
     * search keywords.
     */
    private static final String[] SKIPPED_KEYS = {"id", "amount_color"};

    private final UserBinder userBinder;

    /**
     * Stays null until a parse in getSearchMetadata succeeds; once set it is never rebuilt.
     */
    private String[] searchMetadataCache;

    private UserBinderTransaction(@NonNull String objectId, @NonNull String id,
            @NonNull UserBinder userBinder) {
        super(objectId, id);
        this.userBinder = userBinder;
    }

    @Override
    public int getVersion() {
        return 300;
    }

    /**
     * The base object id is the binder's inner binder id, while getBinderId reports the binder's
     * own id.
     */
    static UserBinderTransaction create(@NonNull UserBinder binder, @NonNull String id) {
        return new UserBinderTransaction(binder.getInnerBinderId(), id, binder);
    }

    @Override
    public final String getBinderId() {
        return userBinder.getBinderId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserBinderTransaction.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        UserBinderTransaction that = (UserBinderTransaction) o;
        // Base fields alone are not enough: transactions from binders with different ids are
        // unequal, and hashCode mixes in the same id so equal objects hash alike.
        return userBinder.getBinderId().equals(that.userBinder.getBinderId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), userBinder.getBinderId());
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * check if the transaction was created after the binder was last accessed.
     */
    public boolean isNew() {
        // Uses <=, so a transaction created at exactly the last access time still counts as new.
        return userBinder.getLastAccessedTime() <= getCreatedTime();
    }

    /**
     * mark the binder of the transaction as read.
     */
    public void setRead() {
        // Marks the whole binder as read, not just this transaction, and passes no callback, so
        // completion is not reported here.
        this.userBinder.markAsRead(null);
    }

    /**
     * get the unread feed count of the binder.
     */
    public int getUnreadCount() {
        return userBinder.getUnreadFeedCount();
    }
    
    public void submitStep(Step step, final Interactor.Callback<Void> callback) {
        String btnId = null;
        // The first action flagged primary supplies the button id; any later primary actions are
        // ignored.
        for (StepAction action : step.getActions()) {
            if (action.mIsPrimary) {
                btnId = action.mId;
                break;
            }
        }

        // With no primary action, or one with an empty id, nothing is sent and the callback, if
        // given, gets error code -1.
        if (TextUtils.isEmpty(btnId)) {
            Log.w(logTag, "Malformed step, {}" + step);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
            }
            return;
        }

        final JsonRequest request = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        // A fresh random request id is used for each submission.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("step_id", step.getId());
        request.addDataItem("btn_id", btnId);

        Log.d(logTag, "submit step, req={}", request);

        // The response arrives asynchronously; a null callback means the outcome is only logged.
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String reqId) {
                Log.d(logTag, "submit step, resp={}", response);

                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public String[] getSearchMetadata() {
        if (searchMetadataCache == null)

        {
            try {
                List<String> keywords = new LinkedList<>();
                // Expects a JSON array of objects. Every value except skipped keys is stringified
                // in key-iteration order, so [{"id":1,"title":"Rent","amount":"50"}] yields "Rent"
                // and "50".
                JSONArray viewJson = new JSONArray(getCardListView());
                int count = viewJson.length();
                for (int i = 0; i < count; i++) {
                    JSONObject itemJson = viewJson.getJSONObject(i);

                    Iterator<?> keys = itemJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        boolean contain = false;
                        for (String skippedKey : SKIPPED_KEYS) {
                            if (skippedKey.equalsIgnoreCase(key)) {
                                contain = true;
                                break;
                            }
                        }
                        if (contain) {
                            continue;
                        }

                        String value = itemJson.get(key).toString();
                        keywords.add(value);
                    }
                }

                searchMetadataCache = keywords.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(logTag, "Malformed listview, {}", getCardListView());
            }
        }

        return searchMetadataCache;
    }
}
