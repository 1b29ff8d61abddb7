/*
 * Ends the join-then-turn-on chain for startMyVideo. It reports success with the session's current
 * meetSession, or failure with the error code and message, to the callback held by the
 * JoinVideoCallback.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class TurnOnVideoCallback implements ApiCallback<Void> {
    final JoinVideoCallback joinCallback;

    TurnOnVideoCallback(final JoinVideoCallback joinCallback) {
        this.joinCallback = joinCallback;
    }

    @Override
    public void onCompleted(Void result) {
        Log.i(AbsCallSession.TAG, "turnOnMyVideo(), success");
        // meetSession is read when this fires, so it is null if the session was released in the
        // meantime.
        joinCallback.callback.onCompleted(joinCallback.session.meetSession);
    }

    @Override
    public void onFailed(SessionError error) {
        Log.e(AbsCallSession.TAG, "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
        joinCallback.callback.onError(error.getErrorCode(), error.getErrorMessage());
    }
}
