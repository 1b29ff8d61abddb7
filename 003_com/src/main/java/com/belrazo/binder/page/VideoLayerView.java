/*
 * Page view for video, note and audio pages. It shows a still image with a play button on the
 * overlay and hands playback to an external player. The background is decoded from the page's
 * background path, sampled to 1024x1024, with the thumbnail as fallback when that decode returns
 * null. The play button stays hidden until the loading indicator is turned off. Touches go first
 * to the page image view, then to the usual dispatch.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.image.ImageResizer;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.ViewRecycler;

import java.net.URI;

public class VideoLayerView extends BasePageView implements DownloadOverlayView.OnActionListener {
    private static final String TAG = VideoLayerView.class.getSimpleName();
    private String mediaPath;
    /**
     * Owned by this view; recycled before each new decode and on release.
     */
    private Bitmap bitmap;
    /**
     * When true, dispatchTouchEvent refuses every touch.
     */
    private boolean touchBlocked;
    private boolean openedExternally;

    /**
     * constructor.
     */
    public VideoLayerView(Context context) {
        super(context);

        doubleTapEnabled2 = false;
        touchBlocked = false;
    }

    @Override
    protected void initGestures(Context context) {
        Logger.debug(TAG, "initChildViews");
        super.initGestures(context);
        // The button is hidden here and shown once setLoadingIndicator(false) reports that loading
        // has finished.
        overlayView.setActionButtonResource(R.drawable.play_button);
        overlayView.setOnActionListner(this);
        overlayView.showActionButton(false);
    }

    @Override
    protected void setLoadingIndicator(boolean show) {
        super.setLoadingIndicator(show);
        if (!show) {
            overlayView.showActionButton(true);
        }
    }

    @Override
    protected void loadBackgroundImage(boolean requestFullImage) {
        // The old image is cleared up front, so after a failed decode the view shows nothing
        // rather than a recycled bitmap.
        ViewRecycler.clearImage(pageImageView.getImageView());
        if (pageModel.getBackgroundOrLoad() != null) {
            ViewRecycler.recycleBitmap(bitmap);
            bitmap = null;
            try {
                System.gc();
                mediaPath = pageModel.getBackgroundOrLoad();
                this.bitmap = ImageResizer.decodeSampledBitmap(mediaPath, 1024, 1024);
                Logger.debug(TAG, "showBackground decodeFile= " + mediaPath);

                if (bitmap != null) {
                    pageImageView.getImageView().setImageBitmap(bitmap);
                } else {
                    // When the background cannot be decoded to a bitmap, the thumbnail is decoded
                    // with the same bounds and becomes the recorded media path.
                    Logger.debug(TAG, "showBackground decodeFile=" + pageModel.loadThumbnail());
                    mediaPath = pageModel.loadThumbnail();
                    this.bitmap = ImageResizer.decodeSampledBitmap(pageModel.loadThumbnail(), 1024, 1024);
                    pageImageView.getImageView().setImageBitmap(bitmap);
                }

            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "showBackground OutOfMemoryError e=" + e.getMessage() + " stack="
                        + e.toString());
                System.gc();
            }
        } else {
            // With no background path, the image view is emptied but the previous bitmap field is
            // kept until release.
            pageImageView.getImageView().setImageBitmap(null);
        }
    }

    private void onPlayClicked(View v) {
        if (pageModel == null) {
            return;
        }

        BinderTypes.PageType contentType = pageModel.getPageType();
        Logger.debug(TAG, "doPlayMedia(), contentType = " + contentType);
        // Video and note pages use the video player and audio pages the audio player; any other
        // page type does nothing.
        switch (contentType) {
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
            playVideo();
            break;
        case PAGE_TYPE_AUDIO:
            playAudio();
            break;
        }
    }

    /**
     * Needs both a page model and listener3. A local file is wrapped as a file URI and played,
     * after which listener3 is told the page is ready. Otherwise the page's resolved content URI
     * is used, if any, and openedExternally is set.
     */
    public void playVideo() {
        if (pageModel == null || listener3 == null) {
            return;
        }

        Context context = ApplicationDelegate.getContext();
        String filePath = pageModel.getLocalVector();
        if (!TextUtils.isEmpty(filePath)) {
            String uri = FileType.FILE.wrap(filePath);
            AppUtils.playVideo(context, uri);
            listener3.onPageReady();
        } else {
            openedExternally = true;
            URI uri = pageModel.resolveContentUri();
            if (uri != null) {
                AppUtils.playVideo(context, uri.toString());
            }
        }
    }

    /**
     * Same path choice as playVideo, but openedExternally is set for local files and listener3 is
     * not notified.
     */
    public void playAudio() {
        if (pageModel == null || listener3 == null) {
            return;
        }

        Context context = ApplicationDelegate.getContext();
        String filePath = pageModel.getLocalVector();
        if (!TextUtils.isEmpty(filePath)) {
            openedExternally = true;
            String uri = FileType.FILE.wrap(filePath);
            AppUtils.playAudio(context, uri);
        } else {
            URI uri = pageModel.resolveContentUri();
            if (uri != null) {
                AppUtils.playAudio(context, uri.toString());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchBlocked) {
            return false;
        }
        // The page image view gets each event first; normal dispatch to child views runs only when
        // it does not consume it.
        boolean result = pageImageView.onTouchEvent(ev);
        if (!result) {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    @Override
    public void onActionClick(View v) {
        onPlayClicked(v);
    }

    @Override
    protected void releasePage() {
        // Unlike ImageBackgroundView, no path is reset here, because loadBackgroundImage always
        // decodes again.
        Logger.debug(TAG, "cleanUp this=" + this + " mBackgroundImagePath=" + mediaPath);
        ViewRecycler.recycleBitmap(bitmap);
        bitmap = null;
        ViewRecycler.clearImage(pageImageView.getImageView());
        clearCurrentPage();
    }

    @Override
    public void setOverlayDirection(int direction, int offsetX) {
        super.setOverlayDirection(direction, offsetX);
    }

    @Override
    public void onPageUpdated3(boolean showPage) {
        super.onPageUpdated3(showPage);
    }
}
