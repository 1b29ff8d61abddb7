package com.belrazo.binder.transport;

import com.belrazo.binder.util.TagLogger;

/**
 * One request and its single outcome. A transaction completes once, either ACKED or TIMEOUT, and
 * any later complete() call is ignored.
 */
public  class Transaction {

    private static final TagLogger log = TagLogger.forClass(Transaction.class);

    // Session to execute this transaction
    private ConnectionHolder session = null;

    // Reactor timer fired for timeout
    private ReactorTimer timeoutTask = null;

    private String sequence = null;

    // Protocol buffer for sending
    private com.belrazo.proto.Protocol.PageCallback request = null;

    // Protocol buffer for response
    private com.belrazo.proto.Protocol.DownloadCallback response = null;

    // Application listener for responses and timeouts
    private ResponseCallback listener = null;

    // Application-provided context for correlation
    private Object context = null;

    protected Object lock = new Object();

    // State variables for transaction
    private long createdTime = System.currentTimeMillis();
    private boolean completed = false;
    protected enum Outcome {UNSPECIFIED, TIMEOUT, ACKED};
    private Outcome state = Outcome.UNSPECIFIED;

    public Transaction(ConnectionHolder session) {
        this.session = session;
    }

    public Transaction(ConnectionHolder session, com.belrazo.proto.Protocol.PageCallback request, ResponseCallback listener, Object context) {
        this(session);
        this.setRequest(request);
        this.setListener(listener);
        this.setContext(context);
    }

    public ConnectionHolder getSession() {
        return session;
    }

    public String getSequence() {
        return sequence;
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public com.belrazo.proto.Protocol.PageCallback getRequest() {
        return request;
    }

    public void setRequest(com.belrazo.proto.Protocol.PageCallback request) {
        this.request = request;
        // The request must be non-null. The sequence copied from it is the key used to drop the
        // pending entry when the transaction times out.
        this.sequence = request.getSequence();
    }

    public void setResponse(com.belrazo.proto.Protocol.DownloadCallback response) {
        this.response = response;
    }

    public byte[] getRequestBytes() {
        if (this.getRequest() != null)
            return this.getRequest().toByteArray();
        return null;
    }

    public void enqueue() {
        // Once completed, the transaction is never sent again.
        if (!completed) {
            getSession().getConnection().sendTransaction(this);
        }
    }

    public void complete(Outcome outcome, com.belrazo.proto.Protocol.DownloadCallback response) {
        // A timeout carries no server reply, so a RESPONSE_ERROR_TIMEOUT response is built and the
        // listener gets a result code instead of null.
        if (outcome == Outcome.TIMEOUT && response == null) {
            com.belrazo.proto.Protocol.DownloadCallback.Builder builder = com.belrazo.proto.Protocol.DownloadCallback.newBuilder();
            builder.setCode(com.belrazo.proto.Protocol.ResultCode.RESPONSE_ERROR_TIMEOUT);
            response = builder.build();
        }
        synchronized (lock) {
            // The first caller wins. When the timer and a real reply race, the loser returns here,
            // so the listener fires at most once.
            if (completed) return;
            completed = true;
            this.setResponse(response);
            this.setState(outcome);
            // Wakes any thread waiting on lock for the result.
            lock.notifyAll();
        }

        // On timeout the pending entry is removed by sequence. Any other outcome cancels the timer
        // so it cannot complete the transaction a second time.
        if (outcome == Outcome.TIMEOUT) {
            getSession().getConnection().removePendingTransaction(this.getSequence());
        } else {
            cancelTimeout();
        }

        log.debug("complete, sequence=" + getSequence() + ", result=" + state);
        if (listener != null) {
            int code = outcome == Outcome.ACKED ? 10000 : outcome == Outcome.TIMEOUT ? 408 : 500;
            listener.onResponse(response, request, context);
        }
    }

    public void startTimeout() {
        // The timer uses the session's timeout and completes with TIMEOUT and a null response,
        // which is then replaced by the synthesized error.
        timeoutTask = new ReactorTimer("TransactionTimeout", session.getTimeoutMillis(), 1) {
            public void onTimer() {
                Transaction.this.complete(Outcome.TIMEOUT, null);
            }
        };
        Reactor.getInstance().addTimer(timeoutTask);
    }

    public void cancelTimeout() {
        if (timeoutTask != null) Reactor.getInstance().removeTimer(timeoutTask);
    }

    public Outcome getState() {
        return state;
    }

    public void setState(Outcome state) {
        this.state = state;
    }

    public boolean isCompleted() {
        return completed;
    }
}
