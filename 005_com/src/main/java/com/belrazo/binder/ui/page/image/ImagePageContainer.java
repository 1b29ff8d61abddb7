/*
 * A page view that shows one image page: it hosts an AnnotationView, an ActionLayer progress
 * overlay and a play button, and forwards editing, signing, element and comment operations to the
 * annotation view. When attached, it reads the page from the view tag, initializes a presenter,
 * gives the annotation view the page size and then asks the presenter for the background. When
 * detached, it destroys and drops the presenter, so the next attach builds a fresh one. The
 * presenter is also the annotation view's model callback, and it calls back through the
 * ImagePageView methods to show backgrounds, elements, progress, errors and position comments.
 * Touch handling and editing state depend on the shared sign stage kept by AnnotationDataMgr.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

public class ImagePageContainer extends PageContainer implements ImagePageView, View.OnClickListener {
    private static final String TAG = ImagePageContainer.class.getSimpleName();

    protected AnnotationView mAnnotationView;
    private ActionLayer actionLayer;
    /**
     * Created in initViews, set to null on detach and rebuilt on the next attach; methods that can
     * run after detach null-check it.
     */
    private ImagePagePresenter presenter;
    private ImageButton playButton;
    private Context context;
    /**
     * Gates comment creation in onLongPressed; toggled through setPositionCommentEnable.
     */
    private boolean positionCommentEnabled = true;
    private int itemLimit = 20;

    /**
     * Returns true here, so onAttachedToWindow always requests a background and the four-argument
     * showBackground always forwards.
     */
    public boolean isShowBackground() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    /**
     * Looks views up by id, so the layout must already hold top, annotation_view and btn_play;
     * without btn_play the setOnClickListener call would throw.
     */
    private void initViews(Context context) {
        // setForceDarkAllowed exists from API 29; turning it off keeps the system dark theme from
        // recoloring page content.
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }

        this.context = context;
        actionLayer = ((View) this).findViewById(R.id.top);
        mAnnotationView = ((View) this).findViewById(R.id.annotation_view);
        playButton = ((View) this).findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        presenter = new ImagePagePresenterImpl();
        // The annotation view reports its model changes to the presenter through this callback.
        mAnnotationView.setModelCallback(presenter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // retrieve properties
        Object tag = ((View) this).getTag();
        // A page tag is used directly, a file tag supplies its first page, and any other tag
        // leaves mPage unchanged.
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }

        // After a detach the presenter is null; rebuilding it and rewiring the callback keeps the
        // annotation view from calling the cleaned-up instance.
        if (presenter == null) {
            presenter = new ImagePagePresenterImpl();
            mAnnotationView.setModelCallback(presenter);
        }

        if (mPage != null) {
            presenter.initialize(mPage);
        }


        // The annotation view gets the page size before the presenter's onViewCreate and any
        // background request.
        if (mAnnotationView != null && mPage != null) {
            mAnnotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
        }
        // The context must be set before onViewCreate, because the presenter may start work there.
        presenter.setContext(context);
        presenter.onViewCreate(this);
        if (isShowBackground()) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the view binding first, then releases resources, then drops the reference so
        // the attach path and the null checks elsewhere see no presenter.
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Laser-pointer touches bypass the annotation view entirely.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            return super.onTouchEvent(event);
        }
        // The annotation view gets the first chance at the touch; if it consumes it while editing,
        // nothing else sees it.
        boolean handled = false;
        if (mAnnotationView != null) {
            handled = mAnnotationView.handleTouchEvent(event);

            if (isEditing() && handled) {
                return true;
            }
        }

        // not editing or not handled
        if (isEditing() && AnnotationDataMgr.getInstance().getSignStage() == 0) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // lay out the action layer over the whole container
        actionLayer.layout(0, 0, r - l, b - t);
    }

    @Override
    public void showProgress() {
        if (actionLayer != null)
            actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null)
            actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int progress, int total) {
        if (actionLayer != null)
            actionLayer.setProgress(progress, total);
    }

    @Override
    public void showBackground(String filePath) {
        mAnnotationView.showBackground(filePath);
    }

    @Override
    public void showWhiteBoardBackground() {
        Log.i(TAG, "width==" + mPage.getWidth() + " ,height==" + mPage.getHeight());
        // Sizes are cast to int before the check, so a width of 0 and a height of 768 give a
        // 1024x768 white bitmap.
        int width = (int) mPage.getWidth() > 0 ? (int) mPage.getWidth() : 1024;
        int height = (int) mPage.getHeight() > 0 ? (int) mPage.getHeight() : 1024;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        mAnnotationView.showBackground(bitmap);
    }

    @Override
    public void showElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            // signature elements also pass their signed state
            if (element.getType() == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX) {
                mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag(), element.toSignatureElement().isSigned());
            } else {
                mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
            }
        }
    }

    /**
     * Unlike showElements, this passes no signed state for any element type.
     */
    @Override
    public void addElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void updateElements(List<BinderPageElement> elements) {
        // Replaces each element by deleting it and adding it again under the same id.
        for (BinderPageElement element : elements) {
            mAnnotationView.deleteSvg(element.getId());
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements) {
        for (EntityBase element : elements) {
            mAnnotationView.deleteSvg(element.getId());
        }
    }

    @Override
    public void idMap(String oldId, String newId) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        mAnnotationView.idMap(oldId, newId);
    }

    @Override
    public void showBackground(String filePath, int width, boolean fitWidth, boolean isAnnotatable) {
        if (isShowBackground()) {
            mAnnotationView.showBackground(filePath, width, fitWidth, isAnnotatable);
        }
    }

    @Override
    public boolean isEditing() {
        // In stage 0, edit mode alone counts as editing; in other stages an element must also be
        // selected.
        if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
            return mAnnotationView.isEditMode();
        } else {
            return mAnnotationView.isEditMode() && mAnnotationView.isElementSelected();
        }
    }

    @Override
    public boolean isScaled() {
        return mAnnotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return mAnnotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        // Enters edit mode with no shape tool chosen.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
        // reload the background so it is available while editing
        if (presenter != null) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    public void doneEdit(boolean clearAnnotation) {
        // The annotation view stops before the superclass ends the edit, which is the reverse of
        // the start methods, where the superclass goes first.
        mAnnotationView.stopAnnotation(clearAnnotation);
        super.doneEdit(clearAnnotation);
    }

    @Override
    public void startAssignFields() {
        super.startAssignFields();
        // Assigning fields and signing both use the Sign tool.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        // The drawing is finished in the annotation view before the superclass closes the
        // assign-fields step.
        mAnnotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean clearAnnotation) {
        super.startSign(clearAnnotation);
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        mAnnotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();
        mAnnotationView.invalidate();
    }

    @Override
    public void addSignField(int fieldIndex, float normalizedX, float normalizedY, float normalizedW, float normalizedH) {
        mAnnotationView.addSignField(fieldIndex, normalizedX, normalizedY, normalizedW, normalizedH);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle toolType) {
        super.setAnnotationTool(toolType);
        // The laser pointer is not passed to the annotation view, which keeps its previous tool;
        // onTouchEvent routes laser touches around it in the same way.
        if (toolType != ShapeDrawStyle.LaserPointer) {
            mAnnotationView.setShapeDrawTool(toolType);
        }
    }

    @Override
    public void setStrokeWidth(float w) {
        mAnnotationView.setStrokeWidth(w);
    }

    @Override
    public void setColor(int color) {
        mAnnotationView.setColor(color);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        // The superclass keeps the control used by the error, comment and signee methods, so this
        // must be called before those.
        super.setPageControl(pageControl);
        mAnnotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        mAnnotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        mAnnotationView.doneEditText();
    }

    @Override
    public void addImage(String uri) {
        mAnnotationView.addImage(uri);
    }

    @Override
    public void onSignatureSaved(String path) {
        mAnnotationView.onSignatureSaved(path);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        mAnnotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        mAnnotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        mAnnotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        mAnnotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        mAnnotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        mAnnotationView.doneSelectedElement(callback);
    }

    @Override
    public void showOriginalImage() {
        if (presenter != null) {
            // Passes false for reDownload; after detach there is no presenter and nothing happens.
            presenter.downloadOriginalPath(false);
        }
    }

    @Override
    protected void mapPoint(float[] points, boolean isAbsValue) {
        mAnnotationView.mapPoint(points, isAbsValue);
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        mAnnotationView.setPrimary(isPrimary);
    }

    @Override
    public void onClick(View v) {
        // The play button loads the original image and hides itself; showPlayButton can show it
        // again.
        if (v.getId() == R.id.btn_play) {
            //show original image
            showOriginalImage();
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlayButton(boolean show) {
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void loadResourceForElement(String id) {
        if (mAnnotationView != null) {
            mAnnotationView.loadResourceForElement(id);
        }
    }

    @Override
    public void showNetworkError() {
        mPageControl.showNetworkError();
    }

    @Override
    public void showGenericError() {
        mPageControl.showGenericError();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) return false;
        return info.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        mAnnotationView.showPositionComments(positionComments);
    }

    @Override
    public String getCurrentElementId() {
        // Falls back to the superclass id when there is no annotation view.
        if (mAnnotationView != null) {
            return mAnnotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }


    @Override
    public void selectElementById(String uid) {
        if (mAnnotationView != null) {
            mAnnotationView.selectElementById(uid);
        }
    }

    @Override
    public void resetSuppMatrix() {
        if (mAnnotationView != null) {
            mAnnotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (mAnnotationView != null) {
            mAnnotationView.invalidateSvgLayer();
        }
    }

    @Override
    protected void onLongPressed(MotionEvent e) {
        // Position comments can be created only in sign stage 0.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0) return;
        if (mAnnotationView != null && positionCommentEnabled) {
            float[] points = new float[2];
            points[0] = e.getX();
            points[1] = e.getY();
            // Converts the view-space touch to page coordinates in place, so it can be compared
            // with the page size.
            mAnnotationView.mapPoint(points, false);

            long width = mPage.getWidth();
            long height = mPage.getHeight();
            // Rotations of 90 or 270 swap the bounds; a 800x600 page rotated 90 gives bounds
            // 600x800, so a point at (700, 100) is rejected.
            if (mPage.getRotation() % 180 != 0) {
                width = mPage.getHeight();
                height = mPage.getWidth();
            }
            // The bounds are strict, so points exactly on a page edge create no comment.
            if (points[0] > 0 && points[0] < width && points[1] > 0 && points[1] < height) {//inside page
                // Shows the pending marker locally, then reports the same page coordinates to the
                // page control.
                mAnnotationView.showCreatePositionComment(points[0], points[1]);
                mPageControl.addPositionComment(points[0], points[1]);
            }
        }
    }

    @Override
    public void hiddenNewPositionCommets() {
        if (mAnnotationView != null)
            mAnnotationView.showCreatePositionComment(-1, -1);
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener positionCommentDragListener) {
        if (mAnnotationView != null) {
            mAnnotationView.setPositionCommentDragListener(positionCommentDragListener);
        }
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        mPageControl.checkSigneeHasElement(element);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a page with an original image becomes visible, that image is fetched without a tap
        // on the play button.
        if (mPage != null && mPage.hasOriginalImage() && isVisibleToUser) {
            showOriginalImage();
        }
    }
}
