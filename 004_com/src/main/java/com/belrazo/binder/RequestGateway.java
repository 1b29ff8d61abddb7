/*
 * Thin facade over the client's NetworkMonitor: each method fetches the monitor through
 * context.getNetworkMonitor() at call time and returns its result unchanged. Its only logic of its
 * own is building the crash-report upload path and reordering the uri and file arguments for
 * uploads and downloads.
 */
package com.belrazo.binder;

import java.io.File;

import com.belrazo.binder.util.Logger2;
import com.belrazo.proto.BinderProtos.PageCallback;

public class RequestGateway {
    private static final Logger2 log = Logger2.getLogger(RequestGateway.class);
    /**
     * Must be non-null; the constructor stores it without a check and every method dereferences
     * it.
     */
    private BinderClient context = null;

    public RequestGateway(BinderClient ctxt) {
        this.context = ctxt;
    }

    public String resolveString(String resourceString) {
        return context.getNetworkMonitor().resolveString(resourceString);
    }

    public String sendRequestForString(
            String url,
            String file,
            com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
            Object userData
    ) {
        return context.getNetworkMonitor().sendRequestForString(url, file, progressListener, userData);
    }

    /**
     * Callers pass uri before file, but the monitor receives file first; keep this swap if either
     * signature changes.
     */
    public int uploadFile(String uri, String file, boolean isPatch, boolean isDrs, com.belrazo.binder.NetworkMonitor.ProgressListener progressListener, Object userData) {
        return context.getNetworkMonitor().uploadFile(file, uri, isPatch, isDrs, progressListener, userData);
    }
    /**
     * The same uri-then-file order is reversed for the monitor here, as in uploadFile.
     */
    public int downloadFile(String uri, String file, com.belrazo.binder.NetworkMonitor.ProgressListener progressListener, Object userData) {
        return context.getNetworkMonitor().downloadFile(file, uri, progressListener, userData);
    }
    public int uploadCrashReport(String file) {
        File f = new File(file);
        // Only the last path segment is used, so "/tmp/logs/crash.txt" posts to
        // "/crashreport/crash.txt".
        String uri = "/crashreport/" + f.getName();
        // Posted with no progress listener and no user data.
        return context.getNetworkMonitor().postFile(file, uri, null, null);
    }

    public int submitRequest(
    	PageCallback cb,
		com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
        Object userData
    ){
        return context.getNetworkMonitor().submitRequest(cb, progressListener, userData);
    }
    
    public int submitBatch(
	    PageCallback cb,
        com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
        Object userData
    ) {
    	return context.getNetworkMonitor().submitBatch(cb, progressListener, userData);
    }
    
    public int submitSync(
    	PageCallback cb,
        com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
    	Object userData
    ) {
    	return context.getNetworkMonitor().submitSync(cb, progressListener, userData);
    }

    public int submitQuery(
    	PageCallback cb,
    	com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
        Object userData
    ){
        return context.getNetworkMonitor().submitQuery(cb, progressListener, userData);
    }

    public int submitUpdate(
    	PageCallback cb,
        com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
        Object userData
    ){
        return context.getNetworkMonitor().submitUpdate(cb, progressListener, userData);
    }
    
    public int submitDelete(
        PageCallback cb,
        com.belrazo.binder.NetworkMonitor.ProgressListener progressListener,
        Object userData
    ){
        return context.getNetworkMonitor().submitDelete(cb, progressListener, userData);
    }

    /**
     * Sets the listener on the monitor itself, not on this gateway.
     */
    public void setListener(com.belrazo.binder.NetworkMonitor.ProgressListener l) {
        context.getNetworkMonitor().setListener(l);
    }
}
