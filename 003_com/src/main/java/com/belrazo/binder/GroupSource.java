package com.belrazo.binder;

import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;

/**
 * Request types of the board session: the callback a request's response goes to, and the holder
 * that carries that callback with the caller's data through the request.
 */
public class GroupSource {

    public interface RequestCallback {
        public void onResponse(ConnectResponse response, BoardItem request, Object data);
    }

    public static class CallbackHolder {
        private final RequestCallback callback;
        private final Object data;

        public CallbackHolder(RequestCallback callback, Object data) {
            this.callback = callback;
            this.data = data;
        }

        public RequestCallback getCallback() {
            return callback;
        }

        public Object getData() {
            return data;
        }
    }
}
