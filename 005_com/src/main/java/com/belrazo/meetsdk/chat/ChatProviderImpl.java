/*
 * Keeps a live, time-ordered view of a meeting binder's chat: comments, and optionally uploaded
 * files, arrive over server subscriptions and are merged into a shared id-to-message map and a
 * sorted list, with inserts and deletes forwarded to the event listener. joinChat must run first;
 * it marks the component valid, registers the subscriptions and stores the listener, while cleanup
 * undoes this and drops the SDK and session references. Sending, deleting and quitting go to the
 * SDK as JSON requests and report through ApiCallback, failing with error 260 when the component
 * is not valid. File uploads use a lazily built import interactor bound to the same binder.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatProviderImpl implements ChatProvider, MxComponent {

    private final static String TAG = "ChatProviderImpl";
    /**
     * Supplies the binder id for every request and the server-log channel; it is set to null in
     * cleanup, after which postLogToServer logs locally and the file handlers ignore replies.
     */
    private LiveSessionInteractor liveSessionInteractor;
    private MxBinderSdk binderSdk;

    /**
     * Random id fixed per instance, used both as the request id of the comments subscription and
     * as the key under which its listener is registered and later unregistered in cleanup.
     */
    private String componentRequestId;
    /**
     * Key of the current files subscription, or null when none is registered; a fresh UUID
     * replaces it each time subscribeChatFiles runs.
     */
    private String filesSubscribeId;

    /**
     * True between joinChat and cleanup; gates sending, deleting, quitting, getMessages and the
     * comments handler.
     */
    private boolean componentValid = false;

    private OnChatLeftListener leftListener;

    /**
     * Created on the first upload by initFileImportInteractor and cleaned up in cleanup.
     */
    private FileImportInteractor fileImportInteractor;

    /**
     * Holds a filter listener set before the import interactor exists, so it can be handed over
     * when the interactor is created.
     */
    private OnChatContentFilteredListener contentFilteredListener;

    private ChatProvider.OnChatEventListener eventListener;

    /**
     * Index by message id that lets UPDATE and DELETE operations find the instance to report or to
     * remove from messageList.
     */
    private Map<String, ChatMessage> messageMap = new HashMap<>();
    private List<ChatMessage> messageList = new ArrayList<>();
    /**
     * Orders by ascending created time; it returns 0 only for the same instance and 1 whenever the
     * first is not earlier, so times 5 and 3 give 1 while times 3 and 5 give -1.
     */
    private final Comparator<ChatMessage> messageComparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage chatMessage1, ChatMessage chatMessage2) {
            return chatMessage1.getCreatedTime() < chatMessage2.getCreatedTime() ? -1 :
                    (chatMessage1 == chatMessage2 ? 0 : 1);
        }
    };

    public ChatProviderImpl(MxBinderSdk binderSdk, LiveSessionInteractor liveSessionInteractor) {
        Log.w(TAG, "ChatProviderImpl ");
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = liveSessionInteractor;
        componentRequestId = UUID.randomUUID().toString();
    }

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }

    public void setChatLeftListener(OnChatLeftListener listener) {
        leftListener = listener;
    }

    /**
     * The callback completes at once, after the subscription requests are sent but before any
     * server reply; messages arrive later through the listener.
     */
    public void joinChat(final ChatProvider.OnChatEventListener listener, final ApiCallback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + listener);
        postLogToServer("joinChat");
        eventListener = listener;
        // Set before subscribing because the comments handler drops any data while the component
        // is invalid.
        componentValid = true;
        subscribeChatMessages();
        // Files are subscribed only when the current group allows file upload in meeting chat;
        // otherwise the messages hold comments alone.
        if(MEPCoreManager.getInstance().getGroupManager().getGroupObject().isMeetingChatFileUploadEnabled()) {
            subscribeChatFiles();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + eventListener + " mLiveSessionInteractor=" + liveSessionInteractor
                + " mBinderSdk=" + binderSdk);
        postLogToServer("cleanup");
        componentValid = false;

        eventListener = null;

        messageMap.clear();
        messageList.clear();

        // Files are unsubscribed before binderSdk is set to null, because unsubscribeChatFiles
        // calls through binderSdk.
        if (binderSdk != null) {
            unsubscribeChatFiles();
            binderSdk.unregisterSubscribeListener(componentRequestId);
            binderSdk = null;
        }
        liveSessionInteractor = null;

        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        contentFilteredListener = null;
    }

    @Override
    public void postLogToServer(String log) {
        // Falls back to the local log once cleanup has cleared the session interactor.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog("ChatProviderImpl", log);
        } else {
            Log.w("ChatProviderImpl", log);
        }
    }

    @Override
    public void sendMessage(String message, final ApiCallback<Void> callback) {

        postLogToServer("sendMessage msg=" + message + " mComponentValid=" + componentValid);

        // Checked before any use of liveSessionInteractor or binderSdk, which are null after
        // cleanup.
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }

        // The new comment is not added to messageList here; local state changes only through the
        // subscription handlers.
        final JsonRequest req = new JsonRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(liveSessionInteractor.getBinderId());
        req.addDataItem("text", message);

        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String seq) {
                if (resp.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        // Without a callback a failure is only logged and a success is silent.
                        callback.onFailed(SessionErrorImp.getError(resp.getErrorCode(), resp.getErrorDescription()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + resp);
                    }
                }
            }
        });
    }

    public void deleteChat(final ChatMessage chat, final ApiCallback<Boolean> callback) {
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }

        final JsonRequest req = new JsonRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(liveSessionInteractor.getBinderId());
        // The message must be an MxChatMessage, since it is cast to read the comment id; removal
        // from the local list waits for a DELETE from the subscription.
        req.addDataItem("comment_id", ((MxChatMessage) chat).getId());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String seq) {
                // With no callback the response is ignored entirely.
                if (callback == null) {
                    return;
                }
                if (resp.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    callback.onFailed(SessionErrorImp.getError(resp.getErrorCode(), resp.getErrorDescription()));
                }
            }
        });
    }

    @Override
    public void quitChat(ApiCallback<Void> callback) {
        postLogToServer("quitChat");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }

            Log.e(TAG, "quitChat failed because of invalid component");
            return;
        }

        // The left listener fires at most once because it is cleared after the call; quitChat does
        // not reset componentValid or unsubscribe, which cleanup does.
        if (leftListener != null) {
            leftListener.onChatLeft();
            leftListener = null;
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public List<ChatMessage> getMessages() {
        if (!isComponentValid()) {
            Log.e(TAG, "Component invalid and return empty message list!");
            // A fresh empty list rather than null, so callers can iterate without checks.
            return new ArrayList<>();
        }
        // A sorted copy is returned, so callers can change it without touching the internal list.
        List<ChatMessage> list = new ArrayList<>(messageList);
        Collections.sort(list, messageComparator);
        return list;
    }

    @Override
    public void uploadFile(FileInfo fileInfo, final ApiCallback<Void> callback) {
        // Adapts the interactor callback to ApiCallback, dropping the resulting BinderFile and
        // mapping errors through SessionErrorImp.
        uploadFileInternal(fileInfo, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                }
            }
        });
    }

    private void uploadFileInternal(FileInfo fileInfo, final Interactor.Callback<BinderFile> callback) {
        if (fileInfo == null || !fileInfo.isValid()) {
            // Error 771 is reported synchronously for a null or invalid FileInfo, before any
            // interactor is created.
            callback.onError(771, "File not exist");
            return;
        }

        initFileImportInteractor();

        // A content Uri takes precedence over a file path when both are set.
        if (fileInfo.getUri() != null) {
            fileImportInteractor.uploadResourceFile(null, fileInfo.getUri(), fileInfo.getName(), false, null, callback);
        } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
            fileImportInteractor.uploadResourceFile(null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
        }
    }

    private void initFileImportInteractor() {
        // Built once and reused; it is tied to the binder id at creation and receives any filter
        // listener stored earlier.
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(liveSessionInteractor.getBinderId());
            fileImportInteractor.init(binderObject);
            fileImportInteractor.setChatContentFilteredListener(contentFilteredListener);
        }
    }

    private void unsubscribeChatFiles() {
        // Does nothing when no files subscription exists, so it can run both from cleanup and
        // before every resubscribe.
        if (!StringUtils.isEmpty(filesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(filesSubscribeId);
            filesSubscribeId = null;
        }
    }

    private void subscribeChatFiles() {
        postLogToServer("subscribeChatFile");
        // Drops any earlier files subscription so only one files listener stays registered.
        unsubscribeChatFiles();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        filesSubscribeId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent so no reply arrives unhandled;
        // onExecute replies are read as a plain array of file ids, onResponse replies as a list of
        // per-file operations.
        binderSdk.registerSubscribeListener(filesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String seq) {
                handleFilesResponse(resp);
            }

            @Override
            public void onResponse(JsonResponse resp, String seq) {
                handleFilesUpdate(resp);
            }
        });
        req.setRequestId(filesSubscribeId);
        req.setObjectId(liveSessionInteractor.getBinderId());
        req.setSubscribe(true);
        req.addDataItem("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Merges a list of file ids into the shared state, a new message object replacing any earlier
     * one with the same id in both map and list; for ids a and b with a already stored, the old a
     * leaves messageList, new a and b are appended and the list is re-sorted.
     */
    private void handleFilesResponse(JsonResponse response) {
        if (response != null && liveSessionInteractor != null) {
            String binderId = liveSessionInteractor.getBinderId();
            List<ChatMessage> updateList = new ArrayList<>();
            String[] insertArray = null;
            boolean sorting = false; //only sort while message added
            // A non-success code yields no changes and no callback.
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                insertArray = response.stringArrayValueWithKey("data");
                if (insertArray != null) {
                    for (final String id : insertArray) {
                        MxChatMessage chat = new MxChatMessage(binderSdk, binderId, id, MxChatMessage.CHAT_MESSAGE_TYPE_FILES);
                        //skip files whose first page is of type 80
                        if (chat.getFirstPage() != null && chat.getFirstPage().getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) continue;
                        updateList.add(chat);

                        ChatMessage previous = messageMap.put(id, chat);
                        if (previous != null) {
                            messageList.remove(previous);
                        }
                        messageList.add(chat);
                        sorting = true;
                    }
                }
            }

            if (sorting) {
                Collections.sort(messageList, messageComparator);
            }

            // Local state is already updated above, so getMessages stays current even without a
            // listener.
            if (eventListener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
                return;
            }

            // The listener gets the merged files as received messages, sorted by time.
            if (updateList.size() > 0) {
                Collections.sort(updateList, messageComparator);
                eventListener.onReceiveMessages(this, updateList);
            }
        } else {
            Log.w(TAG, "handleFilesResponse(), no response content!");
        }
    }

    /**
     * Applies incremental file changes by operation: ADD appends a new message, UPDATE collects an
     * existing one, DELETE removes it from map and list; only inserts and deletes reach the
     * listener.
     */
    private void handleFilesUpdate(JsonResponse response) {
        if (response != null && liveSessionInteractor != null) {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                String binderId;
                List<ChatMessage> insertList = new ArrayList<>();
                List<ChatMessage> updateList = new ArrayList<>();
                List<ChatMessage> deleteList = new ArrayList<>();

                JsonResponseData comments = response.getDatas();
                binderId = liveSessionInteractor.getBinderId();

                boolean sorting = false; //only sort while message added

                if (comments != null) {
                    List<JsonResponseData> dataArray = comments.datasWithKey("files");
                    if (dataArray != null) {
                        for (JsonResponseData jsonData : dataArray) {
                            String id = jsonData.stringValueWithKey("id");
                            String operation = jsonData.stringValueWithKey("operation");
                            if ("ADD".equals(operation)) {
                                MxChatMessage chat = new MxChatMessage(binderSdk, binderId, id, MxChatMessage.CHAT_MESSAGE_TYPE_FILES);
                                //skip files whose first page is of type 80
                                if (chat.getFirstPage() != null && chat.getFirstPage().getType() == Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE) continue;
                                insertList.add(chat);
                                messageMap.put(id, chat);
                                messageList.add(chat);

                                sorting = true;
                            } else if ("UPDATE".equals(operation)) {
                                ChatMessage chat = messageMap.get(id);
                                if (chat != null) {
                                    updateList.add(chat);
                                }
                            } else if ("DELETE".equals(operation)) {
                                ChatMessage chat = messageMap.remove(id);
                                if (chat != null) {
                                    messageList.remove(chat);
                                    deleteList.add(chat);
                                }
                            }
                        }
                    }
                }

                if (sorting) {
                    Collections.sort(messageList, messageComparator);
                }

                if (eventListener == null) {
                    Log.e(TAG, "onChatsOperated NO Event Listener!");
                    return;
                }

                if (insertList.size() > 0) {
                    Collections.sort(insertList, messageComparator);
                    eventListener.onReceiveMessages(this, insertList);
                }

                if (deleteList.size() > 0) {
                    eventListener.onDeleteMessages(this, deleteList);
                }
            }
        } else {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
        }
    }

    /**
     * Both the first reply and later pushes on this subscription go to handleChatsOperated.
     */
    private void subscribeChatMessages() {
        postLogToServer("subscribeChatMessages");
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(componentRequestId);

        req.setObjectId(liveSessionInteractor.getBinderId());
        req.setSubscribe(true);
        req.addDataItem("property", "comments");

        binderSdk.registerSubscribeListener(componentRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String seq) {

                if (resp.isRequestSuccess()) {
                    handleChatsOperated(resp.getDatas());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse resp, String seq) {
                if (resp.isRequestSuccess()) {
                    handleChatsOperated(resp.getDatas());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }
        });
        binderSdk.sendLongRequest(req);
    }

    /**
     * Unlike the files handlers, this one drops replies after cleanup through componentValid.
     */
    private void handleChatsOperated(JsonResponseData respData) {
        if (!componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }

        postLogToServer("onChatsOperated respData=" + respData);

        List<JsonResponseData> dataArray = respData.datasWithKey("comments");

        List<ChatMessage> insertList = new ArrayList<>();
        List<ChatMessage> updateList = new ArrayList<>();
        List<ChatMessage> deleteList = new ArrayList<>();
        String binderId;
        binderId = liveSessionInteractor.getBinderId();
        boolean sorting = false; //only sort while message added
        for (JsonResponseData jsonData : dataArray) {

            String id = jsonData.stringValueWithKey("id");
            String operation = jsonData.stringValueWithKey("operation");
            ChatMessage chat = messageMap.get(id);
            // An id not yet in the map is inserted whatever its operation, so an UPDATE or DELETE
            // for an unseen id becomes a new message; an ADD builds a fresh message even for a
            // known id.
            if (chat == null || "ADD".equals(operation)) {
                chat = new MxChatMessage(binderSdk, binderId, id, MxChatMessage.CHAT_MESSAGE_TYPE_COMMENTS);
                insertList.add(chat);
                messageMap.put(id, chat);
                messageList.add(chat);

                sorting = true;
            } else if ("DELETE".equals(operation)) {
                chat = messageMap.remove(id);
                if (chat != null) {
                    messageList.remove(chat);
                    deleteList.add(chat);
                }
            } else if ("UPDATE".equals(operation)) {
                chat = messageMap.get(id);
                if (chat != null) {
                    updateList.add(chat);
                }
            } else {
                // Entries for known ids with no recognised operation are only logged.
                Log.e(TAG, "onChatsOperated Invalid Chat!!!");
            }
        }

        if (sorting) {
            Collections.sort(messageList, messageComparator);
        }

        // As with files, the map and list keep their changes even when no listener is set.
        if (eventListener == null) {
           Log.e(TAG, "onChatsOperated NO Event Listener!");
           return;
        }

        // Inserted comments are delivered in time order; collected updates are not delivered.
        if (insertList.size() > 0) {
            Collections.sort(insertList, messageComparator);
            eventListener.onReceiveMessages(this, insertList);
        }

        if (deleteList.size() > 0) {
            eventListener.onDeleteMessages(this, deleteList);
        }
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        Log.i(TAG, "setChatContentFilteredListener: mFileImportInteractor={}, listener={}",
                fileImportInteractor, listener);
        // When the interactor already exists the listener goes to it directly and the stored field
        // is left unchanged; otherwise it waits in contentFilteredListener until
        // initFileImportInteractor runs.
        if (fileImportInteractor != null) {
            fileImportInteractor.setChatContentFilteredListener(listener);
        } else {
            contentFilteredListener = listener;
        }
    }

    /**
     * Chat session left listener
     */
    public interface OnChatLeftListener {

        /**
         * Callback invoked when chat session left
         *
         */
        void onChatLeft();

    }
}
