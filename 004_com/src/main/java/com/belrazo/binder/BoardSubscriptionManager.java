/*
 * Manages board subscriptions for a client. It records subscribed board ids, registers listeners
 * and obtains snapshots through the client's tick scheduler, and sends subscribe and unsubscribe
 * requests over the websocket. Subscribe requests name this object as the response callback and
 * carry a CallbackHolder as payload; onResponse unwraps it, and handleSubscribeResponse updates or
 * creates the snapshot and notifies listeners. Pushed board events go through handleBoardEvent,
 * which updates snapshots, attachments and presence. A current board set through setCurrentBoard
 * or subscribeCurrentBoard adds an attachment to later subscribe requests for the same board id.
 */
package com.belrazo.binder;

import com.belrazo.proto.Protocol.Attachment;
import com.belrazo.proto.Protocol.Attachment.AttachmentBuilder;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.BoardRequestBuilder.Builder;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PresenceInfo;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.RequestMessage.RequestMessageBuilder;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.proto.Protocol.DownloadCallback.DownloadCallbackBuilder;
import com.belrazo.binder.merge.BoardListener;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.BoardSubscriber;
import com.belrazo.binder.transport.CallbackHolder;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.Logger2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BoardSubscriptionManager implements ResponseCallback {
    private static final Logger2 LOG = Logger2.getLogger(BoardSubscriptionManager.class);

    private BinderClient session = null;
    /**
     * Holds each board id once, even when several listeners subscribe. An id is removed only when
     * the tick scheduler reports no other subscribers.
     */
    private Set<String> subscribedBoardIds = new HashSet<String>();

    /**
     * Set by setCurrentBoard and cleared by clearCurrentBoard. subscribeBoard compares its board
     * id to decide whether to send an attachment.
     */
    private AttachmentBuilder currentBoard = null;

    public BoardSubscriptionManager(BinderClient session) {
        this.session = session;
    }

    /**
     * Returns the snapshot the tick scheduler holds at call time, possibly null. The server result
     * arrives later through handleSubscribeResponse.
     */
    public BoardSnapshot subscribeBoard(String boardId, BoardSubscriber listener) {
        if (boardId == null || boardId.length() == 0) {
            LOG.warn("subscribe to empty board");
            return null;
        }


        if (subscribedBoardIds.contains(boardId)) {
            LOG.debug("re-subscribe to board " + boardId);
        } else {
            LOG.debug("subscribe to board " + boardId);
        }
        // The id is recorded even when offline, so a later unsubscribe still finds it.
        subscribedBoardIds.add(boardId);

        boolean useCachedSnapshot = false;

        // The listener is registered with the tick scheduler first, and this call also yields any
        // cached snapshot used below.
        BoardSnapshot snapshot = session.getTickScheduler().subscribeBoard(boardId, listener);

        if (session.isConnected())// online
        {
            RequestMessageBuilder msgBuilder = RequestMessage.newBuilder();
            msgBuilder.setBoardId(boardId);

            // The request carries the cached snapshot's sequence, or 0 when there is no snapshot.
            if (snapshot != null) {
                msgBuilder.setSequence(snapshot.getBoardInfo().getSequence());
                useCachedSnapshot = true;
            } else {
                msgBuilder.setSequence(0);
            }

            SubscribeRequest request = new SubscribeRequest(boardId, useCachedSnapshot, listener);
            Builder boardReqBuilder = BoardRequestBuilder.newBuilder();

            boardReqBuilder.setRequest(msgBuilder.build());

            // Attachment will only be used for interrogating current board
            Attachment attachment = null;
            // Board ids are compared ignoring case, and no attachment is sent when there is no
            // current board.
            if (getCurrentBoard() != null && getCurrentBoard().getBoardId().equalsIgnoreCase(boardId)) {
                AttachmentBuilder attachmentBuilder = Attachment.newBuilder();
                attachmentBuilder.setBoardId(boardId);
                attachmentBuilder.setDetail(getCurrentBoard().getLabel());
                attachmentBuilder.setDetail(getCurrentBoard().getKey());
                attachment = attachmentBuilder.build();
            }

            // The SubscribeRequest travels inside the holder so the response handler can recover
            // the board id and the listener.
            CallbackHolder holder = new CallbackHolder(null, request);
            session.getWebsocket().sendRequest(MessageType.BOARD_REQUEST_SUBSCRIBE,
                    boardReqBuilder.build(), attachment, null, null, this, holder);

        } else // offline
        {
            // Offline, a listener with no cached snapshot gets a disconnected error, and one with
            // a snapshot gets onBoardChanged with a null snapshot argument. No request is kept for
            // later.
            if (snapshot == null) {
                DownloadCallbackBuilder builder = DownloadCallback.newBuilder();
                builder.setResultCode(ResultCode.RESPONSE_ERROR_DISCONNECTED);
                builder.setErrorMessage("USER_STATE_ONLINE required");

                if (listener != null)
                    listener.onSubscribeFailed(boardId, builder.build());
            } else {
                if (listener != null)
                    listener.onBoardChanged(boardId, null);
            }
        }

        return snapshot;
    }

    /**
     * The current board and its listener are recorded even when the user is not online. The
     * request carries only the attachment, and its string payload makes handleSubscribeResponse
     * apply the returned attachment instead of treating the response as a board subscription.
     */
    public void subscribeCurrentBoard(AttachmentBuilder board, BoardListener listener) {
        setCurrentBoard(board, listener);

        if (session.isUserOnline()) {
            CallbackHolder holder = new CallbackHolder(null, "SUBSCRIBESESSIONONLY");
            session.getWebsocket().sendRequest(MessageType.BOARD_REQUEST_SUBSCRIBE, null, board.build(), null, null, this, holder);
        }

    }

    public void unsubscribeBoard(String boardId, BoardSubscriber listener) {
        if (boardId == null) {
            LOG.warn("empty board id");
            return;
        }


        // The tick scheduler drops the listener before the check below, whether or not this id was
        // recorded here.
        boolean hasOtherSubscribers = session.getTickScheduler().unsubscribeBoard(boardId, listener);


        if (subscribedBoardIds.contains(boardId)) {
            if (hasOtherSubscribers)
                LOG.debug("unsubscribe board " + boardId + " but has other subscribers");
            else {
                LOG.debug("unsubscribe board " + boardId);
                subscribedBoardIds.remove(boardId);
            }

            // The server unsubscribe is sent only when the last subscriber leaves. It carries no
            // callback or payload, so no response reaches this object.
            if (!hasOtherSubscribers) {
                RequestMessageBuilder msgBuilder = RequestMessage.newBuilder();
                msgBuilder.setBoardId(boardId);
                Builder boardReqBuilder = BoardRequestBuilder.newBuilder();
                boardReqBuilder.setRequest(msgBuilder.build());

                session.getWebsocket().sendRequest(MessageType.BOARD_REQUEST_UNSUBSCRIBE,
                        boardReqBuilder.build(), null, null, null, null, null);
            }
        } else {
            LOG.warn("unsubscribe " + boardId + " which is not subscribed yet ");

        }
    }

    /**
     * Listeners are keyed by the board's key, not its board id.
     */
    public void setCurrentBoard(AttachmentBuilder board, BoardListener listener) {
        session.getTickScheduler().addBoardListener(board.getKey(), listener);
        this.currentBoard = board;
    }

    /**
     * Clears the current board even when the given board is not the one that was set.
     */
    public void clearCurrentBoard(AttachmentBuilder board, BoardListener listener) {
        session.getTickScheduler().removeBoardListener(board.getKey(), listener);
        this.currentBoard = null;
    }

    /**
     * The board payload, the attachment and the presence in one response are each handled on their
     * own, so a single event may trigger several updates.
     */
    public void handleBoardEvent(DownloadCallback response) {
        if (response == null) {
            return;
        }

        if (response.hasBoard()) {
            BoardRequestBuilder boardReq = response.getBoard();

            // Builds a map from each listed client id to its online state and hands it to the
            // session in one call.
            if (boardReq.hasUserList() && boardReq.getUserList().getCount() > 0) {
                Map<String, Boolean> presenceMap = new HashMap<String, Boolean>();
                for (ClientInfo client : boardReq.getUserList().getItems()) {
                    presenceMap.put(client.getId(), client.isOnline());
                }

                session.onPresenceChanged(presenceMap);
            }

            if (boardReq.hasUser()) {
                ClientInfo changedClient = boardReq.getUser();

                // Only active users update a snapshot, keyed by the user's id. A group status
                // change is signalled only when that user lists at least one board id.
                if (changedClient.isActive()) {
                    session.getTickScheduler().updateSnapshot(changedClient.getId(), boardReq);

                    if (changedClient.getBoardIds() != null && changedClient.getBoardIds().size() > 0) {
                        session.onGroupStatusChanged();
                    }
                }
            } else if (boardReq.hasCurrentUser()) {
                // Only one of user, current user or update is handled per event, checked in that
                // order.
                session.getTickScheduler().updateSnapshot(session.getSession().getUserId(), boardReq);
            } else if (boardReq.hasUpdate()) {
                RequestMessage updateReq = boardReq.getUpdate();
                // An update without a board is ignored.
                if (updateReq.hasBoard()) {
                    session.getTickScheduler().updateSnapshot(updateReq.getBoardId(), boardReq);
                }
            }
        }

        if (response.hasAttachment()) {
            Attachment attachment = response.getAttachment();
            if (attachment.isValid())
                session.getTickScheduler().applyAttachment(attachment.getBoardId(), attachment);
        }

        if (response.hasPresence()) {
            PresenceInfo presence = response.getPresence();

            if (presence.hasEntries()) {
                session.onPresenceChanged(presence.getEntries());
            }
        }
    }

    public void handleSubscribeResponse(DownloadCallback response, PageCallback page, Object payload) {
        if (response == null || payload == null) {
            return;
        }

        // A string payload comes only from subscribeCurrentBoard. Any string other than the
        // session-only marker, or one without an attachment, is ignored.
        if (payload instanceof String) {
            String type = (String) payload;
            if (type.equals("SUBSCRIBESESSIONONLY") && response.hasAttachment()) {
                Attachment attachment = response.getAttachment();
                if (attachment != null && attachment.isValid()) {
                    session.getTickScheduler().applyAttachment(attachment.getBoardId(), attachment);
                }
            }

            return;
        }

        // Any other payload is taken to be the SubscribeRequest built in subscribeBoard.
        SubscribeRequest request = (SubscribeRequest) payload;

        if (response.getResultCode() != ResultCode.RESPONSE_SUCCESS) {
            if (request.getListener() != null)
                request.getListener().onSubscribeFailed(request.getBoardId(), response);
        } else {
            // On success an existing snapshot is updated from the response's board. Otherwise a
            // new one is created and read back, so listeners receive it.
            BoardSnapshot snapshot = session.getTickScheduler().getBoardSnapshot(request.getBoardId());
            if (snapshot != null) {
                session.getTickScheduler().updateSnapshot(request.getBoardId(), response.getBoard());
            } else {
                session.getTickScheduler().createSnapshot(request.getBoardId(), response.getBoard());
                snapshot = session.getTickScheduler().getBoardSnapshot(request.getBoardId());
            }

            // Listeners are notified in this order: the requester's onSubscribed unless the
            // request is silent, then every other registered subscriber (the requester is skipped
            // by identity), and last the requester's onBoardChanged.
            if (!request.isSilent() && request.getListener() != null) {
                request.getListener().onSubscribed(request.getBoardId(), snapshot);
            }

            // notify all registered subscriber
            Set<BoardSubscriber> listeners = session.getTickScheduler().getBoardSubscribers(request.getBoardId());
            if (listeners != null) {
                for (BoardSubscriber listener : listeners) {
                    if (request.getListener() != null && request.getListener() == listener)
                        continue;

                    listener.onBoardChanged(request.getBoardId(), snapshot);
                }
            }

            if (request.getListener() != null) {
                request.getListener().onBoardChanged(request.getBoardId(), snapshot);
            }
        }
    }

    @Override
    public void onResponse(DownloadCallback response, PageCallback page, Object payload) {
        // The payload is cast to CallbackHolder, as both subscribe methods build it. A callback in
        // the holder, if present, runs after the local handling with the same inner payload.
        CallbackHolder holder = (CallbackHolder) payload;
        handleSubscribeResponse(response, page, holder.getPayload());

        if (holder.getCallback() != null) {
            holder.getCallback().onResponse(response, page, holder.getPayload());
        }
    }

    public void updateBoardState(boolean restore, BoardSnapshot sourceSnapshot) {
        session.getTickScheduler().updateBoardState(restore, sourceSnapshot);
    }

    /**
     * subscribedBoardIds is a HashSet, so the first id is whichever the iterator returns, not the
     * earliest subscribed. The result is null when the scheduler has no snapshot for that id.
     */
    public BoardSnapshot getFirstSubscribedBoard() {
        if (subscribedBoardIds.size() == 0)
            return null;

        Iterator<String> boardIterator = subscribedBoardIds.iterator();
        String boardId = boardIterator.next();

        return session.getTickScheduler().getBoardSnapshot(boardId);
    }

    public AttachmentBuilder getCurrentBoard() {
        return currentBoard;
    }
}
