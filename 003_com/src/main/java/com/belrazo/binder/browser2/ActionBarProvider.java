/*
 * Lets a fragment supply its bar setup, given whether it is at root level.
 */
package com.belrazo.binder.browser2;

public interface ActionBarProvider {
    ActionBarConfig getActionBarConfig(boolean isRootLevel);
}
