package com.belrazo.binder.merge;

import com.belrazo.proto.Protocol.BoardListProto;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.GroupInfo;
import com.belrazo.proto.Protocol.RequestMessage;

/**
 * The merged state of one object the client keeps in sync (a board, or the user's session), as
 * handed to its subscribers. Each getter returns null when the state doesn't carry that part.
 */
public class BoardSnapshot {
    private BoardRequestBuilder data = null;

    public BoardSnapshot(BoardRequestBuilder data) {
        this.data = data;
    }

    public RequestMessage getRequest() {
        if (data == null || !data.hasRequest()) {
            return null;
        }
        return data.getRequest();
    }

    public RequestMessage getBoard() {
        if (data == null || !data.hasBoard()) {
            return null;
        }
        return data.getBoard();
    }

    public ClientInfo getClientInfo() {
        if (data == null || !data.hasClientInfo()) {
            return null;
        }
        return data.getClientInfo();
    }

    public ClientInfo getUser() {
        if (data == null || !data.hasUser()) {
            return null;
        }
        return data.getUser();
    }

    public GroupInfo getGroup() {
        if (data == null || !data.hasGroup()) {
            return null;
        }
        return data.getGroup();
    }

    public BoardListProto getBoardList() {
        if (data == null || !data.hasBoardList()) {
            return null;
        }
        return data.getBoardList();
    }
}
