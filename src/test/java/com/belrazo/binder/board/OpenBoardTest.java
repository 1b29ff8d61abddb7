package com.belrazo.binder.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.UserState;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.standin.board.BoardServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older client's basic job: sign in over the websocket, open a board, see its data arrive. */
@RunWith(RobolectricTestRunner.class)
public class OpenBoardTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /** Waits up to 10 s, running what the client posts to the main thread meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aUserSignsInWithTheirPasswordAndOpensABoardWhoseNameAndPagesArrive() throws Exception {
        signInAndOpenBoard(BoardInfo7.newBuilder());
    }

    @Test
    public void aBoardWhoseToDoLabelIsNotANumberStillOpensWithItsPages() throws Exception {
        signInAndOpenBoard(BoardInfo7.newBuilder().addStrokes(BoardInfo3.newBuilder().setName("todo-1").setLabel("soon")));
    }

    private void signInAndOpenBoard(BoardInfo7.Builder board) throws Exception {
        try (BoardServer server = new BoardServer()) {
            String userId = server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            server.putBoard(board.setName("board-7").setTitle("Launch plan")
                    .addTags(Page.newBuilder().setName("Agenda").setSequence(1))
                    .addTags(Page.newBuilder().setName("Budget").setSequence(2)).build());
            SDKConstant.BOARD_DOMAIN_WSS = server.getUrl();
            SDKConstant.BOARD_DOMAIN_URL = server.getHttpUrl();
            BinderSession session = new BinderSession();
            session.initialize(RuntimeEnvironment.getApplication(), "test", data.getRoot().getPath(), false, null, null, false);
            try {
                signInAndOpenBoard(session, userId, server);
            } finally {
                session.release(RuntimeEnvironment.getApplication());
            }
        }
    }

    private static void signInAndOpenBoard(BinderSession session, String userId, BoardServer server) throws Exception {
        await(session::isConnected);

        List<String> outcomes = new ArrayList<>();
        LoginController login = (LoginController) session.getUserProfileService();
        login.setListener(new UserProfileListener() {
            @Override public void onPictureUpdated(String pictureSmall, String pictureMedium, long time) { }
            @Override public void onLogoutSucceeded() { }
            @Override public void onLogoutFailed(int status, String errMsg) { }
            @Override public void onResendSucceeded() { outcomes.add("signed in"); }
            @Override public void onResendFailed(int status, String errMsg) { outcomes.add("failed"); }
            @Override public void onUpdateEmailFailed(int status, String errMsg) { }
            @Override public void onJoinSucceeded() { }
            @Override public void onJoinFailed(int status, String errMsg) { }
            @Override public void onCapLoaded(UserProfile profile) { }
        });
        assertEquals(10000, login.updateUserName("Ann@Example.com", "wrong"));
        await(() -> outcomes.size() == 1);
        assertEquals("failed", outcomes.get(0));
        assertEquals(10000, login.updateUserName("Ann@Example.com", "s3cret"));
        await(() -> outcomes.size() == 2);
        assertEquals("signed in", outcomes.get(1));
        assertEquals(UserState.USER_STATE_ONLINE, session.getUserState());
        assertEquals(userId, session.getSession().getUserId());

        BlockingQueue<String> loads = new ArrayBlockingQueue<>(4);
        BoardBase board = session.createBoardBase();
        BoardItem3 entry = new BoardItem3(session);
        entry.setBoard(BoardInfo7.newBuilder().setName("board-7").build());
        board.openBoard(new BoardListenerAdapter() {
            @Override public void onBoardLoadSuccess(boolean isCache) { loads.add("loaded"); }
            @Override public void onBoardLoadFailed(int code, String message) { loads.add("failed " + code); }
        }, entry, false);
        await(() -> !loads.isEmpty());

        assertEquals("loaded", loads.peek());
        assertEquals("Launch plan", board.getBoardTitle());
        List<String> pages = new ArrayList<>();
        for (PageItem page : board.getPages()) {
            pages.add(page.getPageTitle());
        }
        assertEquals(Arrays.asList("Agenda", "Budget"), pages);

        // the server pushes a renamed board (a response to no request of the client's)
        server.push(ConnectResponse.newBuilder().setAccount(AccountInfo.newBuilder()
                .setBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan v2"))).build());
        await(() -> "Launch plan v2".equals(board.getBoardTitle()));
    }
}
