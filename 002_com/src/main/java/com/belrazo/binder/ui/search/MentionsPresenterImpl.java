/*
 * Loads mention feeds for a binder or a user entity, groups them by calendar day and passes the
 * grouped lists to a view. initialize picks an interactor from the entity type and must run before
 * onViewCreate, because onViewCreate subscribes only when an interactor exists. The subscription's
 * completion fills the shared feedsByDate map and dates list, sorts both newest first, and hands
 * them to the view. onViewDestroy drops the view so late callbacks skip UI calls, and cleanup
 * releases the interactor.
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

import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MentionsPresenterImpl implements MentionsPresenter,
        MentionsInteractor.OnMentionFeedCallback {

    private static final String TAG = MentionsPresenterImpl.class.getSimpleName();
    private MentionsView view;
    private MentionsInteractor interactor;
    /**
     * Keys are dates truncated to midnight. The same map instance is given to the view and is
     * cleared in place on the next load.
     */
    private Map<Date, List<DecoratedFeed>> feedsByDate = new HashMap<>();
    private List<Date> dates = new ArrayList<>();
    private Comparator<Date> dateComparator;
    private Comparator<DecoratedFeed> feedComparator;


    /**
     * A null input returns before clearing, so earlier groups stay. The dates list keeps
     * first-seen order until the caller sorts it.
     */
    private void prepareData(List<DecoratedFeed> input) {
        if (input == null) {
            Log.w(TAG, "prepareData(), no feeds!!");
            return;
        }
        dates.clear();
        feedsByDate.clear();
        // Group feeds by the day they were posted
        for (DecoratedFeed decoratedFeed : input) {
            long timeInMillis = decoratedFeed.getOriginalFeed().getTimestamp();
            // Truncating to Calendar.DATE zeroes the hour, minute, second and millisecond in the
            // default time zone. Feeds at 09:05 and 14:30 on one day therefore share one equal
            // key.
            Date date = DateUtils.truncate(new Date(timeInMillis), Calendar.DATE);
            if (!dates.contains(date)) {
                dates.add(date);
            }
            List<DecoratedFeed> feeds = feedsByDate.get(date);
            if (feeds == null) {
                feeds = new ArrayList<>();
                feedsByDate.put(date, feeds);
            }
            feeds.add(decoratedFeed);
        }
    }

    private void initComparators() {
        dateComparator = new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                // Arguments are swapped so the newest day sorts first.
                return rhs.compareTo(lhs);
            }
        };
        feedComparator = new Comparator<DecoratedFeed>() {
            @Override
            public int compare(DecoratedFeed lhs, DecoratedFeed rhs) {
                BinderFeed feed1 = lhs.getOriginalFeed();
                BinderFeed feed2 = rhs.getOriginalFeed();
                long lTime = feed1.getTimestamp();
                long rTime = feed2.getTimestamp();
                // The result is inverted to give descending timestamps. For example, 1000 against
                // 2000 gives cmp -1 and returns 1, so 2000 sorts ahead. Equal timestamps return 0
                // and keep their input order.
                int cmp = lTime < rTime ? -1 : (lTime == rTime ? 0 : 1);
                if (cmp > 0) {
                    return -1;
                } else if (cmp < 0) {
                    return 1;
                }
                return 0;
            }
        };
    }

    @Override
    public void initialize(EntityBase entity) {
        // Any other entity, including null, falls back to the user interactor.
        if (entity instanceof BinderObject) {
            interactor = new BinderMentionsInteractorImpl();
        } else {
            interactor = new UserMentionsInteractorImpl();
        }
        interactor.init(entity, this);
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            // Nulling makes repeated cleanup a no-op and stops a later onViewCreate from
            // subscribing.
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(MentionsView mentionsView) {
        this.view = mentionsView;
        // The comparators must exist before the completion callback sorts.
        initComparators();
        if (this.view != null) {
            this.view.showProgress();
        }
        if (interactor != null) {
            interactor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    List<DecoratedFeed> input = DecoratedFeed.wrap(feeds);
                    for (DecoratedFeed feed : input) {
                        // Caching stays on while grouping and sorting read each timestamp
                        // repeatedly, and is switched off once they finish.
                        feed.getOriginalFeed().setCacheEnabled(true);
                    }
                    prepareData(input);
                    Collections.sort(dates, dateComparator);
                    for(List<DecoratedFeed> list : feedsByDate.values()) {
                        Collections.sort(list, feedComparator);
                    }
                    for (DecoratedFeed feed : input) {
                        feed.getOriginalFeed().setCacheEnabled(false);
                    }
                    // The view may have been destroyed before the load completed.
                    if (view != null) {
                        view.setListItems(feedsByDate, dates);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // On error the earlier grouped data is left as it was, and only the progress
                    // indicator is hidden.
                    Log.e(TAG, "errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
        });
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    /**
     * Incremental changes reported to this callback change nothing here. The view reflects only
     * the data delivered by the subscription.
     */
    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> entries) {

    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> entries) {

    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> entries) {

    }
}
