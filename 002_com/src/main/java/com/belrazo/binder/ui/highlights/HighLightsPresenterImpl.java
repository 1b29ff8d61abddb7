/*
 * Decides whether the highlights badge is shown. It keeps the user's flows sorted newest-updated
 * first and compares the newest flow's update time with the time stored in the user's
 * highlights_access_timestamp tag. Flows come from a subscription set up in initialize and from
 * the flows interactor's create, update and delete callbacks. After each change it sorts again and
 * posts an ActionEvent with the show flag on the bus. initialize must run before anything else,
 * and cleanup releases both interactors and unregisters from the bus.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserFlowsInteractor;
import com.belrazo.binder.model.interactor.UserFlowsInteractorImpl;
import com.belrazo.binder.model.interactor.UserMentionsInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HighLightsPresenterImpl extends MvpPresenterBase<HighLightsFragmentView, Void>
        implements MentionsInteractor.OnMentionFeedCallback, UserFlowsInteractor.OnUserFlowCallback, HighLightsPresenter {
    private final static String TAG = HighLightsPresenterImpl.class.getSimpleName();

    private HighLightsFragmentView view;
    private UserFlowsInteractor flowsInteractor;
    private MentionsInteractor mentionsInteractor;

    /**
     * Sorted by update time, newest first, so index 0 is the most recently updated flow.
     */
    private List<UserFlow> flows = new ArrayList<>();

    @Override
    public void initialize(Void data) {
        // Registers on the bus here, matching the unregister in cleanup.
        BusProvider.getInstance().register(this);
        flowsInteractor = new UserFlowsInteractorImpl();
        flowsInteractor.init(this);

        mentionsInteractor = new UserMentionsInteractorImpl();
        final UserObject me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        mentionsInteractor.init(me, this);

        if (flowsInteractor != null) {
            flowsInteractor.subscribe(new Interactor.Callback<List<UserFlow>>() {

                public void onUserFlowsLoaded(List<UserFlow> response) {
                    // A null or empty result leaves the current list and badge as they are.
                    if (response == null || response.isEmpty()) return;

                    Collections.sort(response, flowComparator);
                    // The sorted response list itself becomes the held list, so later create and
                    // delete callbacks change that same object.
                    HighLightsPresenterImpl.this.flows = response;
                    updateHighLightsTag();
                }

                @Override
                public void onError(int errorCode, String message) {

                }

                @Override
                public void onCompleted(List<UserFlow> response) {
                    // A completed subscription is handled the same way as a load.
                    onUserFlowsLoaded(response);
                }
            });
        }
    }

    @Override
    public void onViewCreate(HighLightsFragmentView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (flowsInteractor != null) {
            flowsInteractor.cleanup();
            flowsInteractor = null;
        }
        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onUserFlowsCreated(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsCreated: flows={}", flows);
        if (flows == null || flows.isEmpty()) return;
        // New flows are appended and the whole list sorted again; a flow already held is added a
        // second time.
        this.flows.addAll(flows);
        Collections.sort(this.flows, flowComparator);

        updateHighLightsTag();
    }

    @Override
    public void onUserFlowsUpdated(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsUpdated: flows={}", flows);
        // Only sorts the held list again and recomputes the badge; the list passed in is used just
        // for logging.
        Collections.sort(this.flows, flowComparator);

        updateHighLightsTag();
    }

    @Override
    public void onUserFlowsDeleted(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsDeleted: flows={}", flows);
        if (flows == null || flows.isEmpty()) return;
        for (UserFlow flow : flows) {
            Log.i("0525", "onUserFlowsDeleted: flow={}", flow);
            // Removal uses UserFlow.equals, and flows that are not held are ignored.
            this.flows.remove(flow);
        }
        Collections.sort(this.flows, flowComparator);

        updateHighLightsTag();
    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> feeds) {

    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> feeds) {

    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> feeds) {

    }

    /**
     * Orders by update time, newest first: for times 200 and 100, compare returns -1, so 200 comes
     * first. Equal times give 0, and Collections.sort is stable, so such flows keep their order.
     */
    private Comparator<UserFlow> flowComparator = new Comparator<UserFlow>() {
        @Override
        public int compare(UserFlow flow1, UserFlow flow2) {
            return compareByUpdatedTime(flow1, flow2);
        }

        public int compareByUpdatedTime(UserFlow flow1, UserFlow flow2) {
            long timestamp1 = flow1.getUpdatedTime();
            long timestamp2 = flow2.getUpdatedTime();
            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 > timestamp2) {
                return -1;
            } else {
                return 0;
            }

        }
    };

    /**
     * Show is true when no tag exists or when the newest flow was updated after the stored read
     * time, and false when there are no flows. For example, with a tag value of 1000, a newest
     * update at 1500 gives true and an update at 1000 gives false.
     */
    private void updateHighLightsTag() {
        boolean show = false;
        if (flows != null && flows.size() > 0) {
            UserFlow userFlow = flows.get(0);
            MxTag tag = findHighLightsTag();
            if (tag == null) {
                show = true;
            } else {
                long lastReadTime = Long.valueOf(tag.getValue());
                if (lastReadTime < userFlow.getUpdatedTime()) {
                    show = true;
                } else {
                    show = false;
                }
            }
        }

        Log.i("0525", "checkHighLightsTag: show={}", show);
        // The event is posted every time, including when show is false, so the badge can also be
        // hidden.
        ActionEvent event = new ActionEvent(show, ActionEvent.ACTION_SHOW_HIGHLIGHTS_BADGE);
        BusProvider.getInstance().post(event);
    }

    /**
     * Returns the first profile tag whose key matches, or null when there is none.
     */
    private MxTag findHighLightsTag() {
        MxTag highLightsTag = null;
        List<MxTag> tags = MyProfileInteractorImpl.getInstance().getTags();
        for (MxTag tag : tags) {
            if ("highlights_access_timestamp".equals(tag.getKey())) {
                highLightsTag = tag;
                break;
            }
        }

        return highLightsTag;
    }
}
