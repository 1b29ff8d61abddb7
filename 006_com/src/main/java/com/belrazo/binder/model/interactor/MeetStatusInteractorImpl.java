/*
 * Keeps a long-lived subscription to a meet's join status and translates each pushed reply into
 * OnMeetStatusCallback calls. init must run first, because subscribe and unsubscribe both read the
 * meet binder it stores. subscribe registers a listener under a fresh request id and then sends a
 * long request; unsubscribe reuses that id to cancel on the SDK and drop the listener. The request
 * id field ties the two together and marks whether a subscription is live.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final Logger logger = LoggerFactory.getLogger(MeetStatusInteractorImpl.class);

    private MxBinderSdk mBinderSdk;
    /**
     * Read at each push rather than captured, so a later init call sends pending events to the new
     * callback.
     */
    private OnMeetStatusCallback mOnMeetStatusCallback;
    /**
     * Non-empty only between subscribe and unsubscribe; unsubscribe tests it to decide whether
     * there is anything to cancel.
     */
    private String mRequestId;
    private UserBinder mMeetBinder;

    /**
     * Constructor.
     */
    public MeetStatusInteractorImpl() {
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserBinder binder, OnMeetStatusCallback callback) {
        mMeetBinder = binder;
        mOnMeetStatusCallback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // Kept in a field because the unsubscribe request and the listener removal both need this
        // id later.
        mRequestId = UUID.randomUUID().toString();
        req.setRequestId(mRequestId);
        req.addDataItem("meet_key", mMeetBinder.getSessionKey());
        logger.info("subscribe(), req={}", req);
        // The listener is registered under the id before the request is sent, so it is already in
        // place when any reply for that id comes back.
        mBinderSdk.registerSubscribeListener(mRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String s) {
                // A refused subscription is reported; any other at-once answer is ignored.
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.ERROR && mOnMeetStatusCallback != null) {
                    mOnMeetStatusCallback.onSubscribeMeetFailed(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // An error push is reported to onSubscribeMeetFailed; other non-success pushes are
                // dropped silently.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.ERROR && mOnMeetStatusCallback != null) {
                    mOnMeetStatusCallback.onSubscribeMeetFailed(response.getErrorCode(), response.getErrorDescription());
                } else if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        // Within one push, roster changes are reported before events. Example:
                        // rosters [{id r1, operation ADD}] plus event [{name MEET_ENDED}] gives
                        // onUserRosterEnter for r1, then onMeetEnded.
                        List<JsonResponseData> dataRosters = data.datasWithKey("rosters");
                        if (dataRosters != null) {
                            for (JsonResponseData item : dataRosters) {
                                String id = item.stringValueWithKey("id");
                                String operation = item.stringValueWithKey("operation");
                                // A roster object is built for every item, but operations other
                                // than ADD and DELETE produce no callback.
                                SessionRoster roster = new SessionRoster(mBinderSdk, mMeetBinder.getBinderId(), id);
                                if ("ADD".equals(operation)) {
                                    if (mOnMeetStatusCallback != null) {
                                        mOnMeetStatusCallback.onUserRosterEnter(roster);
                                    }
                                } else if ("DELETE".equals(operation)) {
                                    if (mOnMeetStatusCallback != null) {
                                        mOnMeetStatusCallback.onUserRosterLeft(roster);
                                    }
                                }
                            }
                        }

                        List<JsonResponseData> dataEvents = data.datasWithKey("event");
                        if (dataEvents != null) {
                            for (JsonResponseData item : dataEvents) {
                                String eventName = item.stringValueWithKey("name");
                                // Event names other than these two are ignored.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (mOnMeetStatusCallback != null) {
                                        mOnMeetStatusCallback.onUserNotJoin();
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (mOnMeetStatusCallback != null) {
                                        mOnMeetStatusCallback.onMeetEnded();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


        mBinderSdk.sendLongRequest(req);

    }

    @Override
    public void unsubscribe() {

        // Unsubscribe the meet join status request
        if (!StringUtils.isEmpty(mRequestId)) {
            // The cancel request carries the same request id and meet key as the subscription it
            // ends; no listener is passed, so its reply is not handled.
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(mRequestId);
            req.addDataItem("meet_key", mMeetBinder.getSessionKey());
            mBinderSdk.sendRequest(req, null);
            mBinderSdk.unregisterSubscribeListener(mRequestId);
            // Clearing the id makes a second unsubscribe, or one without an earlier subscribe, do
            // nothing.
            mRequestId = null;
        }
    }
}
