/*
 * Declares an audit-log interactor whose init takes a callback; the callback's onLogEvent receives
 * AuditLogEvent records.
 */
package com.belrazo.binder.model.interactor;

import java.util.Map;

public interface AuditLogInteractor extends Interactor {

    void init(OnAuditLogCallback callback);

    void subscribe();

    void cleanup();


    /**
     * Plain mutable holder with public fields and no checks.
     */
    class AuditLogEvent {
        public String binderId;
        public long feedId;
        public int actionId;
        public Map<String, String> extraInfo;
    }

    interface OnAuditLogCallback {
        void onLogEvent(AuditLogEvent event);
    }
}
