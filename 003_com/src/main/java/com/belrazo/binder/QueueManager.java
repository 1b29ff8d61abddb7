package com.belrazo.binder;

import android.support.v4.app.FragmentManager;

/**
 * Shared holder of the fragment manager of the queued fragment now in front: a fragment registers
 * it while resumed and unregisters when destroyed.
 */
public class QueueManager {
    private static QueueManager instance = null;

    private FragmentManager fragmentManager = null;

    public static synchronized QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }
        return instance;
    }

    public void register(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void unregister() {
        this.fragmentManager = null;
    }
}
