package com.belrazo.binder.resource;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.transport.Reactor;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.standin.board.BoardServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older client's uploads: a BoardItem posted to the board server stand-in, its ConnectResponse parsed. */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private static BoardItem comment(Page.Builder page) {
        return BoardItem.newBuilder().setType(RequestType.BOARD_REQUEST_UPLOAD_COMMENT).setSequence("c-1")
                .setHeader(AccountInfo.newBuilder().setBoard(BoardInfo7.newBuilder().setId("board-1").addTags(page))).build();
    }

    @Test
    public void aCommentUploadPostsItsRequestAndTheParsedResponseReachesTheCallback() throws Exception {
        try (BoardServer server = new BoardServer()) {
            SDKConstant.BOARD_DOMAIN_WSS = server.getUrl();
            SDKConstant.BOARD_DOMAIN_URL = server.getHttpUrl();
            BinderSession session = new BinderSession();
            session.initialize(RuntimeEnvironment.getApplication(), "test", data.getRoot().getPath(), false, null, null, false);
            ResourceManager uploads = session.getUploadManager();
            uploads.setOnline(true);

            BlockingQueue<ConnectResponse> responses = new ArrayBlockingQueue<>(1);
            ResourceCallback callback = new ResourceCallback() {
                @Override public void onCompleted(Object tag, String url, String path) { }
                @Override public void onSuccess(Object tag, String url, String path, BoardItem item, ConnectResponse response) { responses.add(response); }
                @Override public void onFailure(Object tag, String url, BoardItem item, ConnectResponse response) { responses.add(response); }
                @Override public void onProgress(Object tag, String url, long written, long total) { }
            };
            assertEquals(10001, uploads.uploadComment(comment(Page.newBuilder().addLayer(Annotation2.newBuilder().setTitle("Looks good"))), callback, null));
            ConnectResponse response = responses.poll(10, TimeUnit.SECONDS);
            // the reactor is one per process: leave it holding no receiver of this test's application
            session.release(RuntimeEnvironment.getApplication());
            Reactor.getInstance().setContext(null);

            assertEquals(ResponseCode.RESPONSE_SUCCESS, response.getResponseCode());
            assertEquals("c-1", response.getSequence());
            assertEquals("Looks good", response.getAccount().getBoard().getTags(0).getLayer(0).getTitle());
        }
    }

    @Test
    public void aCommentNeedsOnePageWithOneLayerAndAnExistingFile() {
        ResourceManager uploads = new ResourceManager(null);
        assertEquals(400, uploads.uploadComment(comment(Page.newBuilder()), null, null));
        assertEquals(400, uploads.uploadComment(comment(Page.newBuilder().addLayer(Annotation2.newBuilder()).addLayer(Annotation2.newBuilder())), null, null));
        assertEquals(404, uploads.uploadComment(comment(Page.newBuilder().addLayer(Annotation2.newBuilder().setFilePath(data.getRoot().getPath() + "/missing.png"))), null, null));
    }
}
