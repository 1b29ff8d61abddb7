/*
 * Loads mention feeds through an interactor chosen by entity type and hands them to the view
 * grouped by calendar day. initialize must run before onViewCreate, because onViewCreate
 * subscribes only when an interactor exists. Each completed load rebuilds feedsByDate and dates in
 * place, sorts the days and each day's feeds newest first, and passes these same collections to
 * the view. onViewDestroy drops the view so that late results skip the UI, and cleanup releases
 * the interactor.
 */
package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderMentionsInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.model.interactor.UserMentionsInteractorImpl;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

public class MentionsPresenterImpl implements MentionsInteractor.OnMentionFeedCallback, MentionsPresenter {

    private final static String TAG = MentionsPresenterImpl.class.getSimpleName();

    /**
     * Null after onViewDestroy; the load callbacks read it when results arrive, not when
     * subscribing.
     */
    private MentionsView view;
    private MentionsInteractor interactor;
    private Comparator<Date> dateComparator;
    private Comparator<DecoratedFeed> feedComparator;
    /**
     * Rebuilt in place on every load and passed by reference to the view, so the adapter and this
     * presenter hold the same map and list.
     */
    private Map<Date, List<DecoratedFeed>> feedsByDate = new HashMap<Date, List<DecoratedFeed>>();
    private List<Date> dates = new ArrayList<Date>();

    @Override
    public void initialize(EntityBase data) {
        // Anything that is not a BinderObject, including null, gets the user interactor; init also
        // registers this presenter as the interactor's feed-change callback.
        if (data instanceof BinderObject) {
            interactor = new BinderMentionsInteractorImpl();
        } else
            interactor = new UserMentionsInteractorImpl();
        interactor.init(data, this);
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    /**
     * Groups feeds by the local midnight of their timestamp. For example, feeds at 09:15 and 17:40
     * on one day both map to that day's 00:00 Date, while a feed at 01:00 the next day gets a new
     * key. dates keeps first-seen order until it is sorted, and a null list leaves the previous
     * grouping untouched.
     */
    private void prepareData2(List<DecoratedFeed> feeds) {
        if (feeds == null) {
            Log.w(TAG, "prepareData(), no feeds!!");
            return;
        }

        dates.clear();
        feedsByDate.clear();

        for (DecoratedFeed feed: feeds) {
            long ts = feed.getOriginalFeed().getTimestamp();
            Date key = DateUtils.truncate(new Date(ts), Calendar.DAY_OF_MONTH);
            // Truncated keys from the same day are equal by millisecond value, so they match both
            // in this contains check and as map keys.
            if (!dates.contains(key)) {
                dates.add(key);
            }

            List<DecoratedFeed> children = feedsByDate.get(key);
            if (children == null) {
                children = new ArrayList<DecoratedFeed>();
                feedsByDate.put(key, children);
            }

            children.add(feed);
        }
    }

    /**
     * Both orders are newest first: dates by reversed compareTo, and feeds by timestamp. For
     * example, timestamps 200 and 100 compare to -1, so 200 sorts ahead; equal timestamps return 0
     * and keep their order, since Collections.sort is stable.
     */
    private void initComparators(){
        this.dateComparator = new Comparator<Date>() {

            public int compare(Date lhs, Date rhs) {
                return compareDatesDescending(lhs, rhs);
            }


            public int compareDatesDescending(Date lhs, Date rhs) {
                return rhs.compareTo(lhs);
            }
        };
        this.feedComparator = new Comparator<DecoratedFeed>() {
            public int compare(DecoratedFeed lhs, DecoratedFeed rhs) {
                return compareFeedsDescending(lhs, rhs);
            }
            public int compareFeedsDescending(DecoratedFeed lhs, DecoratedFeed rhs) {
                BinderFeed feed1 = lhs.getOriginalFeed();
                BinderFeed feed2 = rhs.getOriginalFeed();

                long timestamp1 = feed1.getTimestamp();
                long timestamp2 = feed2.getTimestamp();
                if (timestamp1 > timestamp2) return -1;
                if (timestamp1 < timestamp2) return 1;
                return 0;
            }
        };
    }

    @Override
    public void onViewCreate(MentionsView view) {
        this.view = view;

        initComparators();

        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    final List<DecoratedFeed> set = DecoratedFeed.wrap(feeds);
                    // Use local feed cache
                    for(DecoratedFeed df: set) {
                        df.getOriginalFeed().setCacheEnabled(true);
                    }
                    prepareData2(set);

                    // Sorting runs after grouping, so the view receives days newest first and,
                    // within each day, feeds newest first.
                    Collections.sort(dates, dateComparator);
                    Collection<List<DecoratedFeed>> values = feedsByDate.values();
                    for (List<DecoratedFeed> v : values) {
                        Collections.sort(v, feedComparator);
                    }

                    // Caching is on only while the feeds are wrapped, grouped and sorted, and is
                    // switched off before the view is updated.
                    for(DecoratedFeed df: set) {
                        df.getOriginalFeed().setCacheEnabled(false);
                    }
                    if (MentionsPresenterImpl.this.view != null) {
                        MentionsPresenterImpl.this.view.setListItems(feedsByDate, dates);
                        MentionsPresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={}, message={}", errorCode, message);
                    // On error, only the progress is hidden; the list is not updated, so the
                    // fragment's empty view stays hidden as onViewCreated left it.
                    if (MentionsPresenterImpl.this.view != null) {
                        MentionsPresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> feeds) {

    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> feeds) {

    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> feeds) {

    }
}
