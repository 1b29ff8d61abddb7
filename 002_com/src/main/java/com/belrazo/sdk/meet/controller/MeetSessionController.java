package com.belrazo.sdk.meet.controller;

import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * The meet session controller is used for controlling a meet session.
 * @see MeetSession
 */
public interface MeetSessionController extends BaseController {
    /**
     * Create meet fragment.
     *
     * @return  The meet fragment.
     *
     */
    Fragment createMeetFragment();

    /**
     * Get meet session.
     *
     * @return The meet session.
     */
    MeetSession getMeetSession();

    /**
     * Set meet session config.
     *
     * @param    config
     *           The meet session config. The {@link MeetSessionConfig} is used for configuring meet session's features.
     */
    void setMeetSessionConfig(MeetSessionConfig config);

    /**
     * Set the invite member action listener.
     * If the listener is set, it will be called when there is an invite member action.
     *
     * @param listener The invite member action listener.
     */
    void setInviteMemberActionListener(ActionListener<Void> listener);

    /**
     * Set the member profile action listener.
     * If the listener is set, it will be called when there is a {@code user bubble} being clicked.
     *
     * @param listener The member profile action listener.
     */
    void setMemberProfileActionListener(ActionListener<User> listener);

    /**
     * Set the end or leave meet action listener.
     * If the listener is set, it will be called when there is an end or leave meet action.
     *
     * @param listener The end or leave meet action listener.
     */
    void setEndOrLeaveMeetActionListener(ActionListener<Void> listener);

    /**
     * Set the switch to normal view action listener.
     * If the listener is set, it will be called when there is a switch to normal view action.
     *
     * @param listener The switch to normal view action listener.
     */
    void setSwitchToNormalViewActionListener(ActionListener<Void> listener);

    /**
     * Set the switch to floating view action listener.
     * If the listener is set, it will be called when there is a switch to floating view.
     *
     * @param listener The switch to floating view action listener.
     */
    void setSwitchToFloatingViewActionListener(ActionListener<Void> listener);

    /**
     * Set the add sharing files action listener.
     * If the listener is set, it will be called when there is a add sharing files.
     *
     * @param listener The add sharing files action listener.
     */
    void setAddSharingFilesActionListener(ActionListener<Void> listener);

    /**
     * Set the action listener when user clicks the 2FA button on VoIP alert dialog.
     * The onCompleted method of the given callback takes whether the 2FA action succeeded.
     *
     * @param listener The 2FA Action listener
     */
    void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener);

    /**
     * Set the callback of audio button created in VoIP bar view.
     * If the callback is set, it will be called once the audio button is created.
     *
     * @param callback The callback of audio button created.
     */
    void setOnAudioButtonCreatedCallback(ApiCallback<ImageButton> callback);

    /**
     * Set the callback of Speaker (Audio route) button created.
     * If the callback is set, it will be called once the Speaker (Audio route) button is created.
     *
     * @param callback The callback of Speaker button created.
     */
    void setOnSpeakerButtonCreatedCallback(ApiCallback<ImageButton> callback);

    /**
     * Set the more files action listener.
     * If the listener is set, it will be called when there is a more files.
     *
     * @param listener The more files action listener.
     */
    void setMoreFilesActionListener(ActionListener<Void> listener);
}
