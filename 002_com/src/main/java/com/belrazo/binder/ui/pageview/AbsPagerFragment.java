package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.am.svg.SvgSignCheckboxElement;
import com.coderhour.tooltip.TooltipPopupWindow;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedTextView;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesEditFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubblesFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.TagsEditFragment;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.binder.ui.pageview.sign.SignFieldButton;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * Subclasses must supply getLayoutResId. They may override the empty hooks (onDataSetChanged,
 * notifyPagerEmpty, showGenericError, notifyFieldStateChange, the path getters) to react to pager
 * and annotation events.
 */
public abstract class AbsPagerFragment extends MXFragment implements ViewPager.OnPageChangeListener, BinderPager.OnPageContainerListener, View.OnClickListener, CorePagerView.OnCorePagerListener, IPageControl, AlertDialogFragment.OnDismissListener, View.OnDragListener {

    private static final String TAG = AbsPagerFragment.class.getSimpleName();
    protected BinderPager mPager;
    protected CorePagerAdapter mPagerAdapter;
    protected BinderObject mBinder;
    /**
     * The entity the pager was opened on, either a BinderPage or a BinderFile. onCreate builds it
     * from only an id and an object id. It stays null when there are no arguments or the unwrapped
     * entity is neither VO type.
     */
    protected EntityBase mOpenedPage;
    /**
     * Comes from the "folder" argument when present, otherwise from the parent of the opened file.
     * It can be null.
     */
    private BinderFolder openedFolder;
    private CorePagerVO pagerVo;
    private DataSetObserver dataSetObserver;
    private Toast toast;
    /**
     * Static, so all instances share this one handler for posting the delayed file-name toast.
     */
    private static Handler handler = new Handler();
    /**
     * File of the last selected page. showFileNameToast compares the newly selected page against
     * it, so it must still hold the previous file when the toast logic runs.
     */
    private BinderFile currentFile;
    private boolean editingMode;

    private Button bringToFrontButton;
    private Button editButton;
    private View bringToFrontSplit;
    private View editSplit;
    /**
     * The popup and its ImageView are built once by showBubblePlayIndicator and then reused for
     * every show and hide.
     */
    private PopupWindow playIndicatorPopup;
    private PopupWindow textStylePopup;
    private TooltipPopupWindow selectContextPopup;
    private TooltipPopupWindow bubbleTextPopup;
    /**
     * Inflated once and reused for every select menu. Its buttons are cached in the fields above
     * and wired to onClick.
     */
    private View selectContextView;
    private ImageView playIndicatorView;

    /**
     * Current screen origin of the text style popup. showTextStyleSelectView sets it, and the
     * popup's touch listener moves it as the user drags.
     */
    private int popupX;
    private int popupY;

