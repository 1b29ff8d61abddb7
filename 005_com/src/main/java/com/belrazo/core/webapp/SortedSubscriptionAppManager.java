/*
 * Passes its superclass a TreeSet ordered by LAST_ACTIVITY_COMPARATOR, newest activity first, and
 * registers itself as that superclass's app listener. Each added, updated or removed event is
 * relayed to every listener registered here as one onSubscriptionAppUpdated call with no
 * arguments, whichever apps changed. cleanup unregisters it from the superclass and drops all
 * listeners.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps subscribed apps sorted by the time of their most recent activity, latest first.
 */
public class SortedSubscriptionAppManager extends SubscriptionAppManager implements SubscriptionAppManager.SubscriptionAppListener {
    private final static String TAG6 = "SortedSubscriptionAppManager";
    /**
     * The TreeSet also uses this ordering to decide identity. Two different apps with the same
     * timestamp are ordered by hash code so both are kept as separate elements.
     */
    private static final Comparator<SubscriptionApp>
            LAST_ACTIVITY_COMPARATOR = new Comparator<SubscriptionApp>() {
        @Override
        public int compare(SubscriptionApp a1, SubscriptionApp a2) {
            // Apps with the same binder or the same id compare as 0 whatever their timestamps, so
            // the TreeSet keeps only one of them.
            if (a1.equals(a2)) {
                return 0;
            }

            // Timestamps are read on each comparison, so an app's timestamp must not change while
            // it is in a TreeSet, or lookups and removals can miss it.
            long t1 = getLastTimeStamp(a1);
            long t2 = getLastTimeStamp(a2);
            if (t1 != t2) {
                // Arguments are reversed to sort newest first. For example, t1=2000 and t2=1000
                // give Long.compare(1000, 2000) = -1, placing a1 first.
                return Long.compare(t2, t1);
            }
            int h = Integer.compare(a1.hashCode(), a2.hashCode());
            // If hash codes also match, identity hash codes break the tie.
            return h != 0 ? h : Integer.compare(System.identityHashCode(a1), System.identityHashCode(a2));
        }
    };

    /**
     * Uses the last article's timestamp, or the binder's updated time when there is no feed.
     * getLastArticle builds a new SubscriptionArticle on each call.
     */
    public static long getLastTimeStamp(SubscriptionApp app) {
        SubscriptionArticle a1 = app.getLastArticle();
        return a1 != null ? a1.getTimestamp() : app.getUpdatedTime();
    }

    /**
     * Iteration works on a snapshot, so a listener can add or remove listeners during a dispatch
     * loop without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnSubscriptionAppUpdatedListener> listeners =
            new CopyOnWriteArrayList<>();

    SortedSubscriptionAppManager(MyProfileInteractor interactor, GroupBindersInteractor binders) {
        this(interactor, binders, LAST_ACTIVITY_COMPARATOR);
    }

    private SortedSubscriptionAppManager(MyProfileInteractor interactor, GroupBindersInteractor binders,
                                         Comparator<SubscriptionApp> comparator) {
        super(interactor, binders, new TreeSet<SubscriptionApp>(comparator));
        // Registering here makes the three SubscriptionAppListener callbacks below relay events
        // for the whole life of this manager, until cleanup.
        addAppListener(this);
    }

    @Override
    public void onSubscriptionAppAdded(List<SubscriptionApp> list) {
        Log.d(TAG6, "onSubscriptionAppAdded");
        for (OnSubscriptionAppUpdatedListener l : listeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppUpdated(List<SubscriptionApp> list) {
        Log.d(TAG6, "onSubscriptionAppUpdated");
        for (OnSubscriptionAppUpdatedListener l : listeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppRemoved(List<SubscriptionApp> list) {
        Log.d(TAG6, "onSubscriptionAppRemoved");
        for (OnSubscriptionAppUpdatedListener l : listeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    public boolean hasSubscribedApps() {
        return !getSubscribedApps().isEmpty();
    }

    public void cleanup() {
        removeAppListener(this);
        listeners.clear();
    }

    public void addOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        listeners.remove(listener);
    }

    public interface OnSubscriptionAppUpdatedListener {
        void onSubscriptionAppUpdated();
    }
}
