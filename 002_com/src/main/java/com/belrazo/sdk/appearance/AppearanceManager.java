package com.belrazo.sdk.appearance;

import com.belrazo.sdk.appearance.model.Appearance;
import com.belrazo.sdk.appearance.model.ChatAppearance;
import com.belrazo.sdk.appearance.model.MeetAppearance;

/**
 * The appearance of the SDK's screens that the APP sets: change the returned objects to change it.
 */
public interface AppearanceManager {

    /**
     * @return The appearance of the chat screens.
     */
    ChatAppearance getChatAppearance();

    /**
     * @return The appearance of the meet screens.
     */
    MeetAppearance getMeetAppearance();

    /**
     * @return The appearance in the branding colors.
     */
    Appearance getBrandingColorAppearance();
}
