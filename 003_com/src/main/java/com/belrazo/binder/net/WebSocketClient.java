package com.belrazo.binder.net;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.UserManager;
import com.belrazo.binder.transport.ConnectionListener;
import com.belrazo.binder.websocket.Connection;
import com.belrazo.board.BoardProto.Access;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.RequestType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The session's websocket to the board server (the address the session builds from its settings):
 * the connection with its listener, and the requests sent over it.
 */
public class WebSocketClient {
    private final BinderSession session;
    private final Connection connection = new Connection();
    private Map<String, String> headers = null;
    private UserManager user = null;

    public WebSocketClient(BinderSession session) {
        this.session = session;
        // The server's greeting goes to the user (handleConnectResponse), its pushes to the
        // subscriptions.
        connection.setReceiver(new RequestCallback() {
            @Override
            public void onResponse(ConnectResponse response, BoardItem request, Object data) {
                if (response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT) {
                    user.onResponse(response, request, data);
                } else {
                    WebSocketClient.this.session.getTaskManager().handleEvent(response);
                }
            }
        });
    }

    public void setListener(ConnectionListener listener) {
        connection.addListener(listener);
    }

    public void removeListener(ConnectionListener listener) {
        connection.removeListener(listener);
    }

    /**
     * Connects as the user: with the user's login token, when there is one.
     */
    public void connect(Map<String, String> headers, UserManager user) {
        this.headers = headers;
        this.user = user;
        restart();
    }

    /**
     * Connects anew to the address built now (after the server domain has changed).
     */
    public void restart() {
        String token = user == null ? null : user.getLoginToken();
        connection.connect(session.buildSocketUrl(token), headers);
    }

    /**
     * Connects anew with the access token. Returns 10001 (connecting), 401 without a token.
     */
    public int connectWithToken(String accessToken) {
        if (accessToken == null || accessToken.length() == 0) {
            return 401;
        }
        connection.connect(session.buildSocketUrl(accessToken), headers);
        return 10001;
    }

    public void reconnect() {
        connection.reconnect();
    }

    public void setNetworkReachable(boolean reachable) {
        connection.setNetworkReachable(reachable);
    }

    public void close() {
        connection.close();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Drops the requests still waiting for a response (those of a user who is gone).
     */
    public void clear() {
        connection.clear();
    }

    /**
     * Sends a built request. Returns 10000 when sent, 10201 when not connected.
     */
    public int send(BoardItem request, RequestCallback callback, Object data) {
        return connection.send(request, callback, data);
    }

    /**
     * Builds a request of the type, with a fresh sequence, and sends it: the AccountInfo, the
     * session Blob, the Access and the status list, each only when given.
     */
    public int sendRequest(RequestType type, AccountInfo object, Blob blob, Access access,
            List<BoardStatus> statuses, RequestCallback callback, Object data) {
        BoardItem.Builder builder = BoardItem.newBuilder();
        builder.setType(type);
        builder.setSequence(UUID.randomUUID().toString());
        if (object != null) {
            builder.setHeader(object);
        }
        if (blob != null) {
            builder.setBlob(blob);
        }
        if (access != null) {
            builder.setAccess(access);
        }
        if (statuses != null) {
            builder.addAllItems(statuses);
        }
        return send(builder.build(), callback, data);
    }
}
