/*
 * Holds a nested Listener interface whose two callbacks each take a list of calls.
 */
package com.belrazo.sdk2.call;

import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

public interface CallEvents {
    interface Listener {
        void onCallsReceived(List<Call> calls);

        void onCallsUpdated(List<Call> calls);
    }
}
