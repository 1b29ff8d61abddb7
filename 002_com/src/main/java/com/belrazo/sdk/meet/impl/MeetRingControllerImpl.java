/*
 * Turns meeting-creation notifications into incoming rings. Enabling ring creates a meeting repo
 * once and listens for newly created meetings. A ring starts only for a meeting that has started,
 * has not ended and whose owner is another user. Disabling or cleanup releases the repo. The
 * controller registers itself in ActionListenerManager under "MeetRingController" at construction
 * and removes itself in cleanup, which also clears the accept listener.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;

import java.util.List;

public class MeetRingControllerImpl implements MeetRingController {

    private MeetRepo meetRepo;
    /**
     * Stored here and handed out through getAcceptActionListener; this class never invokes it
     * itself.
     */
    private ActionListener<Meet> acceptActionListener;


    public MeetRingControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "MeetRingController", this);
    }

    @Override
    public void cleanup() {
        setAcceptActionListener(null);
        if (meetRepo != null) {
            meetRepo.cleanup();
            meetRepo = null;
        }
        ActionListenerManager.getInstance().removeObject(null, "MeetRingController");
    }

    @Override
    public void setAcceptActionListener(ActionListener<Meet> acceptActionListener) {
        this.acceptActionListener = acceptActionListener;
    }

    @Override
    public void setMeetRingEnabled(boolean enable) {
        if (enable) {
            // A second enable while a repo exists is a no-op, so only one change listener is
            // attached at a time.
            if (meetRepo == null) {
                meetRepo = ChatClient.getClientDelegate().createMeetRepo();
                meetRepo.setOnChangedListener(new BaseRepo.OnRepoChangedListener<Meet>() {
                    @Override
                    public void onCreated(List<Meet> created) {
                        if (created == null || created.isEmpty()) {
                            return;
                        }

                        // Only the first created meet is examined, and the cast requires the repo
                        // to deliver MeetImpl instances.
                        MeetImpl meet = (MeetImpl) created.get(0);
                        UserBinder userBinder = meet.getUserBinder();
                        if (!userBinder.isMeetStarted())
                            return; //ignore the scheduled meet notification

                        if (userBinder.isMeetEnded())
                            return; //ignore the ended meet notification

                        if (!userBinder.getOwner().isMyself()) {
                            //receive the meet notification which initialize by someone but not me
                            RingManager.getInstance().startRing(userBinder);
                        }
                    }

                    // Updates and deletions are ignored here, so this listener never stops a ring
                    // it started.
                    @Override
                    public void onUpdated(List<Meet> updated) {

                    }

                    @Override
                    public void onDeleted(List<Meet> deleted) {

                    }
                });
            }
        } else {
            // Disabling when no repo exists does nothing.
            if (meetRepo != null) {
                meetRepo.cleanup();
                meetRepo = null;
            }
        }
    }

    public ActionListener<Meet> getAcceptActionListener() {
        return acceptActionListener;
    }
}
