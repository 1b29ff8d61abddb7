package com.belrazo.sdk.meet.repo;

import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

/**
 * This exposes several methods for managing meet.
 */
public interface MeetRepo extends BaseRepo<Meet> {
    /**
     * Join the meet.
     *
     * @param meetId   Meet's unique ID.
     * @param callback API callback, model is the session after join meet.
     */
    void joinMeet(String meetId, final ApiCallback<MeetSession> callback);

    /**
     * Delete the meet.
     *
     * @param meet     the meet to delete.
     * @param callback API callback
     */
    void deleteMeet(Meet meet, final ApiCallback<Void> callback);

    /**
     * Start meet with its meet id.
     *
     * @param meetId   Meet's unique ID.
     * @param callback API callback, model is the session after start meet.
     */

    void startMeetWithMeetID(String meetId, final ApiCallback<MeetSession> callback);

    /**
     * Start meet with topic.
     *
     * @param topic    Meet's topic.
     * @param callback API callback, model is the session after start meet.
     */
    void startMeetWithTopic(String topic, final ApiCallback<MeetSession> callback);

    /**
     * Fetch the meets.
     *
     * @param callback the API callback, model is the fetched meets.
     */
    void fetchMeets(@NonNull final ApiCallback<List<Meet>> callback);

    /**
     * Accept a meet.
     *
     * @param meetId   Meet's unique ID.
     * @param callback API callback, model is the accepted meet.
     */
    void acceptMeet(String meetId, final ApiCallback<Meet> callback);

    /**
     * Decline a meet.
     *
     * @param meetId   Meet's unique ID.
     * @param callback API callback.
     */

    void declineMeet(String meetId, final ApiCallback<Void> callback);
}
