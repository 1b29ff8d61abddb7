/*
 * Declares the asynchronous operations on Meet items beyond those of BaseRepo: joining, starting
 * by meet ID or by topic, listing, accepting, declining and deleting. Each delivers its result
 * through an ApiCallback rather than a return value.
 */
package com.belrazo.sdk.meet.repo;

import android.support.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

public interface MeetRepo extends BaseRepo<Meet> {
    void joinMeet(String meetId, ApiCallback<MeetSession> callback);

    /**
     * Deleting an existing Meet
     *
     * @param callback callback to get result
     */
    void deleteMeet(Meet meet, ApiCallback<Void> callback);

    void startMeetWithMeetID(String meetID, ApiCallback<MeetSession> callback);

    void startMeetWithTopic(String topic, ApiCallback<MeetSession> callback);

    /**
     * Overload of the topic form that also passes an agenda and a meet message.
     */
    void startMeetWithTopic(String topic, String agenda, String meetMessage, ApiCallback<MeetSession> callback);

    void fetchMeets(@NonNull ApiCallback<List<Meet>> callback);

    void acceptMeet(String meetID, ApiCallback<Meet> callback);

    void declineMeet(String meetID, ApiCallback<Void> callback);

}
