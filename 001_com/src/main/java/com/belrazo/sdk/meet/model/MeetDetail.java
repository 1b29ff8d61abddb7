package com.belrazo.sdk.meet.model;

import com.belrazo.sdk.common.ApiCallback;

/**
 * This interface is used to describe the detail of a Belrazo Meet.
 */
public interface MeetDetail {
    /**
     * Both updates report through an ApiCallback typed on Meet rather than Void.
     */
    void updateMeetTopic(String meetTopic, ApiCallback<Meet> callback);

    void updateMeetAgenda(String agenda, ApiCallback<Meet> callback);

    void cleanup();
}
