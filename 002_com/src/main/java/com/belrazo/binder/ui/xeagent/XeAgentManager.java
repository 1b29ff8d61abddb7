/*
 * Process-wide singleton that acts as the transfer manager once a desktop agent is chosen. The
 * login fragment stores the selected agent through setAuthSuccess, then getName and getAPI read
 * it. The title becomes that agent's name, falling back to the Desktops string when no agent is
 * set, and the API talks to that agent. Signing out just pops the current fragment, and reLogin
 * does nothing.
 */
package com.belrazo.binder.ui.xeagent;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.transfer.TransferAPI;
import com.belrazo.binder.ui.transfer.TransferFileListFragment;
import com.belrazo.binder.ui.transfer.TransferManager;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class XeAgentManager implements TransferManager.TransferManagerInterface {

    private static volatile XeAgentManager instance = null;
    private XeAgent agent = null;
    /**
     * Static, so it is shared regardless of instance; it starts at -1 and changes only through
     * setEventId.
     */
    static private int eventId = -1;

    public static int getEventId() {
        return eventId;
    }

    public static void setEventId(int id) {
        eventId = id;
    }

    public static XeAgentManager getInstance() {

        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock on the first check.
        if (instance == null) {
            synchronized (XeAgentManager.class) {
                if (instance == null) {
                    instance = new XeAgentManager();
                }
            }
        }
        return instance;
    }

    @Override
    public String getName() {
        if (agent != null) {
            return agent.getName();
        }
        return ApplicationDelegate.getString(R.string.Desktops);
    }

    @Override
    public int getSignOutNameRes() {
        return R.string.Back;
    }

    @Override
    public void logout(Activity activity) {
        UIDevice.popFragment(activity);
    }

    @Override
    public void reLogin(FragmentManager fragmentManager, Context context, String token, String url) {

    }

    @Override
    public TransferAPI getAPI(TransferFileListFragment fragment) {
        // A new API object is built on each call from whatever agent is stored at that moment,
        // which is null until setAuthSuccess runs.
        return new AgentNetAPI(agent, fragment);
    }

    public void setAuthSuccess(XeAgent agent) {
        this.agent = agent;
    }
}
