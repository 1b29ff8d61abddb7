/*
 * Keeps the current user's categories in sync through the binder SDK and sends category edit
 * requests through it. subscribeCategories registers a subscribe listener under a fresh UUID, then
 * sends a long-lived RETRIEVE_LIST request with that UUID as its request id. Results delivered to
 * onExecute fill the cache and go to that call's callback. Results delivered to onResponse are
 * sorted into created, updated and deleted lists for the callback set by init. Both paths share
 * categoriesById, so one UserCategory instance is handed out per id. The other methods each send a
 * one-shot JsonRequest stamped with a random UUID and the SDK user id, and map a SUCCESS code to
 * onCompleted and any other code to onError.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserCategoriesInteractorImpl implements UserCategoriesInteractor {

    private static final String LOG_TAG = "UserCategoriesInteractorImpl";

    /**
     * Taken from SdkFactory in the instance initializer; every request and every new entity is
     * owned by its getUserId().
     */
    private MxBinderSdk binderSdk;
    /**
     * Non-empty only while a subscription listener is registered; the same UUID serves as the
     * listener key and the request id.
     */
    private String subscriptionId;
    /**
     * Set by init and cleared by cleanup; while it is null, pushed changes still update the cache
     * but nobody is told about them.
     */
    private OnUserCategoryCallback categoryCallback;
    /**
     * Maps a category id to the one UserCategory object handed out for it, so holders see binder
     * count changes in place. cleanup does not clear it, so entries stay across resubscribes.
     */
    private Map<String, UserCategory> categoriesById; // category cache

    {
        // The instance initializer runs before any constructor body, so every instance starts with
        // the factory SDK and an empty cache.
        binderSdk = SdkFactory.getBinderSdk();
        categoriesById = new HashMap<>();
    }

    /**
     * Respond to the user category retrieval request result.
     *
     * @param response The {@link JsonResponse} result
     */
    private void handleCategoriesResponse(JsonResponse response, Interactor.Callback<List<UserCategory>> callback) {
        // A null response is logged and dropped, so the callback gets neither onCompleted nor
        // onError.
        if (response == null) {
            Log.w(LOG_TAG, "handleCategoriesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> categories = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataList = data.datasWithKey("categories");
                if (dataList != null) {
                    for (JsonResponseData item : dataList) {
                        String id = item.stringValueWithKey("id");
                        // The count is read as a long and narrowed to int; a value above
                        // Integer.MAX_VALUE wraps to a negative number.
                        int binders = (int) item.longValueWithKey("boards_count");
                        // A known id reuses the cached object and only refreshes its count. Cached
                        // ids missing from this list stay cached and are not reported as deleted.
                        UserCategory category = categoriesById.get(id);
                        if (category == null) {
                            category = new UserCategory();
                            category.setId(id);
                            category.setObjectId(binderSdk.getUserId());
                            categoriesById.put(id, category);
                        }
                        category.setBinderCount(binders);
                        categories.add(category);
                    }
                }
            }

            // A SUCCESS response with no data or no "categories" key completes with an empty list,
            // not an error.
            if (callback != null) {
                callback.onCompleted(categories);
            }

        } else if (callback != null) {
            // Any non-SUCCESS code passes the server's error code and description straight
            // through.
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Respond to the user category change.
     *
     * @param response The {@link JsonResponse} result
     */
    private void handleCategoriesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "handleCategoriesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> created = new ArrayList<>();
            List<UserCategory> updated = new ArrayList<>();
            List<UserCategory> deleted = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataList = data.datasWithKey("categories");
                if (dataList != null) {
                    for (JsonResponseData item : dataList) {
                        String id = item.stringValueWithKey("id");
                        int binders = (int) item.longValueWithKey("boards_count");
                        String operation = item.stringValueWithKey("operation");
                        // If the id is already cached, the existing object is reported as created
                        // without its count being refreshed. For example, a cached count of 3 and
                        // an ADD with boards_count 5 still reports 3.
                        if ("ADD".equals(operation)) {
                            UserCategory category = categoriesById.get(id);
                            if (category == null) {
                                category = new UserCategory();
                                category.setId(id);
                                category.setObjectId(binderSdk.getUserId());
                                category.setBinderCount(binders);
                                categoriesById.put(id, category);
                            }
                            created.add(category);

                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id that is not cached is ignored and not reported.
                            UserCategory category = categoriesById.get(id);
                            if (category != null) {
                                category.setBinderCount(binders);
                                updated.add(category);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // remove both drops the entry and returns it; an unknown id yields
                            // null and is skipped. Any other operation value falls through all
                            // branches and is ignored.
                            UserCategory category = categoriesById.remove(id);
                            if (category != null) {
                                deleted.add(category);
                            }
                        }
                    }
                }
            }

            // Notifications fire in the fixed order created, updated, deleted, and only for
            // non-empty lists. One push carrying an ADD and a DELETE makes two calls. A
            // non-SUCCESS push has no else branch and is silently ignored.
            if (categoryCallback != null) {
                if (!created.isEmpty()) {
                    categoryCallback.onUserCategoriesCreated(created);
                }
                if (!updated.isEmpty()) {
                    categoryCallback.onUserCategoriesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    categoryCallback.onUserCategoriesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Unsubscribes the user categories.
     */
    private void unsubscribeCategories() {
        // StringUtils.isEmpty is true for both null and "", so calling this with no active
        // subscription does nothing.
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void init(OnUserCategoryCallback callback) {
        this.categoryCallback = callback;
    }

    @Override
    public void subscribeCategories(Interactor.Callback<List<UserCategory>> callback) {
        // Dropping any earlier listener first means each call replaces the previous subscription
        // instead of stacking a second one.
        unsubscribeCategories();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The listener is registered before sendLongRequest runs, under the same UUID that
        // setRequestId stamps on the request below.
        subscriptionId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String id) {
                // Captures this call's callback, so a later subscribeCategories call sends its
                // initial list to its own callback.
                handleCategoriesResponse(jsonResponse, callback);
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                handleCategoriesUpdate(jsonResponse);
            }
        });

        req.setRequestId(subscriptionId);
        req.setObjectId(binderSdk.getUserId());
        // The subscribe flag is what separates this request from the one-shot RETRIEVE_LIST in
        // retrieveBinders.
        req.setSubscribe(true);
        req.addDataItem("property", "categories");
        // Asks for boards_count on each category; both handlers read that key.
        req.addDataItem("properties", Arrays.asList("boards_count"));

        Log.d(LOG_TAG, "subscribeCategories(), req={}", req);

        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveBinders(@NonNull UserCategory category, Interactor.Callback<List<UserBinder>> callback) {
        // @NonNull is only an annotation, so null is rejected explicitly at runtime.
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The category id goes in the item id and the user id in the object id, with no subscribe
        // flag, so only one response is handled.
        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "boards");

        Log.d(LOG_TAG, "retrieveBinders(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData data = jsonResponse.getDatas();
                    if (data != null) {
                        List<JsonResponseData> dataList = data.datasWithKey("boards");
                        if (dataList != null) {
                            for (JsonResponseData item : dataList) {
                                // Each board becomes a new UserBinder with only its id and owner
                                // set. Nothing is cached, so every call returns fresh objects.
                                String binderId = item.stringValueWithKey("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(binderId);
                                binder.setObjectId(binderSdk.getUserId());
                                binders.add(binder);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateCategory(@NonNull UserCategory category, String name, Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        // isEmpty rejects both a null name and an empty one.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("UPDATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);

        Log.d(LOG_TAG, "updateCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // Void callbacks complete with null.
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createCategory(@NonNull String name, Interactor.Callback<UserCategory> callback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("CREATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);

        Log.d(LOG_TAG, "createCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // A SUCCESS response without data completes with null. The new category is not
                    // put into categoriesById here; the cache only changes in the subscription
                    // handlers.
                    UserCategory category = null;
                    JsonResponseData data = jsonResponse.getDatas();
                    if (data != null) {
                        String categoryId = data.stringValueWithKey("category_id");
                        category = new UserCategory();
                        category.setId(categoryId);
                        category.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(category);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteCategory(@NonNull UserCategory category, Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        // The category id travels as the category_id data item here, not as the item id. The cache
        // is untouched; an entry leaves it only through a DELETE handled by
        // handleCategoriesUpdate.
        req.addDataItem("category_id", category.getId());

        Log.d(LOG_TAG, "deleteCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, Interactor.Callback<Void> callback) {
        if (binder == null || category == null) {
            throw new IllegalArgumentException("<binder> or <category> must not be null!");
        }

        JsonRequest req = new JsonRequest("ASSIGN_BOARD_TO_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        // The binder id is the item id and the target category travels as a data item.
        req.setItemId(binder.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_id", category.getId());

        Log.d(LOG_TAG, "assignToCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, UserBinder anotherBinder, Interactor.Callback<Void> callback) {
        // This overload always throws, so callers must use the three-argument form.
        throw new UnsupportedOperationException("This API is supported in future.");
    }

    @Override
    public void moveCategory(UserCategory category, UserCategory anotherCategory, Interactor.Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("USER_REORDER_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("src_category", category.getId());
        // With no anotherCategory, only src_category is sent.
        if (anotherCategory != null) {
            req.addDataItem("before_category", anotherCategory.getId());
        }

        Log.d(LOG_TAG, "moveCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String id) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // The subscription is dropped before the callback is cleared. The cache is kept, and init
        // must be called again before push events are reported.
        unsubscribeCategories();
        categoryCallback = null;
    }
}
