/*
 * Holds one chat, one meet and one general appearance object, each created when the manager is
 * built, and returns the same instance from every getter call, so all callers share them.
 */
package com.belrazo.sdk.appearance.impl;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.Appearance;
import com.belrazo.sdk.appearance.model.ChatAppearance;
import com.belrazo.sdk.appearance.model.MeetAppearance;

public class AppearanceManagerImpl implements AppearanceManager {

    /**
     * Created eagerly, so none of the getters returns null.
     */
    private ChatAppearance chatAppearance = new ChatAppearance();
    private MeetAppearance meetAppearance = new MeetAppearance();
    private Appearance brandingColorAppearance = new Appearance();
    @Override
    public ChatAppearance getChatAppearance() {
        return chatAppearance;
    }

    @Override
    public MeetAppearance getMeetAppearance() {
        return meetAppearance;
    }

    @Override
    public Appearance getBrandingColorAppearance() {
        return brandingColorAppearance;
    }
}
