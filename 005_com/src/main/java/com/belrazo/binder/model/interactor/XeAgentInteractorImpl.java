/*
 * Keeps a cache of agents for one user object in step with the server through the binder SDK, and
 * sends single agent requests. init must run before subscribeAgents, since the request and each
 * cached agent take the user object's id. subscribeAgents registers one listener under a fresh id.
 * Its onExecute path fills the cache and hands its whole contents to the caller's callback, and
 * its onResponse path applies ADD, UPDATE and DELETE changes and reports them to the callback
 * given to init. The passcode, folder and import methods each send one request with its own random
 * id and answer only through their own callback or the log.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class XeAgentInteractorImpl implements XeAgentInteractor {

    /**
     * Static, so it is shared by every instance; getAgentDownloadLink returns it as it stands.
     */
    public static String AGENT_DOWNLOAD_URL = "";

    private static final String TAG = "XeAgentInteractorImpl";
    /**
     * Cache of agents keyed by their server id, written only by the two subscription paths below.
     */
    private Map<String, XeAgent> agentsById = new HashMap<>();
    /**
     * Receives the created, updated and deleted batches; it is separate from the callbacks that
     * other methods, subscribeAgents included, take as parameters.
     */
    private OnXeAgentCallback callback;
    private MxBinderSdk binderSdk;
    private UserObject userObject;
    /**
     * Serves as both the subscription request id and the listener key; null or empty means no
     * listener is registered.
     */
    private String subscriptionId;

    public XeAgentInteractorImpl() {
        // The SDK is fetched once here and used for every request this instance sends.
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserObject object, OnXeAgentCallback callback) {
        this.userObject = object;
        this.callback = callback;
    }

    @Override
    public String getAgentDownloadLink() {
        return AGENT_DOWNLOAD_URL;
    }

    @Override
    public void subscribeAgents(final  Interactor.Callback<List<XeAgent>> callback) {
        // Dropping any earlier listener first keeps at most one subscription listener per
        // instance.
        unsubscribe();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The listener is keyed by the same id that becomes the request id below, and it is
        // registered before the request is sent so it is in place when responses for that id
        // arrive.
        binderSdk.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                onRetrieveAgents(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                onAgentsChanged(response);
            }
        });
        req.setRequestId(subscriptionId);
        // Throws NullPointerException if init has not supplied a user object.
        req.setObjectId(userObject.getObjectId());
        req.setSubscribe(true);
        // Asks for the agents property as a subscription rather than a one-time read.
        req.addDataItem("property", "agents");
        Log.i(TAG, "subscribeAgents(), req={}", req);
        // No response listener is passed here; replies reach the listener registered above.
        binderSdk.sendLongRequest(req);
    }

    /**
     * Does nothing when no subscription id is held, so it can be called repeatedly.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void setPasscode(XeAgent agent, String passcode) {
        // The passcode is checked before the agent, so when both are invalid only the passcode
        // warning is logged; neither case sends a request or reports back.
        if (StringUtils.isEmpty(passcode)) {
            Log.w(TAG, "<passcode> cannot be empty!");
            return;
        }
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_SET_PASSCODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("passcode", passcode);
        // Only the agent id is logged, never the passcode.
        Log.i(TAG, "setPasscode(), itemId={}", agent.getId());
        // The response is only logged; the caller gets no success or failure signal.
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "setPasscode(), response={}", response);
            }
        });
    }

    @Override
    public void clearPasscode(XeAgent agent) {

    }

    @Override
    public void listAgentRootFolder(final XeAgent agent, final OnListAgentRootFolderCallback callback) {
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        // Same request type as listFolder, but here the item id is the agent's own id rather than
        // an entry's.
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        Log.i(TAG, "listAgentRootFolder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only the response code is read; on success the same agent that was passed in is
                // handed back, not data from the response.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListAgentRootFolderRequestSuccess(agent);
                    }
                } else {
                    if (callback != null) {
                        callback.onListAgentRootFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshAgentRootFolder(XeAgent agent) {

    }

    @Override
    public void listFolder(final Entry entry, final OnListFolderCallback callback) {
        if (entry == null) {
            Log.w(TAG, "<entry> cannot be null!");
            return;
        }
        // The entry's own id and object id address the request, with no agent involved.
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(entry.getId());
        req.setObjectId(entry.getObjectId());
        Log.i(TAG, "listFolder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListFolderRequestSuccess(entry);
                    }
                } else {
                    if (callback != null) {
                        callback.onListFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshFolder(XeAgent agent, Entry entry) {

    }

    @Override
    public void importEntryTo(XeAgent agent, Entry entry, String destBinderId, final Interactor.Callback<Void> callback) {
        // Invalid input only logs and returns, so the callback is never invoked in that case.
        if (agent == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The agent is the request's item; the entry to import and the destination binder go in as
        // data fields.
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("board_id", destBinderId);
        req.addDataItem("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // The result type is Void, so completion carries null.
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Only the listener is dropped; agentsById keeps its entries.
        unsubscribe();
    }

    private void onRetrieveAgents(JsonResponse response, Interactor.Callback<List<XeAgent>> callback) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                // The cache is not cleared first: ids are added or overwritten. For example, with
                // A already cached and a response listing only B, onCompleted gets both A and B,
                // in HashMap order rather than response order.
                List<JsonResponseData> jsonAgents = data.datasWithKey("agents");
                if (jsonAgents != null) {
                    for (JsonResponseData jsonAgent : jsonAgents) {
                        String rsid = jsonAgent.stringValueWithKey("id");
                        XeAgent agent = new XeAgent();
                        agent.setId(rsid);
                        agent.setObjectId(userObject.getObjectId());
                        agentsById.put(rsid, agent);
                    }
                }
            }
            if (callback != null) {
                // A fresh list, so later cache changes do not alter the caller's list, though the
                // agent objects themselves are shared.
                callback.onCompleted(new ArrayList<>(agentsById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

    }

    private void onAgentsChanged(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        // Responses with any other code are dropped without notice.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<XeAgent> updatedAgents = new ArrayList<>();
            List<XeAgent> createdAgents = new ArrayList<>();
            List<XeAgent> deletedAgents = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> jsonAgents = data.datasWithKey("agents");
                if (jsonAgents != null) {
                    for (JsonResponseData jsonAgent : jsonAgents) {
                        String rsid = jsonAgent.stringValueWithKey("id");
                        String operation = jsonAgent.stringValueWithKey("operation");
                        // ADD reuses a cached agent with the same id, so a repeated ADD keeps one
                        // instance but still reports it as created.
                        if ("ADD".equals(operation)) {
                            XeAgent agent = agentsById.get(rsid);
                            if (agent == null) {
                                agent = new XeAgent();
                                agent.setId(rsid);
                                agent.setObjectId(userObject.getObjectId());
                                agentsById.put(rsid, agent);
                            }
                            createdAgents.add(agent);
                        } else if ("UPDATE".equals(operation)) {
                            XeAgent agent = agentsById.get(rsid);
                            if (agent != null) {
                                updatedAgents.add(agent);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove both drops the agent and returns it, so an unknown id yields
                            // null and is not reported.
                            XeAgent agent = agentsById.remove(rsid);
                            if (agent != null) {
                                deletedAgents.add(agent);
                            }
                        }
                    }
                }
                // Batches go out in the order created, updated, deleted, each only when non-empty
                // and only when data was present. Tracing ADD x then DELETE x in one response: x
                // is cached, then removed, and appears in both the created and the deleted lists.
                if (callback != null) {
                    if (!createdAgents.isEmpty()) {
                        callback.onAgentsCreated(createdAgents);
                    }
                    if (!updatedAgents.isEmpty()) {
                        callback.onAgentsUpdated(updatedAgents);
                    }
                    if (!deletedAgents.isEmpty()) {
                        callback.onAgentsDeleted(deletedAgents);
                    }
                }
            }

        }
    }
}
