package com.belrazo.sdk.meet.controller;

import android.support.v4.app.Fragment;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * The MeetSessionController interface represents the meet controller.
 */
public interface MeetSessionController extends BaseController {
    /**
     * To create the Meet fragment.
     *
     * @return The Meet view
     */
    Fragment createMeetFragment();

    /**
     * Get the object of {@link MeetSession} associated with this controller object.
     *
     * @return The object of {@link MeetSession} associated with
     */
    MeetSession getMeetSession();

    /**
     * Sets the meet session configurations.
     * @param config The meet session information({@link MeetSessionConfig} object).
     */
    void setMeetSessionConfig(MeetSessionConfig config);

    /**
     * Sets the listener which will be notified when the "Invite" menu is selected.
     *
     * @param actionListener ActionListener object
     */
    void setInviteMemberActionListener(ActionListener<Void> actionListener);

    /**
     * Sets the listener which will be notified when the "Member Profile" menu is selected.
     *
     * @param actionListener ActionListener object
     */
    void setMemberProfileActionListener(ActionListener<User> actionListener);

    /**
     * Sets the listener which will be notified when the menu "Leave Meet" or "End Meet" is selected.
     *
     * @param actionListener ActionListener object
     */
    void setEndOrLeaveMeetActionListener(ActionListener<Void> actionListener);

    /**
     * Sets the listener which will be notified when the "Normal view" menu is selected.
     *
     * @param actionListener ActionListener object
     */
    void setSwitchToNormalViewActionListener(ActionListener<Void> actionListener);

    /**
     * Sets the listener which will be notified when the "Floating view" menu is selected.
     *
     * @param actionListener ActionListener object
     */
    void setSwitchToFloatingViewActionListener(ActionListener<Void> actionListener);

    /**
     * Sets the listener which will be notified when the "Add" menu is selected.
     *
     * @param actionListener ActionListener object
     */
    void setAddSharingFilesActionListener(ActionListener<Void> actionListener);
}
