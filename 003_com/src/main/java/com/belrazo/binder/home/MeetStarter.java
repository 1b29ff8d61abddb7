/*
 * Starts a call with a fixed topic and participant lists when run. On success it dismisses the
 * progress HUD and launches the live meet screen from the owning activity. On failure it dismisses
 * the HUD and shows the error message as a short toast.
 */
package com.belrazo.binder.home;

import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.widget.ProgressHud;

import android.widget.Toast;

import java.util.List;

/**
 * class to start meet
 *
 */
class MeetStarter implements Runnable {

    final MainActivity owner;
    final String title;
    final List<String> emails;
    final List<String> userIds;

    MeetStarter(final MainActivity owner, final String title, final List<String> emails, final List<String> userIds) {
        this.owner = owner;
        this.title = title;
        this.emails = emails;
        this.userIds = userIds;
    }

    /*
     * Runnable#run()
     */
    @Override
    public void run() {
        // The null argument is passed through unchanged. Both callbacks dismiss the HUD before
        // acting.
        MeetManager.startCall2(title, emails, userIds, null, new MeetManager.MeetStartListener() {

            @Override
            public void onMeetStarted(String topic, BoardBase boardBase) {
                ProgressHud.dismiss2();
                LiveMeetActivity.startLiveMeet2(owner);
            }

            @Override
            public void onMeetStartFailed(int error, String msg) {
                ProgressHud.dismiss2();
                Toast.makeText(owner, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
