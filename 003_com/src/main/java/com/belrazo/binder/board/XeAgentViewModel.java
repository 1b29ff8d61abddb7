/*
 * Process-wide bridge between the client's AbstractFileManager and the UI. initialize fetches the
 * manager and sets this object as its FileListener; cleanup releases it and allows a later
 * initialize. Each listener callback is re-posted on the EventBus as an EmptyEvent with a fixed
 * code, carrying the item as payload, or the error code in the flags and the message in the tag.
 * Progress and download-ready callbacks post nothing. getInstance does not initialize, so callers
 * must call initialize before the manager-backed methods do anything.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.event.EmptyEvent;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class XeAgentViewModel implements FileListener {
    private static XeAgentViewModel instance = null;

    private boolean initialized;

    private AbstractFileManager agent;

    private XeAgentViewModel() {
    }

    public static XeAgentViewModel getInstance() {
        if (instance == null) {
            synchronized (XeAgentViewModel.class) {
                if (instance == null) {
                    instance = new XeAgentViewModel();
                }
            }
        }
        return instance;
    }

    public AbstractFileManager getAgent() {
        return agent;
    }

    /**
     * The flag is set before the manager is fetched, so a second call returns early even if the
     * first did not finish.
     */
    public void initialize() {
        if (initialized) {
            Logger.info("UIXeAgentViewModel", "initialize(), already been initialized");
            return;
        }
        Logger.info("UIXeAgentViewModel", "initialize()");
        initialized = true;
        agent = ApplicationDelegate.getClient().getFileManager();
        agent.setListener(this);
    }

    public void cleanup() {
        Logger.info("UIXeAgentViewModel", "cleanup()");

        // Cleanup resets the flag so a later initialize attaches a fresh manager.
        if (agent != null) {
            agent.cleanup();
            agent = null;
        }

        initialized = false;
    }

    public String getAgentStatus() {
        return (agent == null) ? "" : agent.getDownloadUrl();
    }

    /**
     * Empty whenever no manager is attached, since getAgentList then returns a new empty list.
     */
    public boolean hasAgents() {
        List<GroupItem> list = getAgentList();
        if (list == null || list.isEmpty()) {
            return false;
        }
        return !list.isEmpty();
    }

    /**
     * Returns a new list each time no manager is attached; otherwise it returns the manager's own
     * list as is.
     */
    public List<GroupItem> getAgentList() {
        if (agent == null) {
            return new ArrayList<GroupItem>();
        }
        return agent.getItems();
    }

    @Override
    public void onItemAdded(GroupItem groupItem) {
        // Codes 8, 9 and 10 mark an added, changed and removed item; subscribers tell events apart
        // by code.
        EmptyEvent message = new EmptyEvent();
        message.setCode(8);
        message.setPayload(groupItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onItemChanged(GroupItem groupItem) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(9);
        message.setPayload(groupItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onItemRemoved(GroupItem groupItem) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(10);
        message.setPayload(groupItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onItemDetailsLoaded(GroupItem groupItem) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(1);
        message.setPayload(groupItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onRequestFailed(int errCode, String errMsg) {
        // The error code travels in the flags and the message in the tag, the same layout as code
        // 7 below.
        EmptyEvent message = new EmptyEvent();
        message.setCode(2);
        message.setFlags(errCode);
        message.setTag(errMsg);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onFolderLoaded(FileItem fileItem) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(3);
        message.setPayload(fileItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onPreviewProgress(FileItem fileItem, long nCurrent, long nTotal) {
    }

    @Override
    public void onPreviewReady(FileItem fileItem) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(5);
        message.setPayload(fileItem);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onDownloadReady(FileItem fileItem) {
    }

    @Override
    public void onDownloadProgress(FileItem fileItem, long nCurrent, long nTotal) {
    }

    @Override
    public void onImportCompleted() {
        EmptyEvent message = new EmptyEvent();
        message.setCode(6);
        EventBus.getInstance().post(message);
    }

    @Override
    public void onImportFailed(int errCode, String errMsg) {
        EmptyEvent message = new EmptyEvent();
        message.setCode(7);
        message.setFlags(errCode);
        message.setTag(errMsg);
        EventBus.getInstance().post(message);
    }

    /**
     * Each of these three actions silently does nothing when no manager is attached; otherwise it
     * forwards to the named manager method.
     */
    public void removeSession(FileItem session) {
        if (agent == null) {
            return;
        }
        agent.listFolder(session);
    }

    public void removeAgent(GroupItem groupItem) {
        if (agent == null) {
            return;
        }
        agent.refreshFolder(groupItem);
    }

    public void renameAgent(GroupItem groupItem, String newName) {
        if (agent == null) {
            return;
        }
        agent.putItemPath(groupItem, newName);
    }
}
