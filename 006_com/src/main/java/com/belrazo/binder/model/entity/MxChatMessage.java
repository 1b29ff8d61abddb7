/*
 * Adapts a chat comment to the ChatMessage interface. It reads the message text from the property
 * store and resolves the sender through a GET_COMMENT_ROSTER request.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.Participant;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxChatMessage extends EntityBase implements ChatMessage {
    /**
     * Last resolved sender. It is replaced when the roster id changes and cleared when a lookup
     * fails.
     */
    private Participant mSender;

    public MxChatMessage(MxBinderSdk client, String objectId, String id) {
        super(client, objectId, id);
    }

    /**
     * Returns the field as it stands when sendRequest returns. The listener only updates the
     * field, reusing the existing SessionRoster when the roster id is unchanged.
     */
    @Override
    public Participant getSender() {

        JsonRequest req = new JsonRequest("GET_COMMENT_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.addDataItem("comment_id", mId);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String sessionId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    String roster_id = data.stringValueWithKey("roster_id");
                    if (mSender == null || !StringUtils.equals(((SessionRoster) mSender).getId(), roster_id)) {
                        mSender = new SessionRoster(mBinderSdk, mObjectId, roster_id);
                    }
                } else {
                    mSender = null;
                }
            }

        });

        return mSender;
    }

    @Override
    public String getMessage() {
        // getProperty alone would return null without an SDK; this check returns an empty string
        // instead.
        if (mBinderSdk == null) {
            return "";
        }
        return getProperty("text");
    }

}
