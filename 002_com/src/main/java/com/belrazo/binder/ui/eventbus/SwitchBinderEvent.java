/*
 * Asks the UI to switch to a binder, naming the cause through Trigger along with a local binder id
 * and the UserBinder object, plus an optional string set afterwards.
 */
package com.belrazo.binder.ui.eventbus;

import com.belrazo.binder.model.entity.UserBinder;

public class SwitchBinderEvent {

    private Trigger trigger;
    private String localBinderID;
    private UserBinder binder;
    /**
     * Stays null unless setData is called; the other three fields have no setters.
     */
    private String data;

    public SwitchBinderEvent(Trigger trigger, String binderID, UserBinder binder) {
        this.trigger = trigger;
        this.localBinderID = binderID;
        this.binder = binder;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public String getLocalBinderID() {
        return localBinderID;
    }

    public enum Trigger {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER
    }
}
