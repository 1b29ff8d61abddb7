/*
 * Declares the operations on a user's agents: listing them with pushed change notifications,
 * setting passcodes, browsing folders and importing entries into a binder, each with a callback
 * for its asynchronous result.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

public interface XeAgentInteractor extends Interactor {

    /**
     * Receives agents in batches grouped by kind of change.
     */
    public interface OnXeAgentCallback {

        public void onAgentsCreated(List<XeAgent> agents);

        public void onAgentsUpdated(List<XeAgent> agents);

        public void onAgentsDeleted(List<XeAgent> agents);
    }

    public interface OnListAgentRootFolderCallback {

        public void onListAgentRootFolderRequestSuccess(XeAgent agent);

        public void onListAgentRootFolderRequestFailed(int errorCode, String errorMessage);
    }

    public interface OnListFolderCallback {

        public void onListFolderRequestSuccess(Entry folder);

        public void onListFolderRequestFailed(int errorCode, String errorMessage);
    }

    /**
     * Supplies the user whose agents are listed and the listener for pushed changes; the
     * implementation in this package reads that user in retrieveAgents.
     */
    public void init(UserObject user, OnXeAgentCallback callback);

    public String getAgentDownloadLink();

    public void retrieveAgents(Callback<List<XeAgent>> callback);

    public void setPasscode(XeAgent agent, String passcode);

    public void clearPasscode(XeAgent agent);

    public void listAgentRootFolder(XeAgent agent, OnListAgentRootFolderCallback callback);

    public void refreshAgentRootFolder(XeAgent agent);

    public void listFolder(Entry folder, OnListFolderCallback callback);

    public void refreshFolder(XeAgent agent, Entry folder);

    public void importEntryTo(XeAgent agent, Entry entry, String destBinderId, Callback<Void> callback);

    public void cleanup();
}
