package com.belrazo.meetsdk.fileshare;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;
import java.util.Map;

/**
 * Internal side of FilePresentingProvider. It adds the init/cleanup lifecycle, one share entry
 * point per content kind, and hooks the sharing page fragment calls back into. Every share call is
 * void and reports through its ApiCallback, so a returned call does not mean the share has
 * started.
 */
public interface MxFilePresentingProvider extends FilePresentingProvider {

    /**
     * A interface which define the internal presenting event
     */
    public interface OnInternalFilePresentingEventListener {
        /**
         * This message will be called when user want to pick image
         *
         * @param sessionProvider Current session provider
         */
        void onPickImage(FilePresentingProvider sessionProvider);

        /**
         * This message will be called when user want to edit the signature
         *
         * @param sessionProvider Current session provider
         */
        void onEditSignature(FilePresentingProvider sessionProvider);

        /**
         * This message will be called when there is a text or geo location selected
         *
         * @param p               The session provider
         * @param rect            The geo location
         * @param drawStyle       The draw style
         * @param showMarkUpPopup True to show markup popup
         */
        void onShowSelectContextMenu(FilePresentingProvider p, RectF rect,
                                     ShapeDrawStyle drawStyle, boolean showMarkUpPopup);

        /**
         * This message will be called when there is no text or geo location selected
         *
         * @param p The session provider
         */
        void onHideSelectContextMenu(FilePresentingProvider p);

        /**
         * This message will be called when we create a audio bubble
         *
         * @param p      The session provider
         * @param bubble The audio bubble
         */
        void onCreateAudioBubble(FilePresentingProvider p, Object bubble);

        /**
         * This message will be called when we edit a audio bubble
         *
         * @param p      The session provider
         * @param bubble The audio bubble
         */
        void onEditAudioBubble(FilePresentingProvider p, Object bubble);

        /**
         * This message will be called when bubble is playing indicator is displayed or hidden
         *
         * @param p            The session provider
         * @param presenting   presenting is true when bubble is playing indicator is displayed, false when indicator is hidden
         * @param boundingRect The bounding rect of bubble view selected
         */
        void onShowBubblePlayIndicator(FilePresentingProvider p, boolean presenting, RectF boundingRect);

        /**
         * This message will be called when bubble text is shown
         *
         * @param p        The session provider
         * @param initText The initial text of the bubble
         */
        void onShowBubbleText(FilePresentingProvider p, String initText, float textSize,
                              float strokeWidth, Integer textColor, float alpha, Integer strokeColor,
                              float angle, Typeface typeFace);

        /**
         * Called when the text style picker should be shown for provider p. Paired with
         * onHideTextStyleSelectView.
         */
        void onShowTextStyleSelectView(FilePresentingProvider p);

        /**
         * Counterpart of onShowTextStyleSelectView, called when the text style picker should be
         * hidden again.
         */
        void onHideTextStyleSelectView(FilePresentingProvider p);

        /**
         * This message will be called when the sharing page is switched
         */
        void onSharingPageSwitched();
    }

    /**
     * A interface which define the lifecycle event for FilePresentingProvider
     */
    public interface OnLifecycleEventListener {
        /**
         * This method will be called when we stop file presenting
         */
        void onFilePresentingStopped();
    }

    /**
     * Call this method to initialize the file presenting.
     */
    void init();

    /**
     * Call this method to clean up resource of file presenting.
     */
    void cleanup();

    /**
     * Call this method to end the current file sharing.
     *
     * @param callback The callback will be invoked when we end the file sharing
     */
    void endShare(ApiCallback<Void> callback);

    /**
     * This method used to internal listen the internal events
     *
     * @param listener The listener
     */
    void setOnIFilePresentingEventListener(OnInternalFilePresentingEventListener listener);

    /**
     * Call this method to share the existed file.
     *
     * @param callback The callback will be invoked after the method completed.
     */
    void shareExistedFile(ApiCallback<Void> callback);

