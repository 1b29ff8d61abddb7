/*
 * Shows the pages of a meeting share in a MeetBinderPager backed by a MeetPagerAdapter, and serves
 * as the pager's IPageControl. Annotation, undo/redo, signature, audio bubble and laser pointer
 * callbacks go to an OnSharingViewEventListener when one is set, and several other IPageControl
 * methods are empty or return fixed values. The object id, sharing page id and file-share flag
 * come from setters or from the saved bundle, and onCreateView reads them. The presenter flag
 * decides whether the user may switch pages. Laser, video, delete and done-edit requests go to the
 * pager's primary PageFragment, and file-share instances register with the session's file
 * presenting provider in onCreate and unregister in onDestroyView.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.util.CoreDeviceUtil;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.control.PDFDropDownCallback;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

public class SharingPageFragment extends Fragment implements IPageControl {
    private static final String TAG = SharingPageFragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * fragment keeps its object, page and file-share mode.
     */
    public static final String ARGS_OBJECT_ID = "objectId";
    public static final String ARGS_PAGE_ID = "pageId";
    public static final String ARGS_IS_FILE_SHARE = "is_file_share";
    protected View mRootView;
    protected MeetBinderPager mPager;
    protected CorePagerVO mPagerVO;
    protected MeetPagerAdapter mPagerAdapter;
    protected String mObjectId;
    protected String mSharingPageId;
    private OnSharingViewEventListener sharingViewListener;
    private boolean isFileShare;
    /**
     * Starts false, so page swiping stays disabled until setPresenter(true) is called.
     */
    private boolean isPresenter = false;

    /**
     * Must be called before onCreateView, which copies mObjectId into the pager's BinderObject; a
     * later call does not reach the pager.
     */
    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    public void setSharingPageId(String pageId) {
        this.mSharingPageId = pageId;
    }

    public void setIsFileShare(boolean isFileShare) {
        this.isFileShare = isFileShare;
    }

    public void setOnSharingUIEventListener(OnSharingViewEventListener listener) {
        this.sharingViewListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // A non-null bundle means recreation, and the saved values replace whatever the setters
        // stored. On a first creation the setter values stand.
        if (savedInstance != null) {
            this.mObjectId = savedInstance.getString(ARGS_OBJECT_ID);
            this.mSharingPageId = savedInstance.getString(ARGS_PAGE_ID);
            this.isFileShare = savedInstance.getBoolean(ARGS_IS_FILE_SHARE);
        }
        // Only file-share fragments register with the provider, and only while a session provider
        // exists; onDestroyView unregisters under the same condition.
        if(isFileShare && getFilePresentingProvider() != null){
            getFilePresentingProvider().onSharingFragmentCreated(this);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(getLayoutId(), container, false);
        // The layout from getLayoutId must contain a MeetBinderPager with id pager, or this cast
        // or the next call fails.
        this.mPager = (MeetBinderPager) this.mRootView.findViewById(R.id.pager);
        // Uses the presenter flag as it stands at view creation; later changes reach the pager
        // through setPresenter.
        this.mPager.setPageSwitchEnabled(isPresenter);
        // Android's ViewPager treats a limit below 1 as its default of 1, so neighbouring pages
        // may still be kept.
        this.mPager.setOffscreenPageLimit(0);
        // The child fragment manager is used so the page fragments are nested in, and destroyed
        // with, this fragment.
        this.mPagerAdapter = new MeetPagerAdapter(this.getChildFragmentManager(), this);
        this.mPagerVO = new CorePagerVO();
        // A bare BinderObject carrying only the object id is placed in the pager VO, which is
        // attached as the pager's tag.
        BinderObject binder = new BinderObject();
        binder.setObjectId(this.mObjectId);
        this.mPagerVO.setBinder(binder);
        this.mPager.setTag(this.mPagerVO);
        this.mPager.setAdapter(this.mPagerAdapter);
        this.mPager.setOnCorePagerListener(new CorePagerView.OnCorePagerListener() {
            @Override
            public void sortFiles(List<EntityBase> entityBases) {
                // The shared pages keep the order the meet gives them.
            }

            @Override
            public void notifyPageSelected(int position) {
            }

            @Override
            public void notifyPagerEmpty() {
                // An empty pager is only logged and the view is left as it is.
                Log.w(TAG, "notifyPagerEmpty");
            }

            @Override
            public boolean showFileDeleteDialog() {
                return false;
            }

            @Override
            public void notifyFileUpdated(BinderFile binderFile) {
            }
        });
        this.mPager.setOnPageContainerListener(new BinderPager.OnPageContainerListener() {
            @Override
            public void onSingleTapConfirmed(MotionEvent motionEvent) {

            }

            @Override
            public void onLongTapConfirmed(MotionEvent motionEvent) {
            }

            @Override
            public void onPlayVideo(String videoPath, String title) {
                CoreDeviceUtil.playVideo(getActivity(), Uri.parse(videoPath), title, false);
            }

            @Override
            public void onPlayAudio(String audioPath) {
                CoreDeviceUtil.playAudio(getActivity(), Uri.parse(audioPath));
            }
        });
        this.mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Assumes every adapter entry is a BinderPage. The selected page is reported to
                // the listener only while one is set.
                BinderPage page = (BinderPage) mPagerAdapter.getPage(position);
                if (sharingViewListener != null) {
                    sharingViewListener.onPageSelected(page);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return this.mRootView;
    }

    /**
     * Safe to call before or after onCreateView: the flag is stored for view creation and, if the
     * pager already exists, applied at once.
     */
    public void setPresenter(boolean isPresenter) {
        if(mPager != null){
            mPager.setPageSwitchEnabled(isPresenter);
        }
        this.isPresenter = isPresenter;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_OBJECT_ID, this.mObjectId);
        outState.putString(ARGS_PAGE_ID, this.mSharingPageId);
        outState.putBoolean(ARGS_IS_FILE_SHARE, isFileShare);
    }

    @Override
    public void onDestroyView() {
        // Views are cleared and the listener dropped before super.onDestroyView, so callbacks
        // arriving during teardown reach no listener. Unregistering from the provider comes last.
        clearViewHierarchy(mRootView);
        clearSharingViewListener();
        super.onDestroyView();
        if (isFileShare && getFilePresentingProvider() != null) {
            getFilePresentingProvider().onSharingFragmentDestroyed(this);
        }
    }

    private void clearSharingViewListener() {
        if (sharingViewListener != null) {
            sharingViewListener = null;
        }
    }

    /**
     * Walks the tree depth first, detaching background drawable callbacks and clearing ImageView
     * drawables so drawables no longer point at views. AdapterView is skipped because its
     * removeAllViews throws UnsupportedOperationException.
     */
    private void clearViewHierarchy(View rootView) {
        if (rootView != null) {
            if (rootView.getBackground() != null) {
                rootView.getBackground().setCallback(null);
            }
            if (rootView instanceof ImageView) {
                ((ImageView) rootView).setImageDrawable(null);
            }
            boolean isAdapterView = rootView instanceof AdapterView;
            if (rootView instanceof ViewGroup && !isAdapterView) {
                // Children are cleared while still attached, and each group is emptied only after
                // the loop, so the index stays valid during iteration.
                for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    clearViewHierarchy(((ViewGroup) rootView).getChildAt(i));
                }
                ((ViewGroup) rootView).removeAllViews();
            }
        }
    }


    /**
     * Subclasses may supply another layout, as long as it keeps the pager view with id pager.
     */
    protected int getLayoutId() {
        return R.layout.fragment_filesharing_view;
    }

    /**
     * Returns null before onCreateView creates the adapter. Otherwise the adapter's primary item
     * is cast to PageFragment.
     */
    public PageFragment getPrimaryFragment() {
        if (mPagerAdapter == null) {
            return null;
        }
        return (PageFragment) mPagerAdapter.getPrimaryItem();
    }

    /**
     * Like the other forwarding IPageControl methods below, this does nothing when no listener is
     * set, for example after onDestroyView has cleared it.
     */
    @Override
    public void showSelectContextMenu(RectF rectF, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect) {
        if (sharingViewListener != null) {
            sharingViewListener.onShowSelectContextMenu(rectF, shapeDrawStyle, isMultipleSelect);
        }
    }

    @Override
    public void hideSelectContextMenu() {
        if (sharingViewListener != null) {
            sharingViewListener.onHideSelectContextMenu();
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (sharingViewListener != null) {
            sharingViewListener.onSetUndoEnabled(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (sharingViewListener != null) {
            sharingViewListener.onSetRedoEnabled(enabled);
        }
    }

    @Override
    public void pickImage() {
        if (sharingViewListener != null) {
            sharingViewListener.onPickImage();
        }
    }

    /**
     * The following IPageControl methods are empty or return fixed values, so these page requests
     * have no effect in this fragment.
     */
    @Override
    public void setShapeDrawTool(ShapeDrawStyle newStyle) {

    }

    @Override
    public void showStrokeSettingButton(Integer fillColor, float strokeWidth) {

    }

    @Override
    public void editSignature() {
        if (sharingViewListener != null) {
            sharingViewListener.onEditSignature();
        }
    }

    @Override
    public void editInitials() {

    }

    @Override
    public void createAudioBubble(BubbleTagData bubbleTagData) {
        if (sharingViewListener != null) {
            sharingViewListener.onCreateAudioBubble(bubbleTagData);
        }
    }

    @Override
    public void editAudioBubble(BubbleTagData bubbleTagData) {
        if (sharingViewListener != null) {
            sharingViewListener.onEditAudioBubble(bubbleTagData);
        }
    }

    @Override
    public void showBubblePlayIndicator(boolean isShow, RectF viewFrame) {
        if (sharingViewListener != null) {
            sharingViewListener.onShowBubblePlayIndicator(isShow, viewFrame);
        }
    }

    @Override
    public void showBubbleText(String tag, float pdfX, float pdfY, Integer color, float width, Integer bgColor, float alpha, Typeface typeFace) {

    }

    @Override
    public void showTextStyleSelectView(TextTagData data, float width, float height) {

    }

    @Override
    public void hideTextStyleSelectView() {

    }

    @Override
    public void updateSigner() {

    }

    @Override
    public void onLaserPointerMoved(String fileId, long px, long py) {
        if (sharingViewListener != null) {
            sharingViewListener.onLaserPointerMoved(fileId, px, py);
        }
    }

    @Override
    public void onLaserPointerCleared(String fileId) {
        if (sharingViewListener != null) {
            sharingViewListener.onLaserPointerCleared(fileId);
        }
    }

    @Override
    public void showActionPanel() {

    }

    @Override
    public void hideActionPanel() {

    }

    @Override
    public String getSignaturePath() {
        // Reads the signature path from the "belrazo_cfg" preferences and returns null if it is
        // unset.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        // Returns null when the preferences object is null, or when KEY_SIGNATURE_PATH was never
        // stored.
        return pref == null ? null : pref.getString("KEY_SIGNATURE_PATH", null);
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void showActionBarRightButton(boolean show) {

    }

    @Override
    public RectF adjustRectF(RectF rectF) {
        return null;
    }

    @Override
    public void showNetworkError() {

    }

    @Override
    public void showGenericError() {

    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public boolean isAllElementSigned(String entityId) {
        return false;
    }

    @Override
    public void showPositionComment(BinderPositionComment binderPositionComment) {

    }

    @Override
    public void addPositionComment(float x, float y) {

    }

    @Override
    public void onEnterPassword(BinderFile binderFile) {

    }

    /**
     * Returns 0, which as an ARGB color is fully transparent black.
     */
    @Override
    public int getBrandingColor() {
        return 0;
    }


    /**
     * Reports false, while isUsedInMeeting below reports true; page code may ask either one.
     */
    @Override
    public boolean isMeetInProgress() {
        return false;
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    /**
     * Forwards only the coordinates to the current primary page fragment; nothing happens when no
     * page fragment is shown.
     */
    public void moveLaserPointerTo(BinderPage binderPage, long px, long py) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().moveLaserPointerTo(px, py);
        }
    }

    /**
     * Passes the page, status and seek time through to the primary page fragment when one exists.
     */
    public void onVideoStatusUpdate(BinderPage binderPage, int status, long seekTime) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onVideoStatusUpdate(binderPage, status, seekTime);
        }
    }

    @Override
    public boolean isUsedInMeeting() {
        return true;
    }

    @Override
    public void selectDate(DateSelectCallback listener, String signer) {

    }

    @Override
    public void selectChoices(PDFDropDownCallback listener, String signer, String choice, String choices) {

    }

    /**
     * Lets the page code force the pager to rebuild its pages; it does nothing before the view
     * exists.
     */
    @Override
    public void notifyPageSetInvalid() {
        if (mPager != null) {
            mPager.notifyDataSetInvalid();
        }
    }

    @Override
    public boolean isAttachmentViewMode() {
        return false;
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {

    }

    @Override
    public void getSelectElement(SvgElement selectElement) {

    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    /**
     * Deletion acts on whatever element the primary page fragment has selected.
     */
    @Override
    public void deleteSelectedElement() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().deleteSelectedElement();
        }
    }

    @Override
    public void updateElements(List<BinderPageElement> elements) {

    }

    public void clearLaserPointer(BinderPage binderPage) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().clearLaserPointer();
        }
    }

    /**
     * Finishes editing on the visible page by calling doneEdit(true) on the primary page fragment.
     */
    public void doneAnnotation() {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().doneEdit(true);
        }
    }

    /**
     * Before onCreateView both the adapter and the pager are null, so the -1 from getCurrentItem
     * is never passed to getPage. mPager is assigned before mPagerAdapter in onCreateView.
     */
    public EntityBase getCurrentPage() {
        int pos = getCurrentItem();
        if (mPagerAdapter != null) {
            return mPagerAdapter.getPage(pos);
        }
        return null;
    }

    /**
     * Asks the listener for the page being shared, which can differ from the pager's current page;
     * returns null once the listener is cleared.
     */
    public BinderPage getSharingPage() {
        if (sharingViewListener != null) {
            return sharingViewListener.getSharingPage();
        }
        return null;
    }

    /**
     * Returns -1 when no pager has been created yet.
     */
    protected int getCurrentItem() {
        if (mPager != null) {
            return mPager.getCurrentItem();
        }
        return -1;
    }

    /**
     * Returns null when the session manager has no session provider, and callers check for that
     * before use.
     */
    private MxFilePresentingProvider getFilePresentingProvider() {
        if (MxSessionManager.getInstance().getSessionProvider() == null) {
            return null;
        }
        return MxSessionManager.getInstance().getSessionProvider().getFilePresentingProvider();
    }

}
