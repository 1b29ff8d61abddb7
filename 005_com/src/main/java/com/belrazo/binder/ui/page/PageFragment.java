/*
 * Hosts one binder page or file in a pager-style fragment and hands almost all work to a
 * PageContainer view chosen by page type. newInstance packs only the entity's id and objectId into
 * a parcelable value object, and onCreate rebuilds a bare BinderFile or BinderPage from it, so the
 * entity survives fragment recreation. onCreateView then asks the container factory for the right
 * container, tags it with the entity and adds it full-size to a RelativeLayout root. Lifecycle
 * callbacks and editing, annotation, signing and laser commands are forwarded to that container;
 * the lifecycle forwards and some commands skip the call when no container exists.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;

public class PageFragment extends Fragment {
    /**
     * Argument keys shared by newInstance, onCreate and getPagePosition; the position is stored as
     * an int, the entity as a CoreFileVO or CorePageVO parcelable.
     */
    public static final String ARGS_KEY_POSITION = "position";
    public static final String ARGS_KEY_ENTITY = "entity";
    private static final String logTag = PageFragment.class.getSimpleName();
    /**
     * Rebuilt in onCreate with only id and objectId; stays null if the arguments held neither
     * value object type.
     */
    private EntityBase page;

    /**
     * Files are checked before pages, and any other EntityBase subtype puts no entity in the
     * bundle, so onCreate later leaves page null; the position is stored in every case.
     */
    public static PageFragment newInstance(EntityBase page, int position) {
        PageFragment ret = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_KEY_POSITION, position);
        if (page instanceof BinderFile) {
            CoreFileVO pageVO = new CoreFileVO();
            pageVO.setId(page.getId());
            pageVO.setObjectId(page.getObjectId());
            bundle.putParcelable(ARGS_KEY_ENTITY, pageVO);
        } else if (page instanceof BinderPage) {
            CorePageVO pageVO = new CorePageVO();
            pageVO.setId(page.getId());
            pageVO.setObjectId(page.getObjectId());
            bundle.putParcelable(ARGS_KEY_ENTITY, pageVO);
        }
        ret.setArguments(bundle);
        return ret;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mirrors newInstance: the value object's class decides whether a file or a page entity is
        // recreated.
        Parcelable parcelable = getArguments().getParcelable(ARGS_KEY_ENTITY);
        if (parcelable instanceof CoreFileVO) {
            page = new BinderFile();
            page.setId(((CoreFileVO) parcelable).getId());
            page.setObjectId(((CoreFileVO) parcelable).getObjectId());
        } else if (parcelable instanceof CorePageVO) {
            page = new BinderPage();
            page.setId(((CorePageVO) parcelable).getId());
            page.setObjectId(((CorePageVO) parcelable).getObjectId());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the container built there receives the
        // saved state here; it is null only when the factory returned none.
        if (pageContainer != null) {
            pageContainer.onCreate(savedInstanceState);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageContainer != null) {
            pageContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageContainer != null) {
            pageContainer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pageContainer != null) {
            pageContainer.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh container is built on every view creation; see createRootView.
        return createRootView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(logTag, "onDestroyView");
    }

    /**
     * Returns false regardless of the coordinates.
     */
    public boolean isInCenter(int x, int y) {
        return false;
    }

    public boolean isEditing() {
        if (pageContainer != null) {
            return pageContainer.isEditing();
        }
        return false;
    }

    public boolean isScaled() {
        if (pageContainer != null) {
            return pageContainer.isScaled();
        }
        return false;
    }

    public EntityBase getPage() {
        return page;
    }

    public int getPagePosition() {
        // Returns -1 both when the fragment has no arguments and when the position key is absent.
        if (getArguments() == null) {
            return -1;
        } else {
            return getArguments().getInt(ARGS_KEY_POSITION, -1);
        }
    }

    public void onLaserSelected() {
    }

    public void onLaserDeselected() {

    }

    public void doneButtonPressed() {

    }

    /**
     * Current container built by createRootView; null before the first onCreateView or when the
     * factory gave no container for the page type.
     */
    private PageContainer pageContainer;
    /**
     * Kept so that a control set before the view exists is still handed to the container created
     * later.
     */
    private IPageControl pageControl;

    private View createRootView() {
        RelativeLayout root = new RelativeLayout(getContext());
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
        root.setLayoutParams(params);
        // Type 1 is the fallback used when page is null, another EntityBase type, or a file
        // without a first page.
        int pageType = 1;
        if (page instanceof BinderPage) {
            Log.i(logTag, "createRootView(), it is a page.");
            pageType = ((BinderPage) page).getType();
        } else if (page instanceof BinderFile) {
            Log.i(logTag, "createRootView(), it is a file.");
            // A file is shown with the container kind of its first page.
            BinderPage p = ((BinderFile) page).getFirstPage();
            if (p != null) {
                pageType = p.getType();
            }
        }
        Log.i(logTag, "createRootView(), page type = " + pageType);
        // The previous container gets its onDestroy before it is dropped for the new one when the
        // view is recreated.
        if (pageContainer != null) {
            pageContainer.onDestroy();
        }
        pageContainer = getPageContainer(pageType);
        if (pageContainer == null) {
            Log.e(logTag, "createRootView mPageContainer is null!");
        } else {
            // The tag carries the entity to the container; UnknownPageContainer reads it when
            // attached to show the file name and size.
            pageContainer.setPageControl(pageControl);
            pageContainer.setTag(page);

            int width = RelativeLayout.LayoutParams.MATCH_PARENT;
            int height = RelativeLayout.LayoutParams.MATCH_PARENT;
            root.addView(pageContainer, width, height);
        }
        return root;
    }

    /**
     * Subclasses may override this to supply their own container; the default delegates to the
     * factory held by PageContainerProvider, and createRootView handles a null result by logging
     * and leaving the root empty.
     */
    protected PageContainer getPageContainer(int pageType) {
        return PageContainerProvider.getPageContainerFactory().create(getContext(), pageType);
    }

    /**
     * 开始标注
     */
    public void startEdit() {
        // This and the command methods below that call the container directly are meant for use
        // after onCreateView has built one.
        pageContainer.startEdit();
    }

    /**
     * 停止标注
     */
    public void doneEdit(boolean save) {
        pageContainer.doneEdit(save);
    }

    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        ShapeDrawStyle oldStyle = pageContainer.getAnnotationTool();
        if (oldStyle != shapeDrawStyle) {
            // if the shape tool don't changed, don't invoke callback.
            pageContainer.setAnnotationTool(shapeDrawStyle);
        }
        // For Text and AudioBubble the text defaults are reset on every call, even when the tool
        // did not change: black font, no outline, font size 50.
        if (shapeDrawStyle == ShapeDrawStyle.Text || shapeDrawStyle == ShapeDrawStyle.AudioBubble) {
            TextTagData textTagData = new TextTagData();
            textTagData.mFontColor = Color.BLACK;
            textTagData.mOutlineColor = null;
            textTagData.mFontSize = 50;
            setTextTagData(textTagData);
        }
    }

    public void setStrokeWidth(float width) {
        pageContainer.setStrokeWidth(width);
    }

    public void setColor(int color) {
        pageContainer.setColor(color);
    }

    public void setPageControl(IPageControl pageControl) {
        Log.w(logTag, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        // Forwarded at once if a container already exists; otherwise createRootView passes the
        // stored value on later.
        if (pageContainer != null) {
            pageContainer.setPageControl(pageControl);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        pageContainer.setTextTagData(textTagData);
    }

    public void doneEditText() {
        pageContainer.doneEditText();
    }

    public void addImage(String path) {
        pageContainer.addImage(path);
    }

    public void onSignatureSaved(String url) {
        pageContainer.onSignatureSaved(url);
    }

    public void onAudioBubbleSaved(BubbleTagData textTagData) {
        pageContainer.onAudioBubbleSaved(textTagData);
    }

    public void getLocationOnScreen(int[] location) {
        pageContainer.getLocationOnScreen(location);
    }

    public void bringSelectedElementToFront() {
        pageContainer.bringSelectedElementToFront();
    }

    public void editSelectedElement() {
        pageContainer.editSelectedElement();
    }

    public void deleteSelectedElement() {
        pageContainer.deleteSelectedElement();
    }

    public void doneSelectedElement() {
        pageContainer.doneSelectedElement();
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        pageContainer.doneSelectedElement(callback);
    }

    public boolean isElementSelected() {
        // Returns false when no container exists, rather than calling into it.
        return pageContainer != null && pageContainer.isElementSelected();
    }

    public void selectElementById(String elementId) {
        pageContainer.selectElementById(elementId);
    }

    public String getCurrentElementId() {
        return pageContainer.getCurrentElementId();
    }

    public void resetSuppMatrix() {
        pageContainer.resetSuppMatrix();
    }

    public void invalidateSvgLayer() {
        pageContainer.invalidateSvgLayer();
    }

    public void startAssignFields() {
        pageContainer.startAssignFields();
    }

    public void doneAssignFields() {
        pageContainer.doneAssignFields();
    }

    public void addSignField(int action, float x, float y, float w, float h) {
        pageContainer.addSignField(action, x, y, w, h);
    }

    public void startSign(boolean isInitial) {
        pageContainer.startSign(isInitial);
    }

    public void doneSign() {
        pageContainer.doneSign();
    }

    public void donePreviewBeforeSign() {
        pageContainer.doneBeforeSign();
    }

    public ShapeDrawStyle getCurrentAnnotationTool() {
        return pageContainer.getAnnotationTool();
    }

    public void setPositionCommentEnable(boolean enable) {
        if (pageContainer != null) {
            pageContainer.setPositionCommentEnable(enable);
        }
    }

    public void notifyFileUpdated(BinderFile file) {
        if (pageContainer != null) {
            pageContainer.notifyFileUpdated(file);
        }
    }

    public void onVideoStatusUpdate(BinderPage page, int cmd, long time) {
        if (pageContainer != null) {
            pageContainer.onVideoStatusUpdate(page, cmd, time);
        }
    }

    public PageContainer getPageContainer() {
        return pageContainer;
    }

    public boolean isWebPage() {
        // The page kind is decided by the container class the factory chose, not by the entity;
        // both checks return false when no container exists.
        return pageContainer instanceof WebPageContainer;
    }

    public boolean isLocationPage() {
        return pageContainer instanceof AbsLocationPageContainer;
    }

    public void showOriginalImage() {
        if (pageContainer != null) {
            pageContainer.showOriginalImage();
        }
    }

    public void setPrimary(boolean primary) {
        if (pageContainer != null) {
            pageContainer.setPrimary(primary);
        }
    }

    public void dimBackground(boolean dim) {
        // Half transparency when dimmed, full opacity otherwise.
        pageContainer.setAlpha(dim ? 0.5f : 1);
    }

    /**
     * Coordinates are passed unchanged to the container's server laser display, and the call is
     * ignored when no container exists.
     */
    public void moveLaserPointerTo(long x, long y) {
        if (pageContainer != null) {
            pageContainer.showLaserPointFromServer(x, y);
        }
    }

    public void clearLaserPointer() {
        if (pageContainer != null){
            pageContainer.clearLaserPointFromServer();
        }
    }
}
