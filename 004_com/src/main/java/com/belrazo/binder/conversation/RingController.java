/*
 * Holds one process-wide ringing state: a ringing flag and the binder the ring belongs to. Start
 * and stop requests are sent as "start_ring" and "stop_ring" intents to `RingService`. `startRing`
 * does not set the flag itself; it changes only through `setRinging`. `setBinder` keeps the first
 * binder until `clearBinder`, and `joinMeet` joins that binder's meeting and clears it on success
 * or failure.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.service.RingService;

public class RingController {

    /**
     * Volatile so the double-checked locking in `getInstance` publishes a fully built instance.
     */
    private volatile static RingController instance = null;
    private boolean ringing;
    private BoardItem binder;
    private Handler handler=new Handler();

    private RingController() {
    }

    public static RingController getInstance() {
        if (instance == null) {
            synchronized (RingController.class) {
                if (instance == null) {
                    instance = new RingController();
                }
            }
        }

        return instance;
    }

    /**
     * Static and a no-op until `getInstance` has created the instance; it uses whatever binder is
     * held at call time.
     */
    static public void joinMeet(final Context context) {
        if(instance==null){
            return;
        }

        LiveMeetManager.getInstance().joinMeetForBinder(instance.getBinder(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoined(String oneTimeSessionUrl, BinderFileSource binderFileSource) {
                instance.clearBinder();
                LiveMeetActivity.start(context);
            }

            @Override
            public void onMeetJoinFailed() {
                instance.clearBinder();
            }
        });
    }

    /**
     * Skips the request when the flag already says ringing.
     */
    public void startRing(Context context) {
        if (this.isRinging()) {
            return;
        }

        Intent intent = new Intent(context, RingService.class);
        intent.setAction("start_ring");
        context.startService(intent);
    }


    public boolean isRinging() {
        return ringing;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public BoardItem getBinder() {
        return binder;
    }

    /**
     * First binder wins: later calls are ignored until `clearBinder` resets the field.
     */
    public void setBinder(BoardItem binder) {
        if (this.binder != null)
            return;
        this.binder = binder;
    }

    /**
     * Sends the stop only while ringing and only when the stored binder and the given one have
     * equal board ids, compared with the null-tolerant `TextUtils.equals`.
     */
    public void stopRing(final Context context, final BoardItem binderItem) {
        if (!this.ringing) {
            return;
        }

        if (context == null || this.binder == null || binderItem == null) {
            return;
        }

        if (TextUtils.equals(this.binder.getBoardId(), binderItem.getBoardId())) {
            Intent intent = new Intent(context, RingService.class);
            intent.setAction("stop_ring");
            context.startService(intent);
        }
    }

    public void clearBinder() {
         binder=null;
    }
}
