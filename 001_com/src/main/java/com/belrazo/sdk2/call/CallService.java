package com.belrazo.sdk2.call;

/**
 * The call service a CallManager provides: it turns the user's call logs into calls and reports
 * them to its CallEvents.Listener.
 */
public interface CallService {
}
