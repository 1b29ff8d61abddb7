/*
 * Image page view that stacks an annotation view, an action layer and a play button, and drives
 * them through an ElementPresenter. On attach it resolves a PageEntity from the view tag, binds
 * it, sizes the annotation view to the page and asks the presenter to load media. The presenter
 * then calls back through the ImagePageView methods, and most of them forward to the annotation
 * view. On detach the presenter is detached, unregistered from the bus and dropped, and the next
 * attach creates a new one. Touches go to the annotation view first, and long presses place a
 * comment kept inside the page bounds.
 */
package com.belrazo.binder.ui.page.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.entity.BinderPositionComment;
import com.belrazo.binder.entity.FileEntity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.entity.ResourceElement;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

public class ImagePageContainer extends BasePageView implements View.OnClickListener, ImagePageView {
    private static final String logTag = ImagePageContainer.class
            .getSimpleName();
    /**
     * Set to null in onDetachedFromWindow and rebuilt in onAttachedToWindow, so code reached
     * outside an attach cycle, such as onClick, checks it for null.
     */
    private ImagePagePresenter presenter;
    private ActionLayer actionLayer;

    private AnnotationView annotationView;
    /**
     * Only onLongPressed reads this, and nothing in this class changes it from true.
     */
    private boolean touchEnabled = true;
    /**
     * Margin in dp. onLongPressed converts it with ToolFactory.dpToPx each time it is used.
     */
    private int edgeMargin = 20;
    /**
     * Kept for the presenter and for the dp conversions in onLongPressed.
     */
    private Context context;
    private ImageButton playButton;

