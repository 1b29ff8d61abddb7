/*
 * Gets server responses; Connection passes null request and data when unmatched.
 */
package com.belrazo.binder.transport;

import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.PageCallback;

public interface ResponseCallback {
    void onResponse(DownloadCallback response, PageCallback request, Object bindData);
}
