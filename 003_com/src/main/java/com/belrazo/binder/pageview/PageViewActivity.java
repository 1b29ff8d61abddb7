/*
 * The page-view activity, which subscribes to event-bus events. It passes generic messages to
 * PageViewLauncher and finishes itself when a user event with code 2 carries a BoardItem3 that the
 * superclass says should close it.
 */
package com.belrazo.binder.pageview;

import android.view.Menu;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;

public class PageViewActivity extends PageViewLauncher {
    public final static String logTag3 = PageViewActivity.class.getSimpleName();

    @Override
    @Subscribe
    public void processEvent(Message event) {
        super.processEvent(event);
    }

    @Subscribe
    public void onUserContactEvent(UserEvent userContactEvent) {
        switch (userContactEvent.getCode()) {
            case 2:
                BoardItem3 item = (BoardItem3) userContactEvent.getPayload();
                // Events with no item are ignored; whether to close is left to shouldFinishFor.
                if (item != null) {
                    if (super.shouldFinishFor(item)) {
                        super.finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu setup is delegated to the superclass, and returning false keeps Android from
        // showing the options menu.
        super.setupMenu();
        return false;
    }

}
