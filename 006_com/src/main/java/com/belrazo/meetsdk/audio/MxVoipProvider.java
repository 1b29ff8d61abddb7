package com.belrazo.meetsdk.audio;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.internal.MxComponentValid;

/**
 * Internal side of a VoipProvider. initWith binds it to a session before joining, and cleanup
 * releases it.
 */
public interface MxVoipProvider extends VoipProvider, MxComponentValid {

    /**
     * Must be called before any join; the session interactor supplies the binder id and roster.
     */
    void initWith(MxBinderSdk sdk, LiveSessionInteractor sessionInteractor);

    void cleanup();

    /**
     * A callback notify voip has left with certain reason and the voip component only can be used again after re-joining the voip
     */
    interface OnVoipLeftListener {

        /**
         * Called for notify voip has left the voip
         *
         * @param voipProvider - The voip provider
         */
        void onVoipLeft(@NonNull VoipProvider voipProvider);
    }

    /**
     * Set the listener for the event <code>OnVoipLeftListener</code>
     *
     * @param listener {@link OnVoipLeftListener}
     */
    void setOnLeftListener(@NonNull OnVoipLeftListener listener);
}