    public ImagePageContainer(Context context) {
        super(context);
        this.context = context;

        // These lookups run on the hierarchy that exists when super(context) returns, and the play
        // button is used at once, so a layout without btn_play fails here.
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        annotationView = (AnnotationView) findViewById(R.id.annotation_view);

        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        presenter = new ElementPresenter();
        // The presenter is also the annotation view's AnnotationApi, so annotation edits reach the
        // same object that feeds the view.
        annotationView.setElement(presenter);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout_image_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A PageEntity tag is used as is, and a FileEntity tag gives its first page. With any
        // other tag, pageEntity keeps whatever value it already had.
        Object tag = super.getTag();
        if (tag instanceof PageEntity) {
            this.pageEntity = (PageEntity) tag;
        } else if (tag instanceof FileEntity) {
            FileEntity binderItem = (FileEntity) tag;
            this.pageEntity = binderItem.getFirstPage();
        }

        // Needed after a detach has cleared the presenter, so that re-attaching the same view
        // works.
        if (presenter == null) {
            presenter = new ElementPresenter();
            annotationView.setElement(presenter);
        }

        // A file without pages yields null, so binding, sizing and loading are skipped.
        if (pageEntity != null) {
            presenter.bindPage(pageEntity);
        }

        if (annotationView != null && pageEntity != null) {
            annotationView.setPageSize(pageEntity.getWidth(), pageEntity.getHeight());
        }

        // The context is set even when there is no page. attachView comes before loadMedia so that
        // callbacks from loading have a view to reach.
        presenter.setContext(context);
        if (pageEntity != null) {
            presenter.attachView(this);
            presenter.loadMedia();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // The view is detached before the bus registration is dropped, and the reference is
            // then cleared so the next attach builds a fresh presenter.
            presenter.detachView();
            presenter.unregisterBus();
            presenter = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In laser-pointer mode the annotation view is bypassed and the base view handles the
        // event.
        if (mode == AnnotationType.LaserPointer) {
            return super.onTouchEvent(event);
        }
        boolean result = false;
        if (annotationView != null) {
            result = annotationView.dispatchTouch(event);
            // The annotation view gets the event first. If it handled the event while a touch is
            // in progress, the event stops here.
            if (isLocked() && result) {
                return true;
            }
        }

        // While a touch is in progress the event is consumed even if the annotation view did not
        // handle it, so the base view never sees it.
        if (isLocked()) {
            AnnotationManager.getInstance();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pageEntity != null) {
            pageEntity.getRotate();
        }
        // The action layer fills the container in local coordinates. For example, left=100 and
        // right=1180 give it a width of 1080 starting at x=0.
        actionLayer.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public final void onShow() {
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    @Override
    public final void onHide() {
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    @Override
    public final void onPageScrolled(int progress, int max) {
        if (actionLayer != null) {
            actionLayer.setProgress(progress, max);
        }
    }

    @Override
    public final void onTextUpdated(final String url) {
        annotationView.loadBackground(url);
    }

    @Override
    public final void showEmptyPage() {
        Log.i(logTag, "width==" + pageEntity.getWidth() + " ,height==" + pageEntity.getHeight());
        // Sizes of zero or less fall back to 1024. A page with width 0 and height 768 gets a white
        // 1024x768 bitmap as its background.
        int width = (int) pageEntity.getWidth() > 0 ? (int) pageEntity.getWidth() : 1024;
        int height = (int) pageEntity.getHeight() > 0 ? (int) pageEntity.getHeight() : 1024;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        annotationView.addBackgroundBitmap(bmp);
    }

    @Override
    public final void addAnnotations(List<ResourceElement> elements) {
        // Forwards each element to addSvg by id, tag type and tag, the same as loadAnnotations.
        for (ResourceElement element : elements) {
            annotationView.addSvg(
                    element.getItemId(),
                    element.getSvgTagType(),
                    element.getSvgTag());
        }
    }

    @Override
    public final void loadAnnotations(List<ResourceElement> elements) {
        for (ResourceElement element : elements) {
            annotationView.addSvg(
                    element.getItemId(),
                    element.getSvgTagType(),
                    element.getSvgTag());
        }
    }

    @Override
    public final void updateAnnotations(List<ResourceElement> elements) {
        // Each element is replaced by deleting its id and then adding it again with the new tag.
        for (ResourceElement element : elements) {
            annotationView.deleteSvg(element.getItemId());
            annotationView.addSvg(
                    element.getItemId(),
                    element.getSvgTagType(),
                    element.getSvgTag());
        }
    }

    @Override
    public final void removeAnnotations(List<ResourceElement> elements) {
        for (ResourceElement element : elements) {
            annotationView.deleteSvg(element.getItemId());
        }
    }

    @Override
    public final void mapAnnotationId(String oldId, String newId) {
        Log.i(logTag, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        annotationView.replaceSvgId(oldId, newId);
    }

    @Override
    public final void showImage(String url, int rotation, boolean isGif, boolean forceBmp) {
        annotationView.showBackground(url, rotation, isGif, forceBmp);
    }

    @Override
    public final boolean isLocked() {
        // The page counts as locked only while the annotation view reports a touch in progress.
        AnnotationManager.getInstance();
        return annotationView.isTouchInProgress();
    }

    @Override
    public final boolean isEditable() {
        // Editing follows background loading: it is false until the annotation view reports that a
        // background is loaded.
        return annotationView.isBackgroundLoaded();
    }

    @Override
    public final void setPageControl(PageControl pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    @Override
    protected final void mapPointToPage(float[] point, boolean isTouch)  {
        // Converts the point in place through the annotation view's mapping.
        annotationView.mapPoints(point, false);
    }

    @Override
    public final void onPageReady() {
        annotationView.invalidateDisplay(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button hides after a click even if there is no presenter to play.
        if (id == R.id.btn_play) {
            if (presenter != null) {
                presenter.play();
            }
            playButton.setVisibility(View.GONE);

        }
    }

    @Override
    public final void setPlayButtonVisible(boolean visible) {
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void removeAnnotation(String guid) {
        if (annotationView != null) {
            annotationView.removeElement(guid);
        }
    }

    @Override
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and its state is CONNECTED. A null
        // network info means false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        NetworkInfo.State state = networkInfo.getState();
        if (state == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    @Override
    public final void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(logTag, "showPositionComments() called with: " + "positionComments = {}", positionComments);
        annotationView.setPositionComments(positionComments);
    }

    @Override
    protected final void onLongPressed(MotionEvent e) {
        AnnotationManager.getInstance();

        // A long press is handled only when the annotation view exists and touch is enabled.
        if (annotationView != null && touchEnabled) {
            float[] location = {e.getX(), e.getY()};
            // The touch point is mapped in place from view coordinates to page coordinates before
            // the bounds test.
            annotationView.mapPoints(location, false);
            long width = pageEntity.getWidth();
            long height = pageEntity.getHeight();

            // A rotation of 90 or 270 swaps the bounds, so an 800x600 page rotated 90 is tested
            // against 600x800.
            if (pageEntity.getRotate() % 180 != 0) {
                width = pageEntity.getHeight();
                height = pageEntity.getWidth();
            }

            // The test is strict, so presses on or outside an edge show no comment.
            if (location[0] > 0 && location[0] < width && location[1] > 0
                    && location[1] < height) {
                // keep the comment at least edgeMargin dp away from the page borders
                if (location[0] < ToolFactory.dpToPx(context, edgeMargin)) {
                    location[0] = ToolFactory.dpToPx(context, edgeMargin);
                }
                if (location[1] < ToolFactory.dpToPx(context, edgeMargin)) {
                    location[1] = ToolFactory.dpToPx(context, edgeMargin);
                }
                // With m = dpToPx(context, edgeMargin), if m returns 40 then x=590 on a width of
                // 600 leaves 10 < 40, so x becomes 560. The bottom edge is handled the same way.
                if (width - location[0] < ToolFactory.dpToPx(context, edgeMargin)) {
                    location[0] = width - ToolFactory.dpToPx(context, edgeMargin);
                }
                if (height - location[1] < ToolFactory.dpToPx(context, edgeMargin)) {
                    location[1] = height - ToolFactory.dpToPx(context, edgeMargin);
                }
                annotationView.showCommentAt(location[0], location[1]);
            }
        }
    }
}
