package com.belrazo.sdk.meet.controller;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.meet.model.Meet;

/**
 * This is the meet ring controller: while enabled, a meet that another user starts rings on this
 * device, and the APP is told when the user accepts it.
 */
public interface MeetRingController extends BaseController {

    /**
     * Set the listener for the action of accepting a ringing meet.
     * @param acceptActionListener The controller will notify when the user accepts the meet.
     */
    void setAcceptActionListener(ActionListener<Meet> acceptActionListener);

    /**
     * Turn the ringing for meets started by others on or off.
     */
    void setMeetRingEnabled(boolean enable);
}
