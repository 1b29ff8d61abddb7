/*
 * Declares operations over XeAgent values for a user: setup with a change callback, subscription,
 * passcode changes, folder listing and refreshing, importing an entry into a binder, and teardown.
 * Results come through callbacks, except the download link.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

public interface XeAgentInteractor extends Interactor {

    /**
     * Receives agent lists under one of three kinds of change.
     */
    public interface OnXeAgentCallback {
        public void onAgentsCreated(List<XeAgent> agents);

        public void onAgentsUpdated(List<XeAgent> agents);

        public void onAgentsDeleted(List<XeAgent> agents);

    }

    /**
     * Reports the outcome of listAgentRootFolder; failure carries an integer code and a
     * description.
     */
    public interface OnListAgentRootFolderCallback {
        public void onListAgentRootFolderRequestSuccess(XeAgent agent);

        public void onListAgentRootFolderRequestFailed(int errCode, String errDescription);
    }

    /**
     * Like the root folder callback, but success delivers the folder as an Entry.
     */
    public interface OnListFolderCallback {
        public void onListFolderRequestSuccess(Entry folder);

        public void onListFolderRequestFailed(int errCode, String errDescription);
    }

    void init(UserObject user, OnXeAgentCallback callback);

    String getAgentDownloadLink();

    void subscribeAgents(final Callback<List<XeAgent>> callback);

    void setPasscode(XeAgent agent, String passcode);

    void clearPasscode(XeAgent agent);

    void listAgentRootFolder(XeAgent agent, OnListAgentRootFolderCallback callback);

    void refreshAgentRootFolder(XeAgent agent);

    void listFolder(Entry folder, OnListFolderCallback callback);

    void refreshFolder(XeAgent agent, Entry folder);

    /**
     * Completion is reported through a Callback with no value.
     */
    void importEntryTo(XeAgent agent, Entry entry, final String destBinderId, final Callback<Void> callback);

    void cleanup();
}
