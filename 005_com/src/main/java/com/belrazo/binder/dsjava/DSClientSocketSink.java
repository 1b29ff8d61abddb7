package com.belrazo.binder.dsjava;

/**
 * The no-argument callbacks post to the UI thread via HandlerOnUIThread and run the two-argument
 * forms there. onReceive is the exception: it calls through on the caller's thread and drops null
 * payloads.
 */
public abstract class DSClientSocketSink {

    /**
     * the reason of onopen or onclose.
     */
    protected enum Reason {
        OPEN,
        ERROR,
        CLOSE,
        READ_TIMEOUT
    }

    public void onConnect() {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            public void run() {
                onConnect(Reason.OPEN, DSClientSocketSink.this);
            }
        });
    }

    public void onDisconnect() {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            public void run() {
                onDisconnect(Reason.CLOSE, DSClientSocketSink.this);
            }
        });
    }

    public abstract void onConnect(Reason reason, DSClientSocketSink sink);

	public abstract void onDisconnect(Reason reason, DSClientSocketSink sink);

	public abstract void onReceive(byte[] rsp, DSClientSocketSink sink);

    public void onReceive(byte[] rsp) {
        if (rsp == null)
            return;

        onReceive(rsp, DSClientSocketSink.this);
    }

    // called when a pong message is received.
    public void onPong(final String time) {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            public void run() {
                onPong(time, DSClientSocketSink.this);
            }
        });
    }

    /**
     * Does nothing by default; override it to handle pong timestamps.
     */
    public void onPong(String time, DSClientSocketSink sink){

    }

    public void onProxyAuthorizationFailed() {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            public void run() {
                onProxyAuthFailed(DSClientSocketSink.this);
            }
        });
    }

    public abstract void onProxyAuthFailed(DSClientSocketSink sink);
}