    /**
     * Shows the current file's name only on entering a file that differs from currentFile and
     * spans several pages, i.e. a neighbour at position-1 or +1 belongs to the same file. Example:
     * pages 3-5 belong to file A and page 2 to file B. Moving from 2 to 3 finds cur=A,
     * currentFile=B, next=A, so "A" is toasted after one second.
     */
    private void showFileNameToast(final int position) {
        if (mPagerAdapter == null) {
            return;
        }
        final String name;
        BinderFile prevFile = getFile(mPagerAdapter.getPage(position - 1));
        BinderFile nextFile = getFile(mPagerAdapter.getPage(position + 1));
        BinderFile curFile = getFile(mPagerAdapter.getPage(position));
        // getFile yields null for entities that are neither pages nor files, so such neighbours
        // never match and a one-page file gets no toast.
        if (curFile != null && !curFile.equals(currentFile)) {
            if ((prevFile != null && prevFile.equals(curFile)) ||
                    (nextFile != null && nextFile.equals(curFile))) {
                name = curFile.getName();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // The toast is shown 1000 ms later and the single Toast is reused, only its text
                // changing, so rapid swipes replace the text instead of stacking toasts.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (toast == null) {
                            toast = Toast.makeText(ApplicationDelegate.getContext(), name, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                        } else {
                            toast.setText(name);
                        }
                        toast.show();
                    }
                }, 1000);
            }
        } else if (currentFile != null && currentFile.equals(curFile) && toast != null) {
            toast.cancel();
        }
    }

    /**
     * When the current element has type 100 it is cast to SvgSignCheckboxElement. The edit button
     * then reads Uncheck or Check to match its state; any other element gets the plain Edit label.
     */
    private void updateEditButtonText() {
        if (null != AnnotationDataMgr.getInstance().getCurrentElement() && AnnotationDataMgr.getInstance().getCurrentElement().getElementType() == 100) {
            if (((SvgSignCheckboxElement) AnnotationDataMgr.getInstance().getCurrentElement()).isChecked()) {
                editButton.setText(R.string.Uncheck);
            } else {
                editButton.setText(R.string.Check);
            }
        } else {
            editButton.setText(R.string.Edit);
        }
    }

    private void showFileNotSupportedAlert() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
    }

    /**
     * Returns true only for a MIME type that starts with "image/" and exactly matches an entry of
     * the supported-types resource array. Every false result also shows the not-supported alert.
     * Example: "application/pdf" fails the prefix test, and "image/webp" passes only if the array
     * lists it.
     */
    private boolean isSupportedImageType(String mimeType) {
        if (mimeType == null || !mimeType.startsWith("image/")) {
            showFileNotSupportedAlert();
            return false;
        } else {
            boolean supported = false;
            String[] types = getSupportedImageMimeTypes();

            for (String type : types) {
                if (TextUtils.equals(type, mimeType)) {
                    supported = true;
                    break;
                }
            }

            if (!supported) {
                showFileNotSupportedAlert();
            }

            return supported;
        }
    }

    private String[] getSupportedImageMimeTypes() {
        return getResources().getStringArray(R.array.supported_image_mime_types_for_annotation);
    }

    /**
     * Names are compared ignoring case and the result is kept only when pagerVo exists with sort
     * ordering 0. Otherwise it is negated. Example: "alpha" vs "Beta" is negative, so alpha comes
     * first at ordering 0 and Beta comes first at any other ordering or with no VO.
     */
    private int compareByFileName(EntityBase base, EntityBase another) {
        int result;
        String name0 = BinderFileUtil.getFileName(base);
        String name1 = BinderFileUtil.getFileName(another);
        if (TextUtils.isEmpty(name0) || TextUtils.isEmpty(name1) || (result = name0.compareToIgnoreCase(name1)) == 0) {
            //sort by update time when a file name is empty or the names are equal
            return compareByUpdatedTime(base, another);

        } else {
            if (pagerVo == null || pagerVo.getSortOrdering() != 0) {
                result = -result;
            }
            return result;
        }
    }

    /**
     * A page uses its file's updated time, a file its own, and anything else (or a page without a
     * file) counts as 0. Such items sort together at one end.
     */
    private int compareByUpdatedTime(EntityBase base, EntityBase another) {
        int result;
        long time0 = 0;
        if (base instanceof BinderPage) {
            BinderFile file = ((BinderPage) base).getFile();
            if (file != null) {
                time0 = file.getUpdatedTime();
            }
        } else if (base instanceof BinderFile) {
            time0 = ((BinderFile) base).getUpdatedTime();
        }
        long time1 = 0;
        if (another instanceof BinderPage) {
            BinderFile file = ((BinderPage) another).getFile();
            if (file != null) {
                time1 = file.getUpdatedTime();
            }
        } else if (another instanceof BinderFile) {
            time1 = ((BinderFile) another).getUpdatedTime();
        }
        // The raw result is normalised to -1, 0 or 1 and then kept for ordering 0 or flipped
        // otherwise, including when pagerVo is null. Example: times 100 and 200 give -1 at
        // ordering 0 (older first) and 1 at ordering 1.
        result = (time0 < time1) ? -1 : ((time0 == time1) ? 0 : 1);
        if (result < 0) {
            return (pagerVo != null && pagerVo.getSortOrdering() == 0) ? -1 : 1;
        } else if (result > 0) {
            return (pagerVo != null && pagerVo.getSortOrdering() == 0) ? 1 : -1;
        }
        return 0;
    }

    /**
     * Same scheme as compareByFileName but on the sort file type string. Equal or empty types fall
     * back to updated time, so files of one type are ordered by time in the chosen direction.
     */
    private int compareBySortFileType(EntityBase base, EntityBase another) {
        int result;
        String sortFileType0 = getSortFileType(base);
        String sortFileType1 = getSortFileType(another);

        if (TextUtils.isEmpty(sortFileType0) || TextUtils.isEmpty(sortFileType1) || (result = sortFileType0.compareToIgnoreCase(sortFileType1)) == 0) {
            //sort by update time, as same file type
            return compareByUpdatedTime(base, another);

        } else {
            if (pagerVo == null || pagerVo.getSortOrdering() != 0) {
                result = -result;
            }
            return result;
        }
    }

    /**
     * Sort type 0 orders by name and 2 by file type; every other value, 1 included, orders by
     * updated time. It reads pagerVo without a null check, so callers must make sure pagerVo
     * exists, as sortFiles does.
     */
    public Comparator<EntityBase> mComparator = new Comparator<EntityBase>() {
        @Override
        public int compare(EntityBase o1, EntityBase o2) {
            int sortType = pagerVo.getSortType();
            if (sortType == 0) {
                return compareByFileName(o1, o2);
            } else if (sortType == 2) {
                return compareBySortFileType(o1, o2);
            } else {
                return compareByUpdatedTime(o1, o2);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Without arguments nothing below runs, leaving pagerVo, mBinder, mOpenedPage and
        // openedFolder null.
        if (getArguments() != null) {
            pagerVo = new CorePagerVO();
            Object obj = null;
            BinderFile binderFile = null;
            // An entity saved by onSaveInstanceState wins over the argument, so a recreated
            // fragment reopens on the last viewed page instead of the one it was launched with.
            if (null != savedInstanceState)
                obj = Parcels.unwrap(savedInstanceState.getParcelable("entity"));
            if (null == obj)
                obj = Parcels.unwrap(getArguments().getParcelable("entity"));

            if (obj instanceof BinderPageVO) {
                BinderPageVO binderPageVo = (BinderPageVO) obj;

                mOpenedPage = new BinderPage();
                mOpenedPage.setId(binderPageVo.getItemId());
                mOpenedPage.setObjectId(binderPageVo.getObjectId());
                // The page built here holds only ids, so its file may be null. In that case
                // openedFolder can only come from the "folder" argument.
                binderFile = ((BinderPage) mOpenedPage).getFile();
            } else if (obj instanceof BinderFileVO) {
                BinderFileVO binderFileVo = (BinderFileVO) obj;

                mOpenedPage = new BinderFile();
                mOpenedPage.setId(binderFileVo.getItemId());
                mOpenedPage.setObjectId(binderFileVo.getObjectId());
                binderFile = (BinderFile) mOpenedPage;
            }

            // Get opened folder
            obj = Parcels.unwrap(getArguments().getParcelable("folder"));
            if (obj instanceof BinderFolderVO) {
                openedFolder = ((BinderFolderVO) obj).toBinderFolder();
            } else {
                if (binderFile != null) {
                    openedFolder = binderFile.getParent();
                }
            }
            BinderTransactionVO transactionVO = (BinderTransactionVO) Parcels.unwrap(getArguments().getParcelable("transaction"));
            BinderTransaction transaction = null;
            if (null != transactionVO) {
                transaction = transactionVO.toBinderTransaction();
            }
            Log.i(TAG, "onCreate: transaction={}", transaction);

            BinderFlowVO flowVO = (BinderFlowVO) Parcels.unwrap(getArguments().getParcelable("flow"));
            BinderFlow flow = null;
            if (null != flowVO) {
                flow = flowVO.toBinderFlow();
            }
            Log.i(TAG, "onCreate: flow={}", flow);

            BinderTodoVO todoVO = (BinderTodoVO) Parcels.unwrap(getArguments().getParcelable("todo"));
            BinderTodo todo = null;
            if (null != todoVO) {
                todo = todoVO.toBinderTodo();
            }
            Log.i(TAG, "onCreate: todo={}", todo);

            // The binder entity carries only the object id from the "binderId" argument;
            // hasWritePermission later asks it whether writing is allowed.
            mBinder = new BinderObject();
            mBinder.setObjectId(getArguments().getString("binderId"));

            // A missing "sortType" gives -1, which makes sortFiles leave the order untouched. A
            // missing "sortOrdering" gives 0, the ascending direction in the comparators.
            pagerVo.setSortType(getArguments().getInt("sortType", -1));
            pagerVo.setSortOrdering(getArguments().getInt("sortOrdering", 0));
            pagerVo.setOpenedPage(mOpenedPage);
            pagerVo.setOpenedFolder(openedFolder);
            pagerVo.setBinder(mBinder);
            pagerVo.setFlow(flow);
            pagerVo.setTodo(todo);
            pagerVo.setTransaction(transaction);
        }

        // Created regardless of arguments because onCreateView registers it with each new adapter
        // and onDestroyView unregisters it.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataSetChanged();
            }
        };
    }

    /**
     * Runs the normal selection path (toast check and currentFile update) for a position without
     * the pager having fired the event.
     */
    public void notifyPageSelected(int position){
        onPageSelected(position);
    }

    public void notifyPagerEmpty() {

    }

    @Override
    public void onDestroyView() {
        // Unregisters from the adapter of the view being destroyed. The next onCreateView creates
        // a fresh adapter and registers the observer again.
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.onDestroyView();
    }

    /**
     * Saves the visible page as a VO under "entity", the key onCreate reads first. If the current
     * item is neither a page nor a file, nothing is saved and onCreate falls back to the launch
     * argument.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mPager) {
            int currentItem = mPager.getCurrentItem();
            if (mPagerAdapter != null) {
                EntityBase page = mPagerAdapter.getPage(currentItem);

                if (page instanceof BinderPage) {
                    BinderPageVO binderPageVo = new BinderPageVO();
                    binderPageVo.copyFrom((BinderPage) page);
                    outState.putParcelable("entity", Parcels.wrap(binderPageVo));
                } else if (page instanceof BinderFile) {
                    BinderFileVO binderFileVo = new BinderFileVO();
                    binderFileVo.copyFrom((BinderFile) page);
                    outState.putParcelable("entity", Parcels.wrap(binderFileVo));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // Detaches the pager's views and this listener, then dismisses each popup that is still
        // showing and drops its reference. A popup that is not showing keeps its reference.
        if (null != mPager) {
            mPager.removeAllViews();
            mPager.removeOnPageChangeListener(this);
        }

        if (selectContextPopup != null && selectContextPopup.isShowing()) {
            selectContextPopup.dismiss();
            selectContextPopup = null;

        }
        if (textStylePopup != null && textStylePopup.isShowing()) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
        if (bubbleTextPopup != null && bubbleTextPopup.isShowing()) {
            bubbleTextPopup.dismiss();
            bubbleTextPopup = null;
        }
        if (playIndicatorPopup != null && playIndicatorPopup.isShowing()) {
            playIndicatorPopup.dismiss();
            playIndicatorPopup = null;
        }
    }

    /**
     * Returns an empty list before the adapter exists, so callers can iterate without a null
     * check.
     */
    public List<EntityBase> getPages(){
        if (mPagerAdapter == null)
            return new ArrayList<>();
        return mPagerAdapter.getPages();
    }

    /**
     * The inflated layout must contain a BinderPager with id "pager"; onCreateView casts it
     * directly.
     */
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        mRootView = inflater.inflate(getLayoutResId(), container, false);

        // The drag, core-pager and container listeners are set on the pager right after lookup, so
        // all three route back to this fragment.
        mPager = (BinderPager) mRootView.findViewById(R.id.pager);
        mPager.setOnDragListener(this);
        mPager.setOnCorePagerListener(this);
        mPager.setOnPageContainerListener(this);

        if (null != mPager) {
            mPager.addOnPageChangeListener(this);
            // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
            // kept alive.
            mPager.setOffscreenPageLimit(0);
            // pagerVo becomes the pager's tag and may be null when the fragment had no arguments.
            mPager.setTag(pagerVo);

            mPagerAdapter = new CorePagerAdapter(super.getChildFragmentManager());
            mPagerAdapter.setPageControl(this);
            // Child PageFragments restored by the fragment manager after recreation bypass the new
            // adapter's setup, so each is given this page control here.
            if (getChildFragmentManager().getFragments() != null) {
                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment instanceof PageFragment) {
                        ((PageFragment) fragment).setPageControl(this);
                    }
                }
            }
            // The observer is registered before setAdapter, so changes reported while the pager
            // first attaches also reach onDataSetChanged.
            mPagerAdapter.registerDataSetObserver(dataSetObserver);
            mPager.setAdapter(mPagerAdapter);
        } else
            throw new IllegalStateException("No pager component found!");

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Casts whatever the adapter currently holds as its primary item. Most annotation callbacks in
     * this class call methods on the result directly.
     */
    public PageFragment getPrimaryFragment() {
        return (PageFragment) mPagerAdapter.getPrimaryItem();
    }

    /**
     * When the pager is missing the item index is -1, which is what gets passed to getPage.
     */
    public EntityBase getCurrentPage() {
        int currentItem = getCurrentItem();
        return mPagerAdapter != null ? mPagerAdapter.getPage(currentItem) : null;
    }

    /****************
     *
     * Interface of View.OnClickListener
     *
     ****************/
    @Override
    public void onClick(View v) {
        // Handles the four buttons of the select context popup, each forwarding the action on the
        // selected element to the primary page fragment.
        if (v.getId() == R.id.btnBringToFront) {
            getPrimaryFragment().bringSelectedElementToFront();
        } else if (v.getId() == R.id.btnEdit) {
            getPrimaryFragment().editSelectedElement();
        } else if (v.getId() == R.id.btnDelete) {
            getPrimaryFragment().deleteSelectedElement();
        } else if (v.getId() == R.id.btnDone) {
            getPrimaryFragment().doneSelectedElement();
        }
    }

    /****************
     *
     * Interface of ViewPager.OnPageChangeListener
     * @param position
     * @param positionOffset
     * @param positionOffsetPixels
     ****************/
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Sorts the list in place. A sort type of -1 (the default when the argument is absent) or a
     * missing pagerVo leaves it unchanged. Collections.sort is stable, so items the comparator
     * ties keep their order.
     */
    public void sortFiles(List<EntityBase> files){
        // sort files
        if (pagerVo != null && pagerVo.getSortType() != -1) {
            Collections.sort(files, mComparator);
        }
    }

    /**
     * The toast check runs before currentFile is updated because it compares the new page's file
     * with the previous one.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position={}", position);
        showFileNameToast(position);
        if (mPagerAdapter != null) {
            currentFile = getFile(mPagerAdapter.getPage(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /****************
     *
     * Interface of CorePagerView.OnCorePagerListener
     * @param ev
     ****************/

    @Override
    public void onSingleTapConfirmed(MotionEvent ev) {
    }

    @Override
    public void onLongTapConfirmed(MotionEvent ev) {

    }

    @Override
    public void onPlayVideo(String url, String localFilePath) {
    }

    @Override
    public void onPlayAudio(String url) {
    }

    /**
     * Called through dataSetObserver each time the adapter reports a change.
     */
    protected void onDataSetChanged() {
        // To override
    }

    /**
     * Returns -1 when there is no pager.
     */
    protected int getCurrentItem() {
        return mPager != null ? mPager.getCurrentItem() : -1;
    }

    /**
     * Jumps straight to the position without a scroll animation.
     */
    protected void setCurrentItem(int position) {
        if (mPager != null) {
            mPager.setCurrentItem(position, false);
        }
    }

    /**
     * False until onCreate has created mBinder from the arguments.
     */
    protected boolean hasWritePermission() {
        return mBinder == null ? false : mBinder.canWrite();
    }

    /**
     * Maps a page to its owning file and a file to itself; other entity types and null give null.
     */
    protected BinderFile getFile(EntityBase page) {
        if (page instanceof BinderPage) {
            return ((BinderPage) page).getFile();
        }
        if (page instanceof BinderFile) {
            return (BinderFile) page;
        }
        return null;
    }

    protected int getPagePosition(EntityBase pageEntity) {
        return mPagerAdapter != null ? mPagerAdapter.getPagePosition(pageEntity) : -1;
    }

    protected boolean isEditingMode() {
        return editingMode;
    }

    /**
     * Screen rotation stays locked for as long as editing mode is on.
     */
    protected void onEditMode(boolean on) {
        editingMode = on;
        if (on) {
            AndroidUtils.lockScreenRotation(true, getActivity());
        } else {
            AndroidUtils.lockScreenRotation(false, getActivity());
        }
    }

    @Override
    public void showSelectContextMenu(final RectF rectF, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect) {
        // For a Sign element at sign stage 2 the menu is not shown at all.
        if (shapeDrawStyle == ShapeDrawStyle.Sign && AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return;
        }
        // The menu view is inflated and wired only on first use; later calls reuse it and only
        // change visibility and labels.
        if (selectContextView == null) {
            selectContextView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_annotation_select_context_control, null);
            (selectContextView.findViewById(R.id.btnDelete)).setOnClickListener(this);
            (selectContextView.findViewById(R.id.btnDone)).setOnClickListener(this);
            this.bringToFrontSplit = selectContextView.findViewById(R.id.btnBringToFrontSplit);
            this.editSplit = selectContextView.findViewById(R.id.btnEditSplit);
            this.bringToFrontButton = (Button)selectContextView.findViewById(R.id.btnBringToFront);
            this.editButton = (Button)selectContextView.findViewById(R.id.btnEdit);
            this.bringToFrontButton.setOnClickListener(this);
            this.editButton.setOnClickListener(this);
        }

        // While the menu is showing, a repeated call neither changes its buttons nor moves it.
        if (selectContextPopup != null && selectContextPopup.isShowing()) {
            return;
        }

        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rectF, shapeDrawStyle, isMultipleSelect);
        (selectContextView.findViewById(R.id.btnDelete)).setVisibility(View.VISIBLE);
        ((Button) selectContextView.findViewById(R.id.btnDelete)).setText(R.string.Delete);
        selectContextView.findViewById(R.id.btnDeleteSplit).setVisibility(View.VISIBLE);
        (selectContextView.findViewById(R.id.btnDone)).setVisibility(View.VISIBLE);
        // Signature, Text and AudioBubble elements get bring-to-front and edit along with delete
        // and done.
        if (shapeDrawStyle == ShapeDrawStyle.Signature || shapeDrawStyle == ShapeDrawStyle.Text || shapeDrawStyle == ShapeDrawStyle.AudioBubble) {
            bringToFrontButton.setVisibility(View.VISIBLE);
            bringToFrontSplit.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editSplit.setVisibility(View.VISIBLE);
        } else if (shapeDrawStyle == ShapeDrawStyle.Sign) {
            bringToFrontButton.setVisibility(View.GONE);
            bringToFrontSplit.setVisibility(View.GONE);
            (selectContextView.findViewById(R.id.btnDone)).setVisibility(View.GONE);
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                ((Button)selectContextView.findViewById(R.id.btnDelete)).setText(R.string.Remove);
                selectContextView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editSplit.setVisibility(View.GONE);
            } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                ((Button)selectContextView.findViewById(R.id.btnDelete)).setText(R.string.Remove);
                selectContextView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editSplit.setVisibility(View.GONE);

                updateEditButtonText();
            } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                (selectContextView.findViewById(R.id.btnDelete)).setVisibility(View.GONE);
                selectContextView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editSplit.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);

                updateEditButtonText();
            }
        } else {
            // Other shapes never get edit, and bring-to-front is hidden when several elements are
            // selected.
            bringToFrontButton.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            bringToFrontSplit.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            editButton.setVisibility(View.GONE);
            editSplit.setVisibility(View.GONE);
        }

        // The popup and its position are fixed when it is created. hideSelectContextMenu clears
        // the reference, so the next show uses the new rectangle.
        if (selectContextPopup == null) {
            selectContextPopup = new TooltipPopupWindow(
                    selectContextView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                    .setWindowPosition(4)
                    .setRectF(adjustRectF(rectF))
                    .setBackgroundColor(Color.BLACK);
        }
        // Anchored to the activity's decor view, with the rectangle already shifted to screen
        // coordinates by adjustRectF.
        selectContextPopup.show(getActivity().getWindow().getDecorView());
    }

    @Override
    public void hideSelectContextMenu() {
        // Only a showing popup is dismissed and cleared; a created but hidden popup keeps its
        // reference.
        if (selectContextPopup != null && selectContextPopup.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");

            selectContextPopup.dismiss();
            selectContextPopup = null;
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    @Override
    public void setRedoEnabled(boolean enabled) {

    }

    /**
     * Once the permissions for request 20150 are granted, it launches a content picker with
     * request code 201, which onActivityResult handles. With the unsupported-file flag off it asks
     * for any image type. With the flag on it asks for any type limited by EXTRA_MIME_TYPES, and
     * the result is checked again on return.
     */
    @Override
    public void pickImage() {
        // check permission for add image
        FragmentActivity activity = getActivity();
        // Nothing happens when the fragment is not attached to an activity.
        if (activity == null) return;
        mPermissionHelper.checkAndRequestPermissions(activity, 20150, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                if (!Flaggr.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                    intent.setType("image/*");
                } else {
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, getSupportedImageMimeTypes());
                }
                startActivityForResult(intent, 201);
            }
        });
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawTool) {

    }

    @Override
    public void showStrokeSettingButton(Integer pointCount, float defaultWidth) {
    }

    /**
     * Opens SignatureFragment for request 202; the saved file path comes back through
     * onActivityResult to the primary fragment's onSignatureSaved. The value from getSignaturePath
     * is not used here.
     */
    @Override
    public void editSignature() {
        getSignaturePath();
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 202, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SignatureFragment.class.getName(), null);
    }

    /**
     * Returns null here; subclasses may override it.
     */
    public String getSignaturePath() {
        return null;
    }

    public String getInitialsPath() {
        return null;
    }

    public void editInitials() {
        getInitialsPath();
    }

    /**
     * Opens BubblesFragment with the bubble data for request 203, whose result onActivityResult
     * passes to onAudioBubbleSaved.
     */
    public void createAudioBubble(final BubbleTagData bubbleTagData) {
        Log.d(TAG, "createAudioBubble() called with: bubbleTagData = [" + bubbleTagData + "]");
        Bundle bundle = new Bundle();
        bundle.putParcelable("BubbleTagData", bubbleTagData);
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 203, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                BubblesFragment.class.getName(), bundle, BubblesFragment.class.getName());
    }

    public void editAudioBubble(final BubbleTagData bubbleTagData) {
        Log.d(TAG, "editAudioBubble() called with: bubbleTagData = [" + bubbleTagData + "]");
        Bundle bundle = new Bundle();
        bundle.putParcelable("BubbleTagData", bubbleTagData);
        // mIsBubble picks the bubble editor over the tag editor; both report back under the same
        // request code, 203.
        final Class clazz = bubbleTagData.mIsBubble ? BubblesEditFragment.class : TagsEditFragment.class;
        UIDevice.showAdaptiveUIForResult(getActivity(), this, 203, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                clazz.getName(), bundle, clazz.getName());
    }

    @Override
    public void showBubblePlayIndicator(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        // Runs only while the fragment is added, since it reads resources and the activity window.
        if (isAdded()) {
            //create bubble play indicator
            int playIndicatorSize = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
            // Built once with a square view of the indicator dimension, then reused for every
            // later show and hide.
            if (null == playIndicatorPopup) {
                playIndicatorView = new ImageView(getContext());
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(playIndicatorSize, playIndicatorSize);
                playIndicatorView.setLayoutParams(ll);
                playIndicatorView.getLayoutParams().height = playIndicatorSize;
                playIndicatorView.getLayoutParams().width = playIndicatorSize;
                playIndicatorView.setImageResource(R.drawable.audio_play_indicator);
                playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                playIndicatorPopup = new PopupWindow(playIndicatorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The indicator drawable resource must be an AnimationDrawable for this cast to
            // succeed.
            final AnimationDrawable audioPlayAnim = (AnimationDrawable) playIndicatorView.getDrawable();
            if (isShow) {
                // The indicator is centred on the rectangle after adjustRectF. Example: a size of
                // 40 gives a half of 20, so a centre at (200, 300) on a page whose screen top is
                // 100 places the popup at (180, 380).
                int rawX = playIndicatorSize / 2;
                int rawY = playIndicatorSize / 2;
                RectF adjustedRect = adjustRectF(rectF);
                rawX = (int) adjustedRect.centerX() - rawX;
                rawY = (int) adjustedRect.centerY() - rawY;
                playIndicatorPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, rawX, rawY);

                audioPlayAnim.start();
            } else {
                audioPlayAnim.stop();
                playIndicatorPopup.dismiss();
            }
        }
    }

    /**
     * Each call creates a new popup and overwrites bubbleTextPopup. The anchor is a zero-size
     * rectangle at (x, y) used as given, without adjustRectF.
     */
    @Override
    public void showBubbleText(String text, float x, float y, Integer fontColor, float fontSize, Integer outlineColor, float outlineWidth, Typeface typeface) {
        Log.d(TAG, "showBubbleText() called with: text = [" + text + "], x = [" + x + "], y = [" + y + "], fontColor = [" + fontColor + "], fontSize = [" + fontSize + "], strokeColor = [" + outlineColor + "], strokeWidth = [" + outlineWidth + "], typeface = [" + typeface + "]");
        LinearLayout ll = new LinearLayout(getActivity());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);

        OutlinedTextView outlinedTextView = new OutlinedTextView(getActivity(), fontColor, fontSize, outlineColor, outlineWidth, typeface);
        outlinedTextView.setText(text);
        ll.addView(outlinedTextView, llp);

        bubbleTextPopup = new TooltipPopupWindow(ll, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .setWindowPosition(4)
                .setRectF(new RectF(x, y, x, y))
                .setBackgroundColorResource(R.color.white)
                .setOutsideTouchableChain(true);
        bubbleTextPopup.show(getActivity().getWindow().getDecorView());
        // The pager stays dimmed until the popup is dismissed; the dismiss listener set below
        // undoes the dim.
        mPager.dimBackground(true);

        bubbleTextPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPager.dimBackground(false);
            }
        });
    }

    @Override
    public void showTextStyleSelectView(final TextTagData textTagData, float x, float y) {
        Log.d(TAG, "showTextStyleSelectView() called with: textTagData = [" + textTagData + "], x = [" + x + "], y = [" + y + "]");

        final LinearLayout selectView = new TextStyleSelectView(getActivity());
        ((TextStyleSelectView) selectView).hideAlignButton();
        // Lets the user drag the popup. On touch down it stores the offset from the finger to the
        // popup origin, and on move it places the origin at finger plus offset. Example: popup at
        // (100, 500) and finger down at (150, 520) give an offset of (-50, -20); moving the finger
        // to (170, 540) puts the popup at (120, 520).
        selectView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = popupX - motionEvent.getRawX();
                        downY = popupY - motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        popupX = (int) (motionEvent.getRawX() + downX);
                        popupY = (int) (motionEvent.getRawY() + downY);
                        textStylePopup.update(popupX, popupY, -2, -2);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        ((TextStyleSelectView) selectView).setTextTagData(textTagData);
        // Measuring with unspecified specs gives the view's natural size, which the placement
        // below needs before the popup is shown.
        selectView.measure(0, 0);
        ((TextStyleSelectView) selectView).setListener(new TextStyleSelectView.TextStyleListener() {
            @Override
            public void onFont(String fontName) {
                textTagData.mFontName = fontName;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onFontBold(boolean bold) {
                textTagData.mIsFontBold = bold;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onFontItalic(boolean italic) {
                textTagData.mIsFontItalic = italic;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onFontColor(int color) {
                textTagData.mFontColor = color;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onOutlineColor(int color) {
                textTagData.mOutlineColor = color;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onAlign(String align) {
                textTagData.mAlign = align;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onTextEditDone() {
                getPrimaryFragment().doneEditText();
            }

            @Override
            public void onFontSizeSmaller() {
                // Font size steps by exactly 1 in either direction, with no bounds checked here.
                textTagData.mFontSize -= 1;
                getPrimaryFragment().setTextTagData(textTagData);
            }

            @Override
            public void onFontSizeBigger() {
                textTagData.mFontSize += 1;
                getPrimaryFragment().setTextTagData(textTagData);
            }
        });
        // Places the popup so it sits above (x, y), horizontally centred on x. Example: a measured
        // width of 300 and x = 400 give popupX = 250, and the bottom edge lands at y.
        popupX = (int) x - selectView.getMeasuredWidth() / 2;
        popupY = (int) y - selectView.getMeasuredHeight();
        textStylePopup = new PopupWindow(selectView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textStylePopup.setOutsideTouchable(false);

        textStylePopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, popupX, popupY);
    }

    @Override
    public void hideTextStyleSelectView() {
        Log.d(TAG, "hideTextStyleSelectView() called with: ");
        // Dismisses and clears the popup if one exists, whether or not it is showing.
        if (textStylePopup != null) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
    }

    @Override
    public void onLaserPointerMoved(String id, long x, long y) {

    }

    @Override
    public void onLaserPointerCleared(String id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 201 is the image picker started by pickImage. When the unsupported-file flag is
        // on, the MIME type reported by the content resolver is checked first, and an unsupported
        // type stops here after the alert. A null URI skips that check.
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                if (Flaggr.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                    Uri selectedImageFile = data.getData();
                    if (selectedImageFile != null) {
                        String mimeType = getContext().getContentResolver().getType(selectedImageFile);

                        if (!isSupportedImageType(mimeType)) {
                            Log.e(TAG, "The image file is not supported.");
                            return;
                        }
                    }
                }

                String imagePath = null;
                // The picked content is resolved to a file path, and the image is added to the
                // current page only when both the path and the primary fragment exist.
                imagePath = AndroidUtils.getPathForAnnotationImage(getContext(), data);
                if (imagePath != null) {
                    if (getPrimaryFragment() != null) {
                        getPrimaryFragment().addImage(imagePath);
                    } else {
                        Log.i(TAG, "getPrimaryFragment() is null.");
                    }
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 202 || requestCode == 204) {
            if (resultCode == Activity.RESULT_OK) {
                String fullPath = data.getStringExtra("KEY_SIGN_FILE_PATH");
                getPrimaryFragment().onSignatureSaved(fullPath);
            }
        } else if (requestCode == 203) {
            if (resultCode == Activity.RESULT_OK) {
                getPrimaryFragment().onAudioBubbleSaved((BubbleTagData) data.getParcelableExtra("BubbleTagData"));
            }
        }
    }

    /**
     * Works on a copy, so the caller's rectangle is unchanged. Only the vertical edges are
     * shifted, by the primary fragment's screen y. Example: top 50 with the fragment at screen y
     * 120 becomes 170, and left and right stay as given.
     */
    public RectF adjustRectF(RectF original) {
        RectF rect = new RectF(original);
        int[] pagerPosition = new int[2];
        getPrimaryFragment().getLocationOnScreen(pagerPosition);
        rect.top += pagerPosition[1];
        rect.bottom += pagerPosition[1];
        return rect;
    }

    /**
     * Shows a one-button alert about the missing network connection; cancelling needs no extra
     * handling.
     */
    public void showNetworkError(){
        MXAlertDialog.showAlert(getActivity(),
                getString(R.string.No_Internet_Connection),
                getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.OK, new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {
                    }
                });
    }

    public void showGenericError(){

    }

    /**
     * Only the language is compared, so every English locale gets month/day/year and every Chinese
     * locale gets year/month/day. All other languages use the system short date format for the
     * context.
     */
    public String formatDate(final Date date) {
        if (Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage())) {
            return new SimpleDateFormat("MM/dd/yyyy").format(date);
        } else {
            if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
                return new SimpleDateFormat("yyyy/MM/dd").format(date);
            } else {
                return DateFormat.getDateFormat(getContext()).format(date);
            }
        }
    }

    public EntityBase getOpenedPage() {
        return mOpenedPage;
    }

    /**
     * True only when a meet is running and the user's own roster entry is in the VoIP channel.
     */
    public boolean isMeetInProgress() {
        return LiveMeetManager.getInst().isMeetInProgress() && LiveMeetManager.getInst().getMyRoster().isInVoipChannel();
    }

    /**
     * The pager shows a binder's own pages, not a meet's shared ones.
     */
    public boolean isUsedInMeeting() {
        return false;
    }

    /**
     * Asks the pager to treat its page set as invalid; nothing happens before the view exists.
     */
    public void notifyPageSetInvalid() {
        if (mPager != null) {
            mPager.notifyDataSetInvalid();
        }
    }

    public boolean isAttachmentViewMode(){
        return (pagerVo != null && pagerVo.getTodo() != null);
    }

    /**
     * Pages and files delegate to their utility classes; any other entity gets "UNKNOWN", so it is
     * never treated as an empty type.
     */
    public String getSortFileType(EntityBase page) {
        if (page instanceof BinderPage) {
            return BinderPageUtil.getSortFileType((BinderPage) page);

        } else if (page instanceof BinderFile) {
            return BinderFileUtil.getSortFileType((BinderFile) page);
        }
        return "UNKNOWN";
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Returning true for DRAG_STARTED is what lets the pager receive the later events of this
        // drag, the drop included.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // do nothing
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.i(TAG, "----ACTION_DRAG_ENTERED---");
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.i(TAG, "----ACTION_DRAG_EXITED----");
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                // ignore the event
                return true;
            case DragEvent.ACTION_DROP:
                Log.i(TAG, "----ACTION_DROP----");
                ClipData cd = event.getClipData();
                // The drag's local state must be the SignFieldButton being dragged; its size sets
                // the new field's size.
                SignFieldButton view = (SignFieldButton) event.getLocalState();
                if (null != cd) {
                    String cDescription = cd.getItemAt(0).getText().toString();
                    // The clip text names the type of the dropped sign field
                    if (TextUtils.equals(cDescription, "signature")) {
                        // Each clip text maps to a field type code: "signature" 60, "ab" 70,
                        // "date" 80, "checkbox" 100, "text" 90. The field is placed so its centre
                        // lands on the drop point. Example: a drop at (300, 400) with a 120x40
                        // button creates a field at (240, 380) of size 120x40. Unknown texts add
                        // nothing.
                        getPrimaryFragment().addSignField(60, (int) event.getX() - view.getWidth() / 2, (int) event.getY() - view.getHeight() / 2, view.getWidth(), view.getHeight());
                        notifyFieldStateChange(60);
                    } else if (TextUtils.equals(cDescription, "ab")) {
                        getPrimaryFragment().addSignField(70, (int) event.getX() - view.getWidth() / 2, (int) event.getY() - view.getHeight() / 2, view.getWidth(), view.getHeight());
                        notifyFieldStateChange(70);
                    } else if (TextUtils.equals(cDescription, "date")) {
                        getPrimaryFragment().addSignField(80, (int) event.getX() - view.getWidth() / 2, (int) event.getY() - view.getHeight() / 2, view.getWidth(), view.getHeight());
                        notifyFieldStateChange(80);
                    } else if (TextUtils.equals(cDescription, "checkbox")) {
                        getPrimaryFragment().addSignField(100, (int) event.getX() - view.getWidth() / 2, (int) event.getY() - view.getHeight() / 2, view.getWidth(), view.getHeight());
                        notifyFieldStateChange(100);
                    } else if (TextUtils.equals(cDescription, "text")) {
                        getPrimaryFragment().addSignField(90, (int) event.getX() - view.getWidth() / 2, (int) event.getY() - view.getHeight() / 2, view.getWidth(), view.getHeight());
                        notifyFieldStateChange(90);
                    }
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                Log.i(TAG, "----ACTION_DRAG_ENDED----");
                // Every finished drag reports type 0, whether or not it ended in a drop.
                notifyFieldStateChange(0);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Empty hook that receives the field type added by a drop, or 0 when a drag ends.
     */
    public void notifyFieldStateChange(int sign_field_type){

    }
}
