/*
 * Caches the user's agents by id and reaches them through the binder SDK. retrieveAgents
 * subscribes to the user's "agents" property. Its first result fills the cache, and later
 * ADD/UPDATE/DELETE pushes are applied and reported through the OnXeAgentCallback given to init.
 * Setting a passcode, listing a folder and uploading a resource are one-shot requests addressed by
 * an item id and object id, each reporting through its own callback or only the log. init must run
 * before retrieveAgents, which reads the user's object id; cleanup or a repeated retrieveAgents
 * unregisters the subscription.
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
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XeAgentInteractorImpl implements XeAgentInteractor {

    private static final Logger logger = LoggerFactory.getLogger(XeAgentInteractorImpl.class);

    /**
     * Agent cache keyed by agent id; each agent created here gets the user's object id.
     */
    private Map<String, XeAgent> mAgents = new HashMap<String, XeAgent>();
    private UserObject mUser;
    /**
     * Id of the active agents subscription, or null when none; shared by retrieveAgents and
     * unsubscribe.
     */
    private String mRequestId;
    private MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();
    private OnXeAgentCallback mOnXeAgentCallback;

    @Override
    public void init(UserObject user, OnXeAgentCallback callback) {
        mUser = user;
        mOnXeAgentCallback = callback;
    }

    @Override
    public String getAgentDownloadLink() {
        return null;
    }

    @Override
    public void retrieveAgents(final Callback<List<XeAgent>> callback) {
        // Keeps a single subscription active; the cache is not cleared, so agents from earlier
        // results remain in later lists.
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        mRequestId = UUID.randomUUID().toString();
        // The listener is registered under the request id before the request is sent, so it is
        // already in place for the reply. onExecute delivers the list result to the caller,
        // onResponse delivers pushed changes.
        mBinderSdk.registerSubscribeListener(mRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleAgentsResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleAgentsUpdate(response);
            }
        });
        req.setRequestId(mRequestId);
        req.setObjectId(mUser.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "agents");
        logger.info("retrieveAgents(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * An empty passcode or null agent is only logged and nothing is sent; the server reply is only
     * logged too, so callers get no success or failure signal.
     */
    @Override
    public void setPasscode(XeAgent agent, String passcode) {
        if (StringUtils.isEmpty(passcode)) {
            logger.warn("<passcode> cannot be empty!");
            return;
        }
        if (agent == null) {
            logger.warn("<agent> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_SET_PASSCODE");
        req.setRequestId(UUID.randomUUID().toString());
        // The agent is addressed by its own id as item id plus its object id, the same pair used
        // by the root-folder and upload requests.
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("passcode", passcode);
        // the request carries the passcode, so only the agent is logged
        logger.info("setPasscode(), agent={}", agent.getId());
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                logger.info("setPasscode(), response={}", response);
            }
        });
    }

    @Override
    public void clearPasscode(XeAgent agent) {

    }

    /**
     * Success hands back the same agent object passed in, since the response content is not read
     * here; failure passes the server's error code and description.
     */
    @Override
    public void listAgentRootFolder(final XeAgent agent, final OnListAgentRootFolderCallback callback) {
        if (agent == null) {
            logger.warn("<agent> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        logger.info("listAgentRootFolder(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListAgentRootFolderRequestSuccess(agent);
                    }
                } else if (callback != null) {
                    callback.onListAgentRootFolderRequestFailed(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void refreshAgentRootFolder(XeAgent agent) {

    }

    /**
     * Same request type as listAgentRootFolder but addressed by the entry's id and object id;
     * success hands back the passed entry.
     */
    @Override
    public void listFolder(final Entry entry, final OnListFolderCallback callback) {
        if (entry == null) {
            logger.warn("<entry> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(entry.getId());
        req.setObjectId(entry.getObjectId());
        logger.info("listFolder(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListFolderRequestSuccess(entry);
                    }
                } else if (callback != null) {
                    callback.onListFolderRequestFailed(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void refreshFolder(XeAgent agent, Entry entry) {

    }

    /**
     * A null agent or entry, or an empty destination, is only logged and the callback is never
     * called.
     */
    @Override
    public void importEntryTo(XeAgent agent, Entry entry, String destBinderId, final Callback<Void> callback) {
        if (agent == null || entry == null) {
            logger.warn("<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            logger.warn("<destBinderId> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        // board_id names the destination binder and entry_id the item on the agent.
        req.addDataItem("board_id", destBinderId);
        req.addDataItem("entry_id", entry.getId());
        logger.info("importEntryTo(), req={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // The result type is Void, so success is signalled with null.
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    /**
     * No-op without an active subscription; clearing the id after unregistering makes repeated
     * calls harmless.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(mRequestId)) {
            mBinderSdk.unregisterSubscribeListener(mRequestId);
            mRequestId = null;
        }
    }

    /**
     * Builds a new XeAgent for every listed id, replacing any cached agent with the same id. It
     * completes the callback with a copy of the cache values, so later cache changes do not alter
     * the list the caller holds. A null response is only logged.
     */
    private void handleAgentsResponse(final JsonResponse response, final Callback<List<XeAgent>> callback) {
        if (response == null) {
            logger.warn("no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataAgents = data.datasWithKey("agents");
                if (dataAgents != null) {
                    for (JsonResponseData item: dataAgents) {
                        String id = item.stringValueWithKey("id");
                        XeAgent agent = new XeAgent();
                        agent.setId(id);
                        agent.setObjectId(mUser.getObjectId());
                        mAgents.put(id, agent);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<XeAgent>(mAgents.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * ADD keeps an existing cached agent or creates one, UPDATE reports only cached agents, DELETE
     * removes and reports only cached agents, and other operations are skipped. For example,
     * entries {x, UPDATE} with x not cached and {y, ADD} give one onAgentsCreated([y]).
     */
    private void handleAgentsUpdate(final JsonResponse response) {
        if (response == null) {
            logger.warn("no response content!");
            return;
        }
        JsonResponse.ResponseCodeType code = response.getCodeType();
        if (code == JsonResponse.ResponseCodeType.SUCCESS) {
            List<XeAgent> updatedArray = new ArrayList<XeAgent>();
            List<XeAgent> addedArray = new ArrayList<XeAgent>();
            List<XeAgent> deletedArray = new ArrayList<XeAgent>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> dataAgents = data.datasWithKey("agents");
                if (dataAgents != null) {
                    for (JsonResponseData item: dataAgents) {
                        String id = item.stringValueWithKey("id");
                        String operation = item.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            XeAgent agent = mAgents.get(id);
                            if (agent == null) {
                                agent = new XeAgent();
                                agent.setId(id);
                                agent.setObjectId(mUser.getObjectId());
                                mAgents.put(id, agent);
                            }
                            addedArray.add(agent);
                        } else if ("UPDATE".equals(operation)) {
                            XeAgent agent = mAgents.get(id);
                            if (agent != null) {
                                updatedArray.add(agent);
                            }
                        } else if ("DELETE".equals(operation)) {
                            XeAgent agent = mAgents.remove(id);
                            if (agent != null) {
                                deletedArray.add(agent);
                            }
                        }
                    }
                }
                // Notifications go out only when the response carries data. They are sent after
                // the whole batch is applied, in the order created, updated, deleted, and an empty
                // list is never sent.
                if (mOnXeAgentCallback != null) {
                    if (!addedArray.isEmpty()) {
                        mOnXeAgentCallback.onAgentsCreated(addedArray);
                    }
                    if (!updatedArray.isEmpty()) {
                        mOnXeAgentCallback.onAgentsUpdated(updatedArray);
                    }
                    if (!deletedArray.isEmpty()) {
                        mOnXeAgentCallback.onAgentsDeleted(deletedArray);
                    }
                }
            }
        }
    }
}
