/*
 * Represents a meeting chat entry that is either a comment or a file, chosen by the type passed at
 * construction. Text, creation time and name come from stored properties. The sender is resolved
 * through a roster request whose reply updates the cached sender field. The first page is a cached
 * BinderPage, rebuilt only when its stored ID changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.Participant;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class MxChatMessage extends EntityBase implements ChatMessage {
    public static final int CHAT_MESSAGE_TYPE_COMMENTS = 1;
    public static final int CHAT_MESSAGE_TYPE_FILES = 2;

    private Participant sender;
    private BinderPage firstPage;
    /**
     * A value of 1 selects the comment path in getSender; any other value, not only 2, takes the
     * file path.
     */
    private int messageType;

    public MxChatMessage(MxBinderSdk binderSdk, String objectId, String id, int type) {
        super(binderSdk, objectId, id);
        this.messageType = type;
    }

    @Override
    public Participant getSender() {
        // Each call sends a new roster request but returns the sender field as it stands when
        // sendRequest returns. The value may therefore come from an earlier reply unless the
        // listener ran before that.
        if (messageType == CHAT_MESSAGE_TYPE_COMMENTS) {
            final JsonRequest request = new JsonRequest("GET_COMMENT_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(mObjectId);
            request.addDataItem("comment_id", mId);

            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.isRequestSuccess()) {
                        JsonResponseData datas = response.getDatas();
                        String rosterId = datas.stringValueWithKey("roster_id");
                        // An existing SessionRoster is kept when its ID matches the returned
                        // roster ID, so repeated replies keep the same instance; a failed request
                        // clears the sender.
                        if (sender == null || !StringUtils.equals(((SessionRoster) sender).getId(), rosterId)) {
                            sender = new SessionRoster(mBinderSdk, mObjectId, rosterId);
                        }
                    } else {
                        sender = null;
                    }
                }
            });
        } else {
            final JsonRequest request = new JsonRequest("GET_FILE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(mObjectId);
            request.addDataItem("file_id", mId);

            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.isRequestSuccess()) {
                        JsonResponseData datas = response.getDatas();
                        String rosterId = datas.stringValueWithKey("roster_id");
                        if (sender == null || !StringUtils.equals(((SessionRoster) sender).getId(), rosterId)) {
                            sender = new SessionRoster(mBinderSdk, mObjectId, rosterId);
                        }
                    } else {
                        sender = null;
                    }
                }
            });
        }

        return sender;
    }

    @Override
    public String getMessage() {
        // Without an SDK the text cannot be read, so an empty string is returned instead.
        if (mBinderSdk == null)
            return "";

        return getProperty("text");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public int getType() {
        return messageType;
    }

    public String getFileName() {
        String name = super.getProperty("name");
        // When the name property is empty, the first page's name is used; with no first page, the
        // empty or null name is returned as is.
        if (StringUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            if (page != null)
                name = page.getName();
        }
        return name;
    }

    public BinderPage getFirstPage() {
        String firstPageId = super.getProperty("first_page");
        if (!StringUtils.isEmpty(firstPageId)) {
            // The cached page is reused while its ID matches first_page, rebuilt when the ID
            // changes, and cleared when the property is empty.
            if (firstPage == null || !StringUtils.equals(firstPageId, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(mObjectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }
}
