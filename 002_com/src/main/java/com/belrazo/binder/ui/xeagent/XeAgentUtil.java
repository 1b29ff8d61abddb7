/*
 * Classifies an agent's operating system from its numeric OS type code; a null agent counts as
 * neither Windows nor Mac.
 */
package com.belrazo.binder.ui.xeagent;

import com.belrazo.binder.model.entity.XeAgent;

public class XeAgentUtil {
    public static boolean isWindows(XeAgent agent) {
        if (agent == null) {
            return false;
        }

        // OS types 20, 30, 10 and 0 are treated as Windows
        int osType = agent.getOsType();
        switch (osType) {
            case 20:
            case 30:
            case 10:
            case 0:
                return true;
        }
        return false;
    }

    public static boolean isMac(XeAgent agent) {
        if (agent == null) {
            return false;
        }
        int osType = agent.getOsType();
        switch (osType) {
            // Only code 100 counts as Mac; any code outside both sets makes both methods return
            // false.
            case 100:
                return true;
        }
        return false;
    }
}
