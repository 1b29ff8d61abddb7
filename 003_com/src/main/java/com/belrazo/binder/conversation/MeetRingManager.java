/*
 * Process-wide coordinator for the incoming-meet ring screen that holds whether it is ringing and
 * which board's meet is ringing. startRing and stopRing only send "start_ring" or "stop_ring"
 * intents to MeetRingActivity. The ringing flag changes only through setRinging, so a caller must
 * set it for startRing's repeat check and stopRing's guard to work. joinMeet joins the held
 * board's scheduled call and releases the board whether the join succeeds or fails.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.livemeet.MeetRingActivity;

public class MeetRingManager {
    private Handler handler;
    private boolean ringing;
    private BoardItem3 currentBoard;

    private static volatile MeetRingManager instance = null;

    /**
     * Double-checked locking on a volatile field creates one instance lazily; the Handler is bound
     * to the thread that makes the first call.
     */
    public static MeetRingManager getInstance() {
        if (instance == null) {
            synchronized (MeetRingManager.class) {
                if (instance == null) {
                    instance = new MeetRingManager();
                }
            }
        }
        return instance;
    }

    private MeetRingManager() {
        handler = new Handler();
    }

    /**
     * Does nothing when getInstance has never run. Otherwise both listener paths clear the board,
     * so a later setCurrentBoard can take effect.
     */
    public static void joinMeet(final Context context) {
        if (instance == null) {
            return;
        }

        MeetManager.getInstance().joinScheduledCall2(instance.getCurrentBoard(), new MeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String topic, BoardBase userBoard) {
                instance.clearBoard();
                LiveMeetActivity.joinLiveMeet2(context);
            }

            @Override
            public void onMeetJoinFailed() {
                instance.clearBoard();
            }
        });
    }

    /**
     * Returns early while already ringing. FLAG_ACTIVITY_NEW_TASK is required because the context
     * need not be an activity.
     */
    public void startRing(Context context) {
        if (isRinging()) {
            return;
        }
        Intent intent = new Intent(context, MeetRingActivity.class);
        intent.setAction("start_ring");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isRinging() {
        return ringing;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public BoardItem3 getCurrentBoard() {
        return currentBoard;
    }

    /**
     * The first board wins: later calls are ignored until clearBoard empties the slot.
     */
    public void setCurrentBoard(BoardItem3 currentBoard) {
        if (this.currentBoard != null) {
            return;
        }

        this.currentBoard = currentBoard;
    }

    /**
     * Stops only the ring for the same meet: ringing must be on, every argument must be present,
     * and the session tokens must be equal, where TextUtils.equals treats two nulls as equal.
     */
    public void stopRing(Context context, BoardItem3 userBoard) {

        if (!ringing) {
            return;
        }

        if (context == null || currentBoard == null || userBoard == null) {
            return;
        }

        if (!TextUtils.equals(currentBoard.getSessionToken(), userBoard.getSessionToken())) {
            return;
        }

        Intent intent = new Intent(context, MeetRingActivity.class);
        intent.setAction("stop_ring");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void clearBoard() {
        currentBoard = null;
    }
}
