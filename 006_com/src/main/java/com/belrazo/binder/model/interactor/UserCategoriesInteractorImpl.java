/*
 * Manages the current user's binder categories through SDK JSON requests. retrieveCategories opens
 * a subscription: it registers a listener under a fresh request id, then sends a long request with
 * the subscribe flag set. The listener's onExecute delivers the initial list to the caller's
 * callback, and its onResponse delivers later ADD, UPDATE and DELETE changes. Both paths share the
 * mCategories cache, keyed by id, and changes are reported to the listener given to init. The
 * create, update, delete, assign, move and binder-list calls are one-shot requests whose results
 * go only to their own callbacks and never touch the cache. cleanup ends the subscription and
 * drops the listener.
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
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCategoriesInteractorImpl implements UserCategoriesInteractor {
    private final static Logger logger = LoggerFactory.getLogger(UserCategoriesInteractorImpl.class);

    /**
     * Set by init and cleared by cleanup. It receives only subscription change events. While it is
     * null, changes are still applied to the cache but not reported.
     */
    private OnUserCategoryCallback mOnUserCategoryCallback;

    private MxBinderSdk mBinderSdk;
    /**
     * Keyed by category id, so the initial list and later updates hand out the same UserCategory
     * instances. Entries are removed only by a DELETE update. cleanup does not clear this map, so
     * a later retrieveCategories reuses the cached objects.
     */
    private Map<String, UserCategory> mCategories;
    /**
     * Request id of the live category subscription, or null when none is registered.
     */
    private String mCategoriesRequestId;

    public UserCategoriesInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();
        mCategories = new HashMap<>();
    }

    @Override
    public void init(OnUserCategoryCallback listener) {
        mOnUserCategoryCallback = listener;
    }

    @Override
    public void retrieveCategories(final Callback<List<UserCategory>> callback) {
        // Drops any earlier subscription first, so at most one category listener is registered at
        // a time and the old one stops delivering updates.
        unsubscribeCategoryListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mCategoriesRequestId = UUID.randomUUID().toString();
        // The listener is registered before sendLongRequest, so a reply carrying this request id
        // already has a handler.
        mBinderSdk.registerSubscribeListener(mCategoriesRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCategoriesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCategoriesUpdate(response);
            }
        });

        req.setRequestId(mCategoriesRequestId);
        req.setObjectId(mBinderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "categories");
        // Asks the server to include each category's boards_count, which both handlers copy into
        // the binder count.
        req.addDataItem("properties", Arrays.asList("boards_count"));
        logger.info("retrieveCategories(), req={}", req);
        // Unlike the other calls, no per-call listener is passed. Replies are routed by request id
        // to the subscribe listener registered above.
        mBinderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveBinders(@NonNull UserCategory category, final Callback<List<UserBinder>> callback) {
        // @NonNull is only an annotation and is not enforced at run time, hence the explicit
        // check.
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The category id goes in the item id and the user id in the object id.
        req.setItemId(category.getId());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("property", "boards");

        logger.info("retrieveBinders(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // If the data or the "boards" list is missing, the callback still gets an
                        // empty list. Each binder carries only its id and the user id as object
                        // id.
                        List<JsonResponseData> values = data.datasWithKey("boards");
                        if (values != null) {
                            for (JsonResponseData item : values) {
                                String id = item.stringValueWithKey("id");

                                UserBinder binder = new UserBinder();
                                binder.setId(id);
                                binder.setObjectId(mBinderSdk.getUserId());

                                binders.add(binder);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateCategory(@NonNull UserCategory category, String name, final Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        // StringUtils.isEmpty rejects both null and "".
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("UPDATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(category.getId());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("category_name", name);

        logger.info("updateCategory(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createCategory(@NonNull String name, final Callback<UserCategory> callback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("CREATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("category_name", name);

        logger.info("createCategory(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Stays null if a success response has no data, so the callback can receive
                    // onCompleted(null).
                    UserCategory category = null;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // The new category is not put into mCategories. The cache only learns of
                        // it if the subscription reports it.
                        String id = data.stringValueWithKey("category_id");

                        category = new UserCategory();
                        category.setId(id);
                        category.setObjectId(mBinderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(category);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteCategory(@NonNull UserCategory category, final Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());
        // Unlike updateCategory, the category id is sent as a data item rather than as the item
        // id.
        req.addDataItem("category_id", category.getId());

        logger.info("deleteCategory(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, final Callback<Void> callback) {
        if (binder == null || category == null) {
            throw new IllegalArgumentException("<binder> or <category> must not be null!");
        }

        JsonRequest req = new JsonRequest("ASSIGN_BOARD_TO_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        // The binder id goes in the item id, and the target category id goes in the data.
        req.setItemId(binder.getId());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("category_id", category.getId());

        logger.info("assignToCategory(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, UserBinder nextBoard, final Callback<Void> callback) {
        throw new UnsupportedOperationException("This API is supported in future.");
    }

    @Override
    public void moveCategory(UserCategory category, UserCategory nextCategory, final Callback<Void> callback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("USER_REORDER_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mBinderSdk.getUserId());
        req.addDataItem("src_category", category.getId());
        // With a null nextCategory, before_category is left out of the request entirely.
        if (nextCategory != null) {
            req.addDataItem("before_category", nextCategory.getId());
        }

        logger.info("moveCategory(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // After this call, no further subscription updates reach this instance and the listener is
        // gone. The category cache is kept.
        unsubscribeCategoryListener();
        mOnUserCategoryCallback = null;
    }

    /**
     * For an id already cached, the cached instance is returned and this response's boards_count
     * is applied to it as well.
     */
    private void handleCategoriesResponse(JsonResponse response, Callback<List<UserCategory>> callback) {
        // For a null response the callback is not invoked at all.
        if (response == null) {
            logger.warn("handleCategoriesResponse(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> categories = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("categories");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        // boards_count is narrowed to int by a cast, so a value outside the int
                        // range wraps.
                        int binderCount = (int) item.longValueWithKey("boards_count");

                        UserCategory category = mCategories.get(id);
                        if (category == null) {
                            category = new UserCategory();
                            category.setId(id);
                            category.setObjectId(mBinderSdk.getUserId());

                            mCategories.put(id, category);
                        }
                        category.setBinderCount(binderCount);
                        categories.add(category);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(categories);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Handles pushed changes after the initial list. Each item carries an "operation", and
     * unrecognised operations are skipped. A non-success response is dropped without notifying
     * anyone.
     */
    private void handleCategoriesUpdate(JsonResponse response) {
        if (response == null) {
            logger.warn("handleCategoriesUpdate(), no response content!");
            return;
        }

        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> updatedArray = new ArrayList<>();
            List<UserCategory> addedArray = new ArrayList<>();
            List<UserCategory> deletedArray = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> values = data.datasWithKey("categories");
                if (values != null) {
                    for (JsonResponseData item : values) {
                        String id = item.stringValueWithKey("id");
                        int binderCount = (int) item.longValueWithKey("boards_count");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // For an id that is already cached, the existing instance is reported
                            // without applying this item's boards_count.
                            UserCategory category = mCategories.get(id);
                            if (category == null) {
                                category = new UserCategory();
                                category.setId(id);
                                category.setObjectId(mBinderSdk.getUserId());
                                category.setBinderCount(binderCount);

                                mCategories.put(id, category);
                            }
                            addedArray.add(category);
                        } else if ("UPDATE".equals(operation)) {
                            UserCategory category = mCategories.get(id);
                            // An UPDATE for an id that is not in the cache is ignored and not
                            // reported.
                            if (category != null) {
                                category.setBinderCount(binderCount);
                                updatedArray.add(category);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns the evicted instance. A DELETE for an unknown id
                            // yields null and is not reported.
                            UserCategory category = mCategories.remove(id);
                            if (category != null) {
                                deletedArray.add(category);
                            }
                        }
                    }
                }
            }

            // Listener calls happen in this order: created, updated, deleted. Each is made only
            // when its list is non-empty, so a batch with only a DELETE triggers only
            // onUserCategoriesDeleted.
            if (mOnUserCategoryCallback != null) {
                if (!addedArray.isEmpty()) {
                    mOnUserCategoryCallback.onUserCategoriesCreated(addedArray);
                }
                if (!updatedArray.isEmpty()) {
                    mOnUserCategoryCallback.onUserCategoriesUpdated(updatedArray);
                }
                if (!deletedArray.isEmpty()) {
                    mOnUserCategoryCallback.onUserCategoriesDeleted(deletedArray);
                }
            }
        }
    }

    private void unsubscribeCategoryListener() {
        // The guard means a second call does nothing, so both retrieveCategories and cleanup can
        // call it unconditionally.
        if (!StringUtils.isEmpty(mCategoriesRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mCategoriesRequestId);
            mCategoriesRequestId = null;
        }
    }
}