    /**
     * Call this method to share the files in a agent with file.
     *
     * @param agent    The agent object will to share files.
     * @param file     The file in the agent object
     * @param callback The callback will be invoked after the method completed.
     */
    void shareAgentFiles(XeAgent agent, Entry file, ApiCallback<Void> callback);

    /**
     * Call this method to share whiteboard.
     *
     * @param width    The whiteboard width
     * @param height   The whiteboard height
     * @param pageTag  The page tag
     * @param callback The callback will be invoked after the method completed.
     */
    void shareWhiteBoard(long width, long height, String pageTag, ApiCallback<Void> callback);

    /**
     * Call this method to share binder files.
     *
     * @param binderId The Binder ID
     * @param files    The files to share
     * @param callback The callback will be invoked after the method completed.
     */
    void shareBinderFiles(String binderId, List<BinderFile> files, ApiCallback<Void> callback);

    /**
     * Call this method to share a web URL note.
     *
     * @param title    The title
     * @param text     The text of the web note
     * @param callback The callback will be invoked after the method completed.
     */
    void shareWebNote(String title, String text, ApiCallback<Void> callback);

    /**
     * Call this method to share URL document.
     *
     * @param title    The title of the url document
     * @param url      The url string
     * @param callback The callback will be invoked after the method completed.
     */
    void shareUrlFile(String title, String url, ApiCallback<Void> callback);

    /**
     * Call this method to share a video file.
     *
     * @param title    The title of this video
     * @param url      The url string
     * @param callback The callback will be invoked after the method completed.
     */
    void shareVideoFile(String title, String url, ApiCallback<Void> callback);

    /**
     * Call this method to share a video file.
     *
     * @param localFilePath The video path which stored in local.
     * @param attachName    The attach name
     * @param callback      The callback will be invoked after the method completed.
     */
    void shareVideoFile(Uri localFilePath, String attachName, ApiCallback<Void> callback);

    /**
     * Call this method to share a geo location message.
     *
     * @param label                The geo location label
     * @param address              The address for this geo location
     * @param latitude             The latitude
     * @param longitude            The longitude
     * @param url                  The location URL
     * @param staticMapImgByteData the static map image byte data
     * @param callback             The callback will be invoked after the method completed.
     */
    void shareGeoLocation(String label, String address, long latitude, long longitude, String url,
                          Map<String, String> staticMapImgByteData, ApiCallback<Void> callback);

    /**
     * Starts sharing from a single BinderPage rather than a whole file. The result arrives through
     * the callback, not on return.
     */
    void startShareWithPage(BinderPage page, ApiCallback<Void> callback);

    /**
     * Returns the presenting view.
     *
     * @return The presenting view
     */
    ViewGroup getPresentingView();

    /**
     * This method will be invoked once sharing page fragment is created
     *
     * @param fragment The sharing page fragment
     */
    void onSharingFragmentCreated(SharingPageFragment fragment);

    /**
     * This method will be invoked once sharing page fragment is destroyed
     *
     * @param fragment The sharing page fragment
     */
    void onSharingFragmentDestroyed(SharingPageFragment fragment);

    /**
     * This called when the presenter is changed.
     */
    void onPresenterChanged();

    /**
     * Set the lifecycle listener
     *
     * @param listener The life-cycle event listener
     */
    void setLifecycleListener(OnLifecycleEventListener listener);

    /**
     * Delete current sharing page
     *
     * @param callback The callback will be invoked after the method completed.
     */
    void deleteCurrentPage(ApiCallback<Boolean> callback);

    /**
     * True while a share is in progress for this provider.
     */
    boolean isSharingStarted();

    /**
     * Keyed by userId, so a clear names the participant whose laser pointer is removed.
     */
    void notifyLaserPointerCleared(String userId);

    /**
     * The x and y arguments are long, so a caller holding fractional positions must convert them
     * before calling.
     */
    void notifyLaserPointerMoved(String userId, long x, long y);

    /**
     * Registers the listener that receives chat content filtering results for this provider.
     */
    void setChatContentFilteredListener(OnChatContentFilteredListener listener);
}
