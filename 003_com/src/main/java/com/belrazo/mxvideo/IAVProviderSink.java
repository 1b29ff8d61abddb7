/*
 * Callbacks that report session status changes and whether local video broadcast started.
 */
package com.belrazo.mxvideo;

/**
 * Provider sink interface
 *
 */
public interface IAVProviderSink {

    public void onAVStatusNotification(int status, long code, boolean started);
    
    public void onAVVideoBroadcasted(boolean started);
}
