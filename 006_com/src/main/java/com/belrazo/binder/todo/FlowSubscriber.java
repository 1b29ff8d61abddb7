package com.belrazo.binder.todo;

import com.belrazo.binder.entity.BoardEntity;
import com.belrazo.binder.entity.TodoActivity;
import com.syvilor.element.PathSegment;

import java.util.List;

public interface FlowSubscriber extends ResourceLoader {
    public void attach(BoardEntity flow, FlowStateListener callback, ActivityCallback activityCallback,
            PathSegment nextFlowCallback, PathSegment nextActivityCheckListCallback);

    public void subscribe(LoadCallback<Void> callback);

    public void subscribeActivities(final LoadCallback<List<TodoActivity>> callback);

    public void cleanup();


    public interface FlowStateListener {


    }
    /**
     * Receives activity changes in batches. In the implementation, each call carries every added
     * or removed activity from one update.
     */
    public interface ActivityCallback {
        public void onActivitiesAdded(List<TodoActivity> addItems);

        public void onActivitiesRemoved(List<TodoActivity> delItems);

    }
}
