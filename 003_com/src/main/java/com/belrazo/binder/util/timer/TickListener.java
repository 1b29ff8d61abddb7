/*
 * Callback that TickDispatcher runs on its timer thread each tick.
 */
package com.belrazo.binder.util.timer;

public interface TickListener {
    public void onTick();
}
