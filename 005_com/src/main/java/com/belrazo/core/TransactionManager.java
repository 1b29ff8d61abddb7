/*
 * Keeps the user's transaction boards as UserBinderTransaction objects and answers local queries
 * over them. The base subscription class supplies data through parseRetrieveResponse and
 * parseSubscribeResponse, which expand each board id into its transactions and leave out closed
 * ones last updated before the cutoff. search matches a keyword against search metadata, and
 * retrieveFilters lists the values of one filter key ranked by how often they occur. Both queries
 * can be limited to open or closed transactions through shared predicates. Registered assistants
 * are cleaned up and dropped when the manager is cleaned up.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TransactionManager extends ObjectSubscriptionBase<UserBinderTransaction> {
    /**
     * Pairs a filter value with the number of transactions that carry it. The count starts at 1
     * because the constructor already increments it.
     */
    private static class FilterCount<T> {
        T value;
        int count = 0;

        FilterCount(T value) {
            this.value = value;
            increment();
        }

        void increment() {
            this.count++;
        }
    }

    private static final String LOG_TAG = "TransactionManager";

    /**
     * Sorts by descending count. Collections.sort is stable, so values with equal counts keep
     * their first-seen order.
     */
    private final Comparator<FilterCount> countComparator = new Comparator<FilterCount>() {
        @Override
        public int compare(FilterCount lhs, FilterCount rhs) {
            return Integer.compare(rhs.count, lhs.count);
        }
    };

    public interface IAssistant {
        void cleanup();
    }

    /**
     * Being a set, an assistant registered twice is held and cleaned up once.
     */
    private final ArraySet<IAssistant> assistants = new ArraySet<>();
    /**
     * closedFilter and openFilter are exact complements, so the true and false query results split
     * the set that a null query sees.
     */
    private final TransactionPredicate closedFilter = new TransactionPredicate() {
        @Override
        public boolean matches(UserBinderTransaction transaction) {
            return transaction.isClosed();
        }
    };
    private final TransactionPredicate openFilter = new TransactionPredicate() {
        @Override
        public boolean matches(UserBinderTransaction transaction) {
            return !transaction.isClosed();
        }
    };

    // Closed transactions last updated more than 30 days ago are treated as expired.
    private final long cutoffTime = System.currentTimeMillis() - 2592000000L;

    private interface TransactionPredicate {
        boolean matches(@NonNull UserBinderTransaction transaction);
    }

    TransactionManager(@NonNull MxBinderSdk sdk) {
        super(sdk, sdk.getUserId(), "transaction_boards");
    }

    /**
     * Only closed transactions can expire, and an open one is kept however old it is. The cutoff
     * is fixed when the manager is constructed. Example: a transaction closed and last updated 31
     * days before construction is expired, while the same transaction left open is kept.
     */
    private boolean isExpired(@NonNull UserBinderTransaction data) {
        return data.isClosed() && cutoffTime > data.getUpdatedTime();
    }

    /**
     * A null filter admits every transaction. Transactions with an empty card list view are
     * skipped before their metadata is read. Matching is a case-insensitive substring test, so
     * "inv" matches "Invoice-42". The break adds each transaction at most once, and results follow
     * mObjects order.
     */
    private List<UserBinderTransaction> findByMetadata(TransactionPredicate filter, @NonNull String value) {
        final List<UserBinderTransaction> result = new ArrayList<>(mObjects.size());
        for (UserBinderTransaction transaction : mObjects) {
            if (filter != null && !filter.matches(transaction)) {
                // Ignore transaction if filter unmatched.
                continue;
            }
            if (TextUtils.isEmpty(transaction.getCardListView())) {
                continue;
            }

            for (String metadata : transaction.getSearchMetadata()) {
                if (StringUtils.containsIgnoreCase(metadata, value)) {
                    result.add(transaction);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Transactions with no filter map, or whose map lacks the key, are skipped. Each value found
     * is counted by a linear scan of countList. Example: values "NY", "LA", "NY" give counts of 2
     * and 1 and the result ["NY", "LA"].
     */
    private List<String> collectFilterValues(TransactionPredicate filter, @NonNull String key) {
        final List<FilterCount> countList = new ArrayList<>(mObjects.size());

        for (UserBinderTransaction transaction : mObjects) {
            if (filter != null && !filter.matches(transaction)) {
                // Ignore transaction if filter unmatched.
                continue;
            }
            Map<String, String> filterMap = transaction.getFilter();
            if (filterMap == null) {
                continue;
            }

            if (filterMap.containsKey(key)) {
                String value = filterMap.get(key);
                FilterCount filterCount = null;
                for (FilterCount item : countList) {
                    if (item.value.equals(value)) {
                        filterCount = item;
                        break;
                    }
                }
                if (filterCount == null) {
                    countList.add(new FilterCount(value));
                } else {
                    filterCount.increment();
                }
            }
        }
        Collections.sort(countList, countComparator);

        final List<String> result = new ArrayList<>(countList.size());
        for (FilterCount countObject : countList) {
            // The cast is needed because countList holds raw FilterCount entries.
            result.add((String) countObject.value);
        }
        return result;
    }

    /**
     * closed is three-valued: null searches all transactions, true only closed ones and false only
     * open ones.
     */
    public List<UserBinderTransaction> search(Boolean closed, @NonNull String keyword) {
        if (closed == null) {
            return findByMetadata(null, keyword);
        } else {
            return findByMetadata(closed ? closedFilter : openFilter, keyword);
        }
    }

    /**
     * Takes the same three-valued closed flag as search and returns distinct values for the key,
     * most frequent first.
     */
    public List<String> retrieveFilters(Boolean closed, @NonNull String key) {
        if (closed == null) {
            return collectFilterValues(null, key);
        } else {
            return collectFilterValues(closed ? closedFilter : openFilter, key);
        }
    }

    public void registerAssistant(IAssistant assistant) {
        assistants.add(assistant);
    }

    public void unregisterAssistant(IAssistant assistant) {
        assistants.remove(assistant);
    }

    /**
     * Each board id is expanded into its transactions. A count other than one is logged as a
     * warning, but every non-expired transaction is still kept. mObjects is not touched here.
     */
    @Override
    protected Collection<UserBinderTransaction> parseRetrieveResponse(
            @NonNull final Collection<JsonResponseData> dataItems) {
        final Collection<UserBinderTransaction> result = new ArrayList<>();
        for (JsonResponseData data : dataItems) {
            final String objectId = data.stringValueWithKey("id");
            UserBinder binder = new UserBinder(mObjectId, objectId);
            Collection<UserBinderTransaction> transactions = binder.retrieveTransactions();
            if (transactions.size() != 1) {
                Log.w(LOG_TAG, "Unexpected transaction count={}", transactions.size());
            }
            for (UserBinderTransaction transaction : transactions) {
                if (!isExpired(transaction)) {
                    result.add(transaction);
                }
            }
        }
        return result;
    }

    /**
     * ADD and UPDATE expand the board into its transactions. One already in mObjects is reported
     * as updated without an expiry check, a new unexpired one is added and reported as stored, and
     * a new expired one is dropped silently. Unlike the subscription parser, no board kind is
     * skipped here.
     */
    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataItems,
                                          @NonNull Collection<UserBinderTransaction> stored,
                                          @NonNull Collection<UserBinderTransaction> updated,
                                          @NonNull Collection<UserBinderTransaction> removed) {
        for (JsonResponseData data : dataItems) {
            final String objectId = data.stringValueWithKey("id");
            final UserBinder binder = new UserBinder(mObjectId, objectId);

            final String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                for (UserBinderTransaction transaction : binder.retrieveTransactions()) {
                    if (mObjects.contains(transaction)) {
                        updated.add(transaction);
                    } else if (!isExpired(transaction)) {
                        mObjects.add(transaction);
                        stored.add(transaction);
                    }
                }
            } else if ("DELETE".equals(operation)) {
                // A DELETE removes every held transaction whose board equals the id, so one item
                // can remove several transactions. Removal goes through the iterator so the loop
                // can continue.
                Iterator<UserBinderTransaction> iterator = mObjects.iterator();
                while (iterator.hasNext()) {
                    UserBinderTransaction transaction = iterator.next();
                    if (binder.equals(transaction.getUserBinder())) {
                        iterator.remove();
                        removed.add(transaction);
                    }
                }
            }
        }
    }

    /**
     * Calls cleanup on every registered assistant, then empties the set. Assistants must register
     * again after cleanup.
     */
    @Override
    protected void cleanup() {
        for (IAssistant assistant : assistants) {
            assistant.cleanup();
        }
        assistants.clear();
    }
}
