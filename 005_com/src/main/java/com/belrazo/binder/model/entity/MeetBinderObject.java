/*
 * Models a meeting binder. Topic, key, schedule, time zone and recurrence rule are read from
 * stored properties, while the ended flag and the RSVP and AOSM statuses are plain fields that
 * only their setters change. isUCMeet queries the binder's tags through an SDK request and reports
 * whether a call-flag tag is set to true.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MeetBinderObject extends BinderObject {
    /**
     * Holds the meet key once a non-empty value has been read; an empty read leaves it to be
     * fetched again on the next call.
     */
    private AtomicReference<String> sessionKey = new AtomicReference<>(null);
    /**
     * Set only through setMeetEnded and never derived from stored properties; the same holds for
     * rsvpStatus and aosmStatus.
     */
    private boolean meetEnded;
    private int rsvpStatus;
    private int aosmStatus;

    public MeetBinderObject(String objectId) {
        super(objectId);
    }

    public String getMeetTopic() {
        return getProperty("topic");
    }

    public String getSessionKey() {
        if (TextUtils.isEmpty(sessionKey.get())) {
            sessionKey.set(getProperty("meet_key"));
        }
        return sessionKey.get();
    }

    public long getScheduledStartTime() {
        return getPropertyLongValue("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        return getPropertyLongValue("scheduled_end_time");
    }

    public String getTimeZone() {
        return getProperty("timezone");
    }

    public String getRRule() {
        return getProperty("rrule");
    }

    public boolean isUCMeet() {
        // Sends a RETRIEVE_LIST request for this binder's tags property. The listener sets result
        // to true when any returned tag's name is API_MXCallFlag and its value is the string
        // "true".
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.addDataItem("property", "tags");

        final AtomicBoolean result = new AtomicBoolean(false);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> objs = datas.datasWithKey("tags");
                        if (objs != null)
                            for (JsonResponseData data : objs) {
                                // Each tag is rebuilt from its ID and this binder's object ID. Its
                                // name and value then come from the BinderTag getters, not from
                                // the response data.
                                BinderTag tag = new BinderTag();
                                tag.setId(data.stringValueWithKey("id"));
                                tag.setObjectId(getObjectId());
                                if ("API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                                    result.set(true);
                                }
                            }
                    }
                }
            }
        });

        // The flag is read as soon as sendRequest returns, so it reflects only what the listener
        // has set by then and is false otherwise.
        return result.get();
    }

    public boolean isMeetEnded() {
        return meetEnded;
    }

    public void setMeetEnded(boolean meetEnded) {
        this.meetEnded = meetEnded;
    }

    public int getRSVPStatus() {
        return rsvpStatus;
    }

    public void setRSVPStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    public int getAOSMStatus() {
        return aosmStatus;
    }

    public void setAOSMStatus(int aosmStatus) {
        this.aosmStatus = aosmStatus;
    }
}
