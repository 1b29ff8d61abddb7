package com.belrazo.binder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.transport.ConnectionListener;
import com.belrazo.binder.websocket.Connection;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.standin.board.BoardServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older client's offline queue, sent over its websocket connection to the board server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    private static BoardItem request(RequestType type, String content, BoardInfo7 member) {
        return BoardItem.newBuilder().setType(type).setContent(content).setSequence(content)
                .setHeader(AccountInfo.newBuilder().setBoard(member)).build();
    }

    @Test
    public void queuedRequestTravelsToTheServerAndItsResponseDequeuesIt() throws Exception {
        try (BoardServer server = new BoardServer()) {
            Connection connection = new Connection();
            CountDownLatch connected = new CountDownLatch(1);
            connection.addListener(new ConnectionListener() {
                @Override public void onConnected() { connected.countDown(); }
                @Override public void onDisconnected() { }
                @Override public void onProxyAuthorizationFailed() { }
            });
            connection.connect(server.getUrl() + "/board", null);
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            RequestQueue queue = new RequestQueue();
            queue.reset(AccountInfo.getDefaultInstance());
            BoardItem create = request(RequestType.BOARD_REQUEST_CREATE, "req-1", BoardInfo7.newBuilder().setName("Plans").build());
            queue.enqueue(create, AccountInfo.newBuilder());
            BoardItem next = queue.takeNext();
            assertEquals(create, next);

            BlockingQueue<ConnectResponse> responses = new ArrayBlockingQueue<>(1);
            assertEquals(10000, connection.send(next, (response, sent, data) -> responses.add(response), null));
            ConnectResponse response = responses.poll(10, TimeUnit.SECONDS);
            connection.close();

            assertEquals(ResponseCode.RESPONSE_SUCCESS, response.getResponseCode());
            assertEquals(RequestType.BOARD_REQUEST_CREATE, response.getRequestType());
            assertEquals("req-1", response.getSequence());
            assertEquals("Plans", response.getAccount().getBoard().getName());
            queue.dequeue(next, AccountInfo.newBuilder());
            assertEquals(0, queue.getQueueSize());
        }
    }

    @Test
    public void onlyTheHeadIsHandedOutAndOnlyItsResponseRemovesIt() {
        RequestQueue queue = new RequestQueue();
        queue.reset(AccountInfo.getDefaultInstance());
        BoardItem create = request(RequestType.BOARD_REQUEST_CREATE, "req-1", BoardInfo7.newBuilder().setName("Plans").build());
        BoardItem rename = request(RequestType.BOARD_REQUEST_UPDATE, "req-2", BoardInfo7.newBuilder().setName("Goals").build());
        queue.enqueue(create, AccountInfo.newBuilder());
        queue.enqueue(rename, AccountInfo.newBuilder());

        assertSame(create, queue.takeNext());
        assertNull(queue.takeNext());
        queue.dequeue(rename, AccountInfo.newBuilder());
        assertEquals(2, queue.getQueueSize());
        assertTrue(queue.rollback(create));
        assertSame(create, queue.takeNext());
        queue.dequeue(create, AccountInfo.newBuilder());
        assertSame(rename, queue.takeNext());
    }

    @Test
    public void deletingAPageDropsItsQueuedUpload() {
        RequestQueue queue = new RequestQueue();
        queue.reset(AccountInfo.getDefaultInstance());
        BoardInfo7 page = BoardInfo7.newBuilder().addMember(BoardMemberInfo2.newBuilder().setCaption("page-1")).build();
        BoardItem rename = request(RequestType.BOARD_REQUEST_UPDATE, "req-2", BoardInfo7.newBuilder().setName("Plans").build());
        queue.enqueue(request(RequestType.BOARD_REQUEST_UPLOAD_PAGE, "req-1", page), AccountInfo.newBuilder());
        queue.enqueue(rename, AccountInfo.newBuilder());
        queue.enqueue(request(RequestType.BOARD_REQUEST_DELETE_PAGE, "req-3", page), AccountInfo.newBuilder());

        assertEquals(2, queue.getQueueSize());
        assertSame(rename, queue.takeNext());
    }

    @Test
    public void anOwnerChangeWhileRequestsAreQueuedCountsAsAChange() {
        RequestQueue queue = new RequestQueue();
        queue.reset(AccountInfo.getDefaultInstance());
        queue.enqueue(request(RequestType.BOARD_REQUEST_UPDATE, "req-1", BoardInfo7.newBuilder().setName("Plans").build()), AccountInfo.newBuilder());

        AccountInfo.Builder delta = AccountInfo.newBuilder();
        assertTrue(queue.applyRequest(AccountInfo.newBuilder().setOwner(BoardOwner.newBuilder().setName("Acme")).build(), delta));
        assertEquals("Acme", delta.getOwner().getName());
    }
}
